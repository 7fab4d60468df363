/*
 * Bound service that talks to clients only through Messenger. Each client registers with a bit
 * mask sent as the message's what plus its replyTo messenger, and the low bits choose which
 * results it wants. On creation it builds the sync superviser, fetches the advertising id in the
 * background and only then creates the AppliftHelper, and starts a one-minute timer. Each tick
 * refreshes Applift data while the helper exists and a client asked for it, and every 60th tick
 * calls update on the SupportSynchSuperviser. New Applift data is cached and pushed to each client
 * whose mask holds FLAG_REQUEST_APPLIFT_INFO.
 */
package com.ralbetro.tialock;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.syvalin.mxlock.tLog;
import com.ralbetro.tialock.util.AppliftHelper;
import com.ralbetro.tialock.util.AppliftHelperData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SupportService extends Service
{
	public SupportService()
	{
	}

	/**
	 * IncomingHandler is built during construction, so client messages run on the looper of the
	 * thread that created the service.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * One entry per replyTo messenger; find matches by Messenger.equals, so a client sending again
	 * with the same replyTo reuses its entry.
	 */
	private ArrayList<ResultClient> mClients = new ArrayList<ResultClient>();

	private class ResultClient
	{
		public ResultClient(Messenger m, int flags)
		{
			mResultMessenger = m;
			this.flags = flags;
		}

		public Messenger mResultMessenger;
		public int flags = 0;
	}

	private ResultClient find(Messenger m)
	{
		ResultClient out = null;
		for (ResultClient rc : mClients)
		{
			if (rc.mResultMessenger.equals(m))
			{
				out = rc;
				break;
			}
		}
		return out;
	}

	private void add(ResultClient rc)
	{
		mClients.add(rc);
	}

	private void remove(Messenger m)
	{
		mClients.remove(find(m));
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		tLog.e(getClass().getSimpleName(), "onBind");
		return mMessenger.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		tLog.e(getClass().getSimpleName(), "onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		tLog.e(getClass().getSimpleName(), "onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		tLog.e(getClass().getSimpleName(), "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onRebind(Intent intent)
	{
		tLog.e(getClass().getSimpleName(), "onRebind");
		super.onRebind(intent);
	}

	@Override
	public void onTrimMemory(int level)
	{
		tLog.e(getClass().getSimpleName(), "onTrimMemory : " + level);
		super.onTrimMemory(level);
	}

	@Override
	public void onCreate()
	{
		tLog.e(getClass().getSimpleName(), "onCreate");
		initSynchSuperviser();
		// Until this async step creates the AppliftHelper, the timer's Applift refresh is skipped
		// by the null check in updateAppliftData.
		initAdvertisingId();
		initUpdateimer();
		super.onCreate();
	}

	@Override
	public void onLowMemory()
	{
		tLog.e(getClass().getSimpleName(), "onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onDestroy()
	{
		tLog.e(getClass().getSimpleName(), "onDestroy");
		mUpdateTimer.cancel();
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		tLog.e(getClass().getSimpleName(), "onTaskRemoved");
		super.onTaskRemoved(rootIntent);
	}

	private Timer mUpdateTimer;

	private void initUpdateimer()
	{
		mUpdateTimer = new Timer();
		TimerTask tt = new TimerTask()
		{
			@Override
			public void run()
			{
				updateData();
			}
		};
		// First run at once, then every 60000 ms on the Timer's own background thread.
		mUpdateTimer.schedule(tt, 0, 1 * 60 * 1000);
	}

	/**
	 * Delivers msg to each client whose flags contain every bit of msg.what; for example what 0x01
	 * reaches a client registered with 0x10000001 but not one with only 0x10000000.
	 */
	private void result(Message msg)
	{
		tLog.e("result: " + msg.what);
		for (ResultClient client : mClients)
		{
			if ((client.flags & msg.what) == msg.what)
			{
				try
				{
					client.mResultMessenger.send(msg);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sends the cached Applift data straight to one client that asks for it, so a client
	 * registering after the last broadcast still gets the current value.
	 */
	private void updateHadData(ResultClient rc)
	{
		if ((rc.flags & SupportServiceHelper.FLAG_REQUEST_APPLIFT_INFO) == SupportServiceHelper.FLAG_REQUEST_APPLIFT_INFO && mAppliftHelperData != null)
		{
			Message msg = Message.obtain(null, SupportServiceHelper.FLAG_REQUEST_APPLIFT_INFO);
			Bundle b = mAppliftHelperData.toBundle();
			msg.setData(b);
			try
			{
				rc.mResultMessenger.send(msg);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	private AppliftHelper mAppliftHelper;
	private AppliftHelperData mAppliftHelperData;
	private SupportSynchSuperviser mSupportSynchSuperviser;
	private int mCounter = 0;

	private void updateData()
	{
		// 1분 마다
		if (mClients.size() > 0)
			updateAppliftData();
		// Example: the tick at start makes the counter 1, so the 60th tick, about 59 minutes after
		// creation, is the first hourly run and resets the counter to 0.
		mCounter++;
		// 1시간 마다
		if (mCounter >= 60)
		{
			mCounter = 0;
			updateDataHour();
		}
	}

	private void updateDataHour()
	{
		if (mSupportSynchSuperviser != null)
			mSupportSynchSuperviser.update();
	}

	private String AdvertisingId = null;

	private void initAdvertisingId()
	{
		AsyncTask<Object, Void, String> simpleAsyncTask = new AsyncTask<Object, Void, String>()
		{
			@Override
			protected String doInBackground(Object... arg0)
			{
				AdvertisingIdClient.Info adInfo = null;
				String id = null;

				try
				{
					// This lookup blocks, so it runs in doInBackground; any of the caught failures
					// leaves the id null.
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
				}
				catch (GooglePlayServicesRepairableException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (GooglePlayServicesNotAvailableException e)
				{
					e.printStackTrace();
				}

				if (adInfo != null)
				{
					id = adInfo.getId();
				}

				return id;

			}

			@Override
			protected void onPostExecute(String result)
			{
				if (result != null)
				{
					tLog.e("AdvertisingIdClient getId :::: " + result);
					AdvertisingId = result;
				}
				// Runs whether or not an id was obtained; without one the helper is built with the
				// shorter constructor.
				initAppliftHelper();
				super.onPostExecute(result);
			}
		};
		simpleAsyncTask.execute(0);
	}

	private void initAppliftHelper()
	{
		if (AdvertisingId != null)
		{
			mAppliftHelper = new AppliftHelper(getApplicationContext(), mOnAppLiftEvent, AdvertisingId);
		}
		else
		{
			mAppliftHelper = new AppliftHelper(getApplicationContext(), mOnAppLiftEvent);
		}
		updateAppliftData();
	}

	private AppliftHelper.OnAppLiftEvent mOnAppLiftEvent = new AppliftHelper.OnAppLiftEvent()
	{
		@Override
		public void onUpdateData(AppliftHelperData data)
		{
			if (data != null)
			{
				// 데이터 리스트와 상관 없이
				// 설치된 어플리케이션이 아닌경우
				if (data.isSuccess == true && data.isInstalled == false)
				{
					// Only a new store_id replaces the cache and is broadcast, so repeated updates
					// for the same item reach clients once.
					if (mAppliftHelperData == null || !mAppliftHelperData.store_id.equals(data.store_id))
					{
						mAppliftHelperData = data;
						Message msg = Message.obtain(null, SupportServiceHelper.FLAG_REQUEST_APPLIFT_INFO);
						Bundle b = mAppliftHelperData.toBundle();
						msg.setData(b);
						result(msg);
					}
				}
			}
		}

		@Override
		public void onFailedUpdate()
		{
		}
	};

	private void updateAppliftData()
	{
		if (mAppliftHelper != null && mAppliftClientCount > 0)
		{
			mAppliftHelper.update();
		}
	}

	/**
	 * Number of registered clients whose mask includes FLAG_REQUEST_APPLIFT_INFO, kept by
	 * checkAddApplift and checkRemoveApplift.
	 */
	private int mAppliftClientCount = 0;

	private void checkAddApplift(int what)
	{
		if ((what & SupportServiceHelper.FLAG_REQUEST_APPLIFT_INFO) == SupportServiceHelper.FLAG_REQUEST_APPLIFT_INFO)
		{
			mAppliftClientCount++;
		}
		tLog.e("mAppliftClientCount : " + mAppliftClientCount);
	}

	private void checkRemoveApplift(int what)
	{
		if ((what & SupportServiceHelper.FLAG_REQUEST_APPLIFT_INFO) == SupportServiceHelper.FLAG_REQUEST_APPLIFT_INFO)
		{
			mAppliftClientCount--;
		}
		tLog.e("mAppliftClientCount : " + mAppliftClientCount);
	}

	private void initSynchSuperviser()
	{
		mSupportSynchSuperviser = new SupportSynchSuperviser(SupportService.this);
	}

	private class IncomingHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Registration and added flags both take this branch, and the message's whole what,
			// command bits included, is merged into the client's flags.
			if ((msg.what & SupportServiceHelper.REGISTER_HELPER) == SupportServiceHelper.REGISTER_HELPER || (msg.what & SupportServiceHelper.ADD_FLAGS) == SupportServiceHelper.ADD_FLAGS)
			{
				ResultClient temp = find(msg.replyTo);
				int had = temp == null ? 0 : temp.flags; // the info flag counts once per client
				if (temp == null)
				{
					temp = new ResultClient(msg.replyTo, msg.what);
					add(temp);
				}
				temp.flags |= msg.what;
				updateHadData(temp);
				// Only bits new to this client are counted. Example: a client registers with
				// 0x10000001, had is 0 and the count rises; a later 0x10000001 from it has had
				// 0x10000001, so 0x01 is masked out and the count stays.
				checkAddApplift(msg.what & ~had);
			}
			else if ((msg.what & SupportServiceHelper.UNREGISTER_HELPER) == SupportServiceHelper.UNREGISTER_HELPER)
			{
				// The count is lowered from the client's stored flags before its entry is removed,
				// so a client holding the info flag is subtracted once.
				checkRemoveApplift(find(msg.replyTo).flags);
				remove(msg.replyTo);
			}
		}
	}
}
