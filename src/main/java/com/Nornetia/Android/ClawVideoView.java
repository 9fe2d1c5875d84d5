package com.Nornetia.Android;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

/**
 * Plays the video that ClawActivity.PlayMovie asks for full screen, and finishes when it ends or
 * fails so that ClawActivity hears the result.
 */
public class ClawVideoView extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);

		VideoView video = new VideoView(this);
		video.setOnCompletionListener(this);
		video.setOnErrorListener(this);
		video.setVideoURI(getIntent().getData());
		setContentView(video);
		video.start();
	}

	public void onCompletion(MediaPlayer player)
	{
		finish();
	}

	public boolean onError(MediaPlayer player, int what, int extra)
	{
		finish();
		return true;
	}
}
