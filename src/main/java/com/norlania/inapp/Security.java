package com.norlania.inapp;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the signature of the purchase data that the billing service sends.
 */
public class Security {
	/** The game's public key from its store account, in Base64. */
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	public static boolean sRequireSignature = false;

	/** With sRequireSignature off, data is taken as the service sent it. */
	static boolean verify(String signedData, String signature) {
		if (!sRequireSignature) {
			return true;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(InAppStore.TAG, "signature not verified: " + e);
			return false;
		}
	}
}
