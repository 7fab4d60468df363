/*
 * Loads the class named dexPackage plus classType from another installed package's APK through a
 * PathClassLoader and instantiates it. It then calls that instance's private Connect(Object),
 * found anywhere in its class hierarchy, and caches its no-argument lifecycle and getView methods.
 * The interface methods forward to those cached methods through callMethod. That call does nothing
 * and returns null when a method was not found or invocation fails, so a missing package or class
 * leaves calls as no-ops.
 */
package com.ralbetro.mmi;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;

import com.ralbetro.copier_lib.core.cLog;

import dalvik.system.PathClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ThemeViewConnector implements ThemeViewInterface{
	/**
	 * Appended to the package name, so "a.b" with TYPE_FOREGROUND loads "a.b.ThemeForegroundView".
	 */
	public static String TYPE_FOREGROUND = ".ThemeForegroundView";
	public static String TYPE_BACKGROUND = ".ThemeBackgroundView";
	
	/**
	 * Holds the loaded instance, not a class. It is null if instantiation failed.
	 */
	private Object mThemeViewClass;
	
	private Method onCreate;
	private Method onResume;
	private Method onPause;
	private Method onDestroy;
	private Method getView;
	

	public ThemeViewConnector(Activity activity, String dexPackage, String classType) {
		PackageManager packageManager = activity.getPackageManager();
		String apkPath = null;
		try {
			// sourceDir is the package's APK path. An uninstalled package leaves apkPath null, and
			// nothing is loaded.
			apkPath = (packageManager.getApplicationInfo(dexPackage, 0)).sourceDir;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		if(apkPath!=null){
			try {
				// Load the theme class from the theme package's APK.
				ClassLoader parent = ClassLoader.getSystemClassLoader();
				ClassLoader loader = new PathClassLoader(apkPath, parent);
				Log.e("TiaLock", dexPackage+".ThemeForegroundView");
				// Passing true initializes the class now. A missing class is caught below and
				// leaves the connector unconnected.
				Class<?> clazz = Class.forName(dexPackage+classType, true, loader);
				
				if (loader != null && clazz!=null) {
					themeViewConnect(activity, clazz, loader);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	

	@Override
	public View getView() {
		return (View) callMethod(getView);
	}

	@Override
	public void onCreate() {
		callMethod(onCreate);
	}

	@Override
	public void onResume() {
		callMethod(onResume);
	}

	@Override
	public void onPause() {
		callMethod(onPause);
	}

	@Override
	public void onDestroy() {
		callMethod(onDestroy);
	}
	
	/**
	 * Invokes a no-argument method on the loaded instance. For getView, a null result gives a null
	 * View.
	 */
	private Object callMethod(Method method){
		Object ret = null;
		if(method!=null){
			try {
				ret = method.invoke(mThemeViewClass);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Resets the instance first, so a failed newInstance, which needs an accessible no-argument
	 * constructor, leaves nothing connected or cached.
	 */
	public void themeViewConnect(Activity activity, Class<?> clazz, ClassLoader loader) {
		mThemeViewClass = null;
		
		try {
			mThemeViewClass = clazz.newInstance();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		}
		
		if(mThemeViewClass!=null) {
			Method connect = findConnectMethod(clazz);
			
			try {
				// Connect runs before the methods below are looked up. For a ThemeViewBase
				// subclass it already calls onCreate.
				connect.invoke(mThemeViewClass, activity);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			
			// getDeclaredMethod finds only methods declared directly on the loaded class. Any not
			// found stay null and are skipped by callMethod.
			getView = getMethod(clazz, "getView");
			onCreate = getMethod(clazz, "onCreate");
			onResume = getMethod(clazz, "onResume");
			onPause = getMethod(clazz, "onPause");
			onDestroy = getMethod(clazz, "onDestroy");
		}
	}
	
	/**
	 * Logs and returns null when the method is absent.
	 */
	private Method getMethod(Class<?> clazz, String method) {
		Method ret = null;
		try {
			ret = clazz.getDeclaredMethod(method);
		} catch (NoSuchMethodException e) {
			cLog.e("not find connect method :: " + clazz.getSimpleName() + " | " + method);
			e.printStackTrace();
		}
		return ret;
	}
	
	// Searches the class and its superclasses for the private Connect(Object) method.
	private Method findConnectMethod(Class<?> clazz) {
		Method ret = null;
		if (clazz == null) {
			ret = null;
		} else {
			try {
				ret = clazz.getDeclaredMethod("Connect", Object.class);
				if (ret != null) {
					// Needed because Connect is private.
					ret.setAccessible(true);
					return ret;
				}
			} catch (NoSuchMethodException e) {
				cLog.e("not find connect method :: " + clazz.getSimpleName());
			}
			// Climbs one superclass at a time and ends with null once past Object.
			ret = findConnectMethod(clazz.getSuperclass());
		}
		return ret;
	}
}
