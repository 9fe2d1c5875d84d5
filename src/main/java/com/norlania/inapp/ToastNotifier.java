/*
 * Shows a custom, vertically centred, long-duration toast for billing events. create inflates the
 * toast layout, sets the app icon, and fills in text that native code supplies for the
 * notification's ordinal; show then displays that toast, so create must be called first.
 */
package com.norlania.inapp;

import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Nornetia.Android.ClawActivity;
import com.norlania.BoomBeats.R;

public class ToastNotifier {
	private Toast t;
	
	/**
	 * Native code maps each ordinal to its text, so reordering these constants changes which
	 * message each one shows.
	 */
	public enum ToastNotifications {
		TN_PURCHASE_SUCCESSFUL, 
		TN_PURCHASE_CANCELLED, 
		TN_PURCHASE_FAILED, 
		TN_RESTORE_SUCCESSFUL, 
		TN_RESTORE_FAILED, 
		TN_BILLING_NOT_SUPPORTED,
		TN_ITEM_RESTORED
	}
	
	public void create(ToastNotifications id) {
		Log.v(InAppStore.TAG, "Toast notifier, notification id: " + id);
		
		LayoutInflater inflater = ClawActivity.mActivity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout, null);
		 
		ImageView image = layout.findViewById(R.id.image);
		image.setImageResource(R.drawable.icon);
		
		TextView text = layout.findViewById(R.id.text);
		text.setText(nativeGetIABNotification(id.ordinal()));
			
	    t = new Toast(ClawActivity.mActivity);
	    t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	    t.setDuration(Toast.LENGTH_LONG);
	    t.setView(layout);	    
	}
	
	public void show() {
		t.show();
	}
	
	private static native String nativeGetIABNotification(int notificationId);
}
