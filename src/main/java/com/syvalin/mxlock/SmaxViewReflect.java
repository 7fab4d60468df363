/*
 * Connects the lock screen to a theme class loaded by reflection, either the bundled
 * MxThemeReflect or a class from another installed package. Init starts a worker HandlerThread and
 * then calls mxConnect. mxConnect instantiates the theme class, calls its mxConnect method with a
 * MxLockInterface, and keeps the returned receiver in the static Binder. Calls from the host to
 * the theme go through Binder's reflected methods. Calls from the theme to the host go through
 * MxLockInterface: flash variables go straight to the static SmaxView, and extended events pass
 * through the worker thread to the locker handler. The binder, handler and view are static, so one
 * connection is active at a time.
 */
package com.syvalin.mxlock;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Pair;

import com.ralbetro.mmi.ReceiveInterface;
import com.ralbetro.mmi.SendInterface;

import dalvik.system.PathClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class SmaxViewReflect {
    static Binder sBinder;

    public Handler mChildHandler;
    private HandlerThread m_handlerthread = null;
    private static Handler m_Lockerhandler = null;
    private static SmaxView m_SmaxView = null;
    public void Init(PackageManager PKM, String packageName,Handler handler,SmaxView smmax) {
        m_Lockerhandler = handler;
        m_SmaxView=smmax;
        // Calling Init again stops the previous worker thread before a new one starts.
        if(m_handlerthread!=null&&m_handlerthread.isAlive())
        {
        	m_handlerthread.quit();
        }
        m_handlerthread = new HandlerThread("MxLock");
        m_handlerthread.start();
        
        mChildHandler = new Handler(m_handlerthread.getLooper())
        {
			@Override
			public void handleMessage(Message msg) {
				// Messages with what 1 come from sendExtendedEvents. Example: var "hotkey" with
				// extras {"a","b"} becomes {"hotkey","a","b"} and is sent to the locker handler as
				// what 2. Every extra must be a String, or the cast throws.
				if (msg.what == 1) {
					Pair<String, Object[]> pair = (Pair<String, Object[]>) msg.obj;
					String pair_first = pair.first;
					Object[] pair_second= pair.second;
					String[] args = new String[pair_second.length+1];
					args[0] = pair_first;
					for (int i = 0; i < pair_second.length; i++) {
						args[i+1] = (String) pair_second[i];
					}

					Message hotkeymessage =m_Lockerhandler.obtainMessage(2);
					hotkeymessage.obj = args;
					m_Lockerhandler.sendMessage(hotkeymessage);				
				}
			}
        };
        if (packageName != null) {
			// The app's own package uses the bundled theme class directly, with no separate class
			// loader.
			if (packageName.equals("com.syvalin.mxlock") == true) {
				try {
					String sourceDir = PKM.getApplicationInfo(packageName, 0).sourceDir;
					mxConnect(MxThemeReflect.class, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {

				try {
		            // Finds activities that handle the theme action, picks the first one from the
		            // requested package, and loads the class named after that activity with
		            // "Reflect" appended from the package's APK.
		            final Intent themesIntent = new Intent("com.syvalin.mxlock.THEME");
		            themesIntent.addCategory(Intent.CATEGORY_DEFAULT);

		            // Return the activities we can browse
		            final List<ResolveInfo> pkgAppsList = PKM.queryIntentActivities(
		                    themesIntent, 0);
		            for (ResolveInfo resolveInfo : pkgAppsList) {
		            	if (packageName.compareTo(resolveInfo.activityInfo.packageName) == 0) {
		            		String sourceDir = PKM.getApplicationInfo(packageName, 0).sourceDir;
		            		ClassLoader classLoader = new PathClassLoader(sourceDir, ClassLoader.getSystemClassLoader());
		            		Class<?> themeClass = Class.forName(resolveInfo.activityInfo.name + "Reflect", true, classLoader);
		            		
		            		mxConnect(themeClass, classLoader);
		    				break;
		            	}
		            }
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}	
    	}
    }

    public void mxDisconnect() {
    	// Tells the receiver to run its onDestroy through a REFLECT command, then clears the
    	// binder so a second call does nothing.
    	if (sBinder != null) {
	    	String command = "REFLECT";
	    	String[] args = new String[2];
	    	args[0] = "Launcher";
	    	args[1] = "onDestroy";
	    	
	    	sBinder.onFSCommand2(m_SmaxView, command, args);
	    	sBinder = null;
    	}
    }

    public void mxConnect(Class<?> aClass, ClassLoader classLoader) {
        Object receiver = null;
        // Cleared first, so a failed instantiation leaves no binder. Instantiation needs an
        // accessible no-argument constructor.
        sBinder = null;
        try {
			receiver = aClass.newInstance();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		}
        if (receiver == null) {
            return;
        }

        sBinder = new Binder(mChildHandler);
        
        Method setOnMxListener = findMxConnectMethod(aClass, receiver);
        if (setOnMxListener != null) {
			try {
				// Passes the interface the theme uses to call back into the host, plus the lock
				// activity. The value returned becomes the receiver for all later commands.
				sBinder.mReceiver = setOnMxListener.invoke(receiver, sBinder.mInterface, MxLockScreenLockActivity.m_this);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			
			if (sBinder.mReceiver != null) {
				Class<?> receiverClass = sBinder.mReceiver.getClass();
				
				try {
					// Both lookups must match these exact parameter types on the receiver's own
					// class, because inherited methods are not found. If the first lookup fails,
					// the second is never tried.
					sBinder.onFSCommand2 = receiverClass.getDeclaredMethod("onFSCommand2", Object.class, String.class, Object[].class);
					sBinder.onActivityResult = receiverClass.getDeclaredMethod("onActivityResult", int.class, int.class, Object.class);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
			}
        }
    }
    
    /**
     * Returns the first method named mxConnect, whatever its parameters, searching the class and
     * then each superclass. It returns null once the chain passes Object.
     */
    private Method findMxConnectMethod(Class<?> aClass, Object receiver) {
		if (aClass == null) {
			return null;
		}
		
		for (Method aMethod : aClass.getDeclaredMethods()) {
			if (aMethod.getName().equals("mxConnect")) {
	            aMethod.setAccessible(true);
	            return aMethod;
			}
		}
		
		return findMxConnectMethod(aClass.getSuperclass(), receiver);
    }


    public void Exit()
    {
    	// Stops the worker thread's looper. mChildHandler still refers to that looper afterward.
    	if(m_handlerthread!=null&&m_handlerthread.isAlive())
    	{
    		m_handlerthread.quit();
    	}
    	m_handlerthread=null;
    }
    
    /**
     * Forwards host calls to the theme receiver through methods found by reflection. Every
     * exception is caught and printed, so a binder whose methods were not found fails quietly.
     */
    static class Binder implements ReceiveInterface {
        public Object mReceiver;
        final MxLockInterface mInterface;

        public Method onFSCommand2;
        public Method onActivityResult;
        
        Binder(Handler childhandler) {
            mInterface = new MxLockInterface(childhandler);
        }

		@Override
		public int onFSCommand2(Object obj, String command, Object... args) {
            try {
                onFSCommand2.invoke(mReceiver, obj, command, args);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}catch (Exception e) {		
				e.printStackTrace();
			}
			
			// Returns 1 whether or not the call succeeded.
			return 1;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Object data) {
            try {
                onActivityResult.invoke(mReceiver, requestCode, resultCode, data);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}catch (Exception e) {		
				e.printStackTrace();
			}
		}
		
        /**
         * The host-side interface handed to the theme.
         */
        static class MxLockInterface implements SendInterface {
        	final Handler mChildHandler;
        	
        	public MxLockInterface(Handler childhandler) {
        		mChildHandler = childhandler;
        	}
        	
        	@Override
        	public int setFlashVar(String var, Object obj2) {
        		// Calls are dropped while no SmaxView is set. The value must be a String, or the
        		// cast throws.
        		if(m_SmaxView!=null)
        			m_SmaxView.setFlashVar(var, (String) obj2);
        		
        		return 0;
        	}

        	@Override
        	public int setFlashVarEx(String var, Object obj2, char ch) {
        		if(m_SmaxView!=null)
        			m_SmaxView.setFlashVarEx(var, (String) obj2, ch);
        		
        		return 0;
        	}

        	@Override
        	public Object setOnMxListener(Object obj) {
        		// Always returns null.
        		return null;
        	}

        	@Override
        	public int sendExtendedEvents(String var, Object... obj2) {
        		// Queued on the worker thread instead of calling the locker handler directly. The
        		// method returns 0 before the event is delivered.
        		Message msg = mChildHandler.obtainMessage(1);
        		msg.obj = new Pair<String, Object[]>(var, obj2);
        		mChildHandler.sendMessage(msg);
        		
        		return 0;
        	}

        	@Override
        	public Object getLauncherActivity() {
        		return MxLockScreenLockActivity.m_this;
        	}
        }
        
    }
}
