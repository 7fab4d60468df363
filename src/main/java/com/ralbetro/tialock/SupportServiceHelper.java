/*
 * Client side of SupportService: it binds the service by action within this package, and once
 * connected creates a reply Messenger and sends the accumulated flag mask as a registration.
 * Replies arrive on ResultHandler and go to the listener's onResult, and finish unregisters before
 * it unbinds. The top bits of the mask are commands (register, unregister, add flags) and the low
 * bits, such as FLAG_REQUEST_APPLIFT_INFO, choose which results the service pushes back.
 */
package com.ralbetro.tialock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

public class SupportServiceHelper
{
	private CallBackListener mCallBackListener;
	private Messenger mServiceMessenger = null;
	private Messenger mResultMessenger;
	private Context mContext;
	public static final String SERVICE_SUPPORT = "com.ralbetro.tialock.service.SupportService";

	public static final int REGISTER_HELPER = 0x10000000;
	public static final int ADD_FLAGS = 0x40000000;
	public static final int UNREGISTER_HELPER = 0x20000000;
	public static final int FLAG_REQUEST_APPLIFT_INFO = 0x01;

	private ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mServiceMessenger = new Messenger(service);
			registerHelper();
			if (mCallBackListener != null)
			{
				mCallBackListener.onServiceConnected(name, service);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mServiceMessenger = null;
			// Clearing the reply messenger lets registerHelper, which runs only while it is null,
			// register again on the next connection.
			mResultMessenger = null;
			if (mCallBackListener != null)
			{
				mCallBackListener.onServiceDisconnected(name);
			}
		}
	};

	public interface CallBackListener extends ServiceConnection
	{
		public void onError();

		public void onSusscesBoundService(boolean result);

		public void onResult(Message b);
	}

	private class ResultHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A reply whose what equals REGISTER_HELPER is only logged; every other reply goes to
			// the listener.
			if (msg.what == REGISTER_HELPER)
			{
				Log.e("SupportService", "REGISTER_HELPER OK");
			}
			else if (mCallBackListener != null)
			{
				mCallBackListener.onResult(msg);
			}
		}
	}

	ArrayList<Messenger> mClients = new ArrayList<Messenger>();

	/**
	 * Always keeps REGISTER_HELPER, so every mask sent, including from addFlags, is handled by the
	 * service as a registration that merges flags.
	 */
	private int flags = REGISTER_HELPER;

	// generic (send REGISTER_HELPER)
	public SupportServiceHelper(Context context, CallBackListener callBackListener, int flags)
	{
		this.flags |= flags;
		mContext = context;
		mCallBackListener = callBackListener;
		Intent intent = new Intent(SERVICE_SUPPORT).setPackage(context.getPackageName());
		boolean bind = mContext.getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		// The listener is used without a null check, so a null listener throws here; the value
		// reports only whether bindService accepted the request, not that the service connected.
		mCallBackListener.onSusscesBoundService(bind);
	}

	public SupportServiceHelper(Context context, CallBackListener callBackListener)
	{
		this(context, callBackListener, REGISTER_HELPER);
	}

	/**
	 * Before the connection exists sendMessage drops the message, but the flags are kept and sent
	 * by registerHelper on connect.
	 */
	public void addFlags(int flags)
	{
		this.flags |= flags;
		Message msg = Message.obtain(null, this.flags);
		msg.replyTo = mResultMessenger;
		sendMessage(msg);
	}

	public void finish()
	{
		if (mContext != null && mServiceMessenger != null)
		{
			// Unregister is sent while the service messenger is still set, then the binding is
			// released; clearing mContext makes a second finish do nothing.
			unRegisterHelper();
			mServiceMessenger = null;
		}
		if (mContext != null && mConnection != null)
		{
			mContext.getApplicationContext().unbindService(mConnection);
			mConnection = null;
		}
		mContext = null;
		mCallBackListener = null;
	}

	private void registerHelper()
	{
		if (mServiceMessenger != null && mResultMessenger == null)
		{
			mResultMessenger = new Messenger(new ResultHandler());
			Message msg = Message.obtain(null, flags);
			msg.replyTo = mResultMessenger;
			sendMessage(msg);
		}
	}

	private void unRegisterHelper()
	{
		if (mServiceMessenger != null && mResultMessenger != null)
		{
			Message msg = Message.obtain(null, UNREGISTER_HELPER);
			msg.replyTo = mResultMessenger;
			sendMessage(msg);
			mResultMessenger = null;
		}
	}

	public void sendMessage(Message msg)
	{
		if (mServiceMessenger != null && msg != null)
		{
			try
			{
				mServiceMessenger.send(msg);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
				if (mCallBackListener != null)
					mCallBackListener.onError();
			}
		}
	}

	/**
	 * Starts the service, rather than only binding it, using the same action and package as the
	 * constructor.
	 */
	public static void StartService(Context con)
	{
		Intent si = new Intent(SERVICE_SUPPORT).setPackage(con.getPackageName());
		con.startService(si);
	}
}
