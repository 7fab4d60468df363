/*
 * Wraps the Play in-app billing service (API version 3, "inapp" items) for one activity. The
 * constructor binds the service, the connection callback stores the stub and forwards connect and
 * disconnect to the caller's listener, and destroy unbinds. getCheckOwned and purchaseItem return
 * false until onServiceConnected has run. A purchase started by purchaseItem ends in the
 * activity's result callback, which should be passed to onActivityResult to read the bought
 * product id.
 */
package com.ralbetro.tialock;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class InAppBillingHelper
{
	public interface InAppBillingListener extends ServiceConnection
	{
	}

	private Activity mActivity;
	private IInAppBillingService mService;
	private InAppBillingListener mInAppBillingListener;
	private final String mPackageName;
	private final String mPayload;
	public final int PURCHASE_REQUEST = 1001;

	public InAppBillingHelper(Activity act, InAppBillingListener listener)
	{
		mActivity = act;
		mPackageName = mActivity.getApplicationContext().getPackageName();
		mInAppBillingListener = listener;
		// The device's ANDROID_ID is sent as the developer payload with each buy intent.
		mPayload = Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);
		// mServiceConn is a field initializer, so it is already set when the constructor body runs
		// this bind.
		mActivity.getApplicationContext().bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND"), mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public void destroy()
	{
		// Unbinds only while connected, because mService is cleared again on disconnect.
		if (mService != null)
			mActivity.getApplicationContext().unbindService(mServiceConn);
		mActivity = null;
	}

	public ServiceConnection mServiceConn = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			mService = null;
			if (mInAppBillingListener != null)
				mInAppBillingListener.onServiceDisconnected(arg0);
		}

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1)
		{
			mService = IInAppBillingService.Stub.asInterface(arg1);
			if (mInAppBillingListener != null)
				mInAppBillingListener.onServiceConnected(arg0, arg1);
		}
	};

	/**
	 * True only when the service is connected, getPurchases answers with RESPONSE_CODE 0 and the
	 * returned item list holds itemId; every failure reads as not owned.
	 */
	public boolean getCheckOwned(String itemId)
	{
		boolean out = false;
		Bundle ownedItems = getOwnedItemsBundle();
		if (ownedItems != null)
		{
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0)
			{
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				out = ownedSkus.contains(itemId);
			}
		}
		return out;
	}

	private Bundle getOwnedItemsBundle()
	{
		Bundle out = null;
		if (mService != null)
		{
			try
			{
				// A null continuation token asks for the list from its start.
				out = mService.getPurchases(3, mPackageName, "inapp", null);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		return out;
	}

	/**
	 * Returns the productId from INAPP_PURCHASE_DATA for a successful PURCHASE_REQUEST; any other
	 * request code, a cancelled result or unparsable JSON gives null.
	 */
	public String onActivityResult(int requestCode, int resultCode, Intent data)
	{
		String out = null;
		if (requestCode == PURCHASE_REQUEST)
		{
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			if (resultCode == Activity.RESULT_OK)
			{
				try
				{
					JSONObject jo = new JSONObject(purchaseData);
					out = jo.getString("productId");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		return out;
	}

	/**
	 * True means only that the buy flow was launched with PURCHASE_REQUEST; the outcome arrives
	 * later through onActivityResult.
	 */
	public boolean purchaseItem(String productId)
	{
		boolean out = false;
		if (mService != null)
		{
			Bundle buyIntentBundle = null;
			try
			{
				buyIntentBundle = mService.getBuyIntent(3, mPackageName, productId, "inapp", mPayload);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
			if (buyIntentBundle != null)
			{
				if (buyIntentBundle.getInt("BILLING_RESPONSE_RESULT_OK") == 0)
				{
					PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
					if (pendingIntent != null && pendingIntent.getIntentSender() != null)
					{
						try
						{
							mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST, new Intent(), Integer.valueOf(0).intValue(),
									Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
							out = true;
						}
						catch (IntentSender.SendIntentException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
		return out;
	}
}
