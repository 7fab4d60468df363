/*
 * Stand-in for Google Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient.
 * The advertising id is a random UUID made on first use and kept in SharedPreferences of its own
 * ("advertising_id"), so it stays the same for the install. No Play services are asked.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient
{
	private static final String PREFS_NAME = "advertising_id";
	private static final String KEY_ID = "id";

	public static final class Info
	{
		private final String mId;

		Info(String id)
		{
			mId = id;
		}

		public String getId()
		{
			return mId;
		}
	}

	/**
	 * Works on the main thread here; Play services throws IllegalStateException there.
	 */
	public static synchronized Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_ID, null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_ID, id).commit();
		}
		return new Info(id);
	}
}
