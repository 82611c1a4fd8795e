package com.google.firebase.iid;

import java.security.SecureRandom;

/**
 * Stand-in for Firebase's instance id (the real library needs Google Play services and the push
 * server). It gives this app instance one random push token, made on the first call.
 */
public class FirebaseInstanceId
{
	private static FirebaseInstanceId INSTANCE;
	private String mToken;

	public static synchronized FirebaseInstanceId getInstance()
	{
		if (INSTANCE == null)
			INSTANCE = new FirebaseInstanceId();
		return INSTANCE;
	}

	public synchronized String getToken()
	{
		if (mToken == null)
		{
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes)
				sb.append(String.format("%02x", b));
			mToken = sb.toString();
		}
		return mToken;
	}
}
