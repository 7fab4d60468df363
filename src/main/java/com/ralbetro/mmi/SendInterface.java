/*
 * Declares the five sender operations whose names and parameter types ThemeReflectBase looks up by
 * reflection.
 */
package com.ralbetro.mmi;

public interface SendInterface {

	Object getLauncherActivity();
	
	int sendExtendedEvents(String command, Object ...var);
	
	int setFlashVar(String var, Object value);
	
	int setFlashVarEx(String var, Object value, char vnType);
	
	Object setOnMxListener(Object listener);
	
}
