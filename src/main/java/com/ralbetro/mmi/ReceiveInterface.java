/*
 * Callbacks for activity results and string commands, implemented by ThemeReflectBase's event
 * receiver.
 */
package com.ralbetro.mmi;

public interface ReceiveInterface {

	void onActivityResult(int id, int resultCode, Object data);

	int onFSCommand2(Object sender, String command, Object ... var);
	
}
