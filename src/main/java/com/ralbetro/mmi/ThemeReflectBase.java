/*
 * Binds a theme to a sender object it only knows through reflection. mxConnect caches the sender's
 * methods, builds a context for the subclass's own package, runs onCreate and hands back an
 * EventReceiver. The receiver turns "Launcher" commands into onPause, onResume and disconnect, and
 * passes every other command to onCommand. The protected send helpers invoke the cached methods
 * and return 0 or null on reflection errors. They must only be used between a successful connect
 * and the disconnect, because the Method fields are null outside that span.
 */
package com.ralbetro.mmi;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.ralbetro.copier_lib.core.cLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public abstract class ThemeReflectBase {

	/**
	 * A single receiver is created per instance and returned by every successful mxConnect.
	 */
	private EventReceiver mEventReceiver;
	
	/**
	 * Looked up in mxConnect and cleared in mxDisconnect.
	 */
	private Method setOnMxListener; 
	private Method sendExtendedEvents;
	private Method setFlashVar;
	private Method setFlashVarEx;
	private Method getLauncherActivity;

	/**
	 * True from a handled onResume until the next onPause, so repeated onResume commands reach the
	 * subclass once.
	 */
	protected boolean isPlay = false;
	
	protected Activity mActivity = null;
	protected Context mThemeContext = null;
	
	private Object mSender;
	
	public ThemeReflectBase() {
		mEventReceiver = new EventReceiver();
	}

	// Compares only the "major.minor" part of both version strings.
	protected static boolean checkVersion(String basic, String sub) {
		try {
			// Cuts each version to its first two dot-separated parts, for example "2.3.1" becomes
			// "2.3".
			int index = basic.indexOf('.');
			if (index >= 0) {
				index = basic.indexOf('.', index + 1);
				if (index >= 0) {
					basic = basic.substring(0, index);
				}
			}

			index = sub.indexOf('.');
			if (index >= 0) {
				index = sub.indexOf('.', index + 1);
				if (index >= 0) {
					sub = sub.substring(0, index);
				}
			}

			// Major and minor are compared as whole numbers, so "1.10" is newer than "1.9".
			String[] b = (basic + ".0").split("\\.");
			String[] s = (sub + ".0").split("\\.");
			int[] ver = { Integer.parseInt(b[0]) - Integer.parseInt(s[0]), Integer.parseInt(b[1]) - Integer.parseInt(s[1]) };
			// Returns true when basic is at least sub: "2.0" against "1.5" gives {1,-5} and is
			// true, and equal versions give {0,0} and are also true.
			if (ver[0] > 0 || (ver[0] == 0 && ver[1] >= 0)) {
				return true;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return false;
	}

	private Object mxConnect(Object sender, Object activity) {
		Class<?> classMx = sender.getClass();
		mActivity = (Activity) activity;
		try {
			// Uses the package of the concrete subclass. If the lookup fails, mThemeContext keeps
			// its earlier value and connecting continues.
			mThemeContext = mActivity.createPackageContext(getClass().getPackage().getName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		try {
			// getDeclaredMethod only sees methods declared on the sender's exact class. Any
			// missing one makes this return null before mSender is set or onCreate runs.
			setOnMxListener = classMx.getDeclaredMethod("setOnMxListener", Object.class);
			sendExtendedEvents = classMx.getDeclaredMethod("sendExtendedEvents", String.class, Object[].class);
			setFlashVar = classMx.getDeclaredMethod("setFlashVar", String.class, Object.class);
			setFlashVarEx = classMx.getDeclaredMethod("setFlashVarEx", String.class, Object.class, char.class);
			getLauncherActivity = classMx.getDeclaredMethod("getLauncherActivity");

			// The sender is stored before onCreate so the subclass can already use the send
			// helpers there.
			mSender = sender;
			isPlay = false;
			
			onCreate();

			return mEventReceiver;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * onDestroy runs first, while the sender and methods are still set. isPlay and mThemeContext
	 * keep their values.
	 */
	private void mxDisconnect() {
		onDestroy();
		mActivity = null;
		setOnMxListener = null;
		sendExtendedEvents = null;
		setFlashVar = null;
		setFlashVarEx = null;
		getLauncherActivity = null;
		mSender = null;
	}

	/**
	 * Asks the sender for its launcher activity and gives null on reflection failure.
	 */
	protected Activity getMxLockActivity() {
		try {
			return (Activity) getLauncherActivity.invoke(mSender);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}

	protected abstract void onCreate();
	
	protected abstract void onDestroy();

	protected abstract void onResume();

	protected abstract void onPause();
	
	protected abstract int onCommand(String[] command);
	
	protected abstract void onActivityResult(int id, int resultCode, Object data);

	protected int sendExtendedEvents(String command, String[] var) {
		try {
			// invoke receives var as the single Object[] argument, and the boxed result is cast to
			// Integer.
			return (Integer) sendExtendedEvents.invoke(mSender, command, var);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return 0;
	}

	protected int setFlashVar(String key, String value) {
		try {
			return (Integer) setFlashVar.invoke(mSender, key, value);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	protected int setFlashVarEx(String key, String value, char vn) {
		try {
			return (Integer) setFlashVarEx.invoke(mSender, key, value, vn);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns the sender's own return value, cast to ReceiveInterface.
	 */
	protected ReceiveInterface setOnListener(ReceiveInterface recv) {
		try {
			return (ReceiveInterface) setOnMxListener.invoke(mSender, recv);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	protected void callBackResult(int id, int resultCode, Object data) {
		onActivityResult(id, resultCode, data);
	}

	private class EventReceiver implements ReceiveInterface {

		@Override
		public int onFSCommand2(Object sender, String command, Object... args) {
			// The caller must pass a String[] as the varargs array, or this cast fails.
			String[] argsStr = (String[])args;
			cLog.e("THEME onCmd : "+command+" - "+Arrays.toString(args));
			// For example {"Launcher","onResume"} takes the lifecycle path. Any other first
			// element goes to onCommand.
			if (argsStr[0].equals("Launcher")) {
				if (argsStr[1].equals("onPause")) {
					isPlay = false;
					onPause();
					// Clearing the activity makes the next onResume fetch it again from the
					// sender.
					mActivity = null;
				} else if (argsStr[1].equals("onResume")) {
					if(mActivity==null) {
						mActivity = getMxLockActivity();
					}
					// A second onResume without an onPause in between is ignored.
					if(!isPlay){
						isPlay = true;
						onResume();
					}
				} else if(argsStr[1].equals("onDestroy")) {
					mxDisconnect();
				}
			} else {
				onCommand(argsStr);
			}
			
			// Returns 1 whatever the command or onCommand's result.
			return 1;
		}

		@Override
		public void onActivityResult(int id, int resultCode, Object data) {
			callBackResult(id, resultCode, data);
		}
		
	}
}
