package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's push message: a bundle whose "from" entry names the sender, whose
 * "notification.body" entry (if any) is the notification text and whose other string entries
 * are the data payload.
 */
public class RemoteMessage
{
	public static final String FROM = "from";
	public static final String NOTIFICATION_BODY = "notification.body";

	private final Bundle mBundle;

	public RemoteMessage(Bundle bundle)
	{
		mBundle = bundle;
	}

	public String getFrom()
	{
		return mBundle.getString(FROM);
	}

	public Map<String, String> getData()
	{
		Map<String, String> data = new HashMap<String, String>();
		for (String key : mBundle.keySet())
		{
			Object value = mBundle.get(key);
			if (value instanceof String && !FROM.equals(key) && !NOTIFICATION_BODY.equals(key))
				data.put(key, (String) value);
		}
		return data;
	}

	public Notification getNotification()
	{
		String body = mBundle.getString(NOTIFICATION_BODY);
		return body == null ? null : new Notification(body);
	}

	public static class Notification
	{
		private final String mBody;

		Notification(String body)
		{
			mBody = body;
		}

		public String getBody()
		{
			return mBody;
		}
	}
}
