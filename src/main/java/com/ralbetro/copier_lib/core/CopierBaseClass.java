package com.ralbetro.copier_lib.core;

public abstract class CopierBaseClass{

	/**
	 * @param tag 태그
	 * @param msg 메시지
	 */
	protected final void trace(String tag, String msg){
		// The tag argument is ignored; cLog logs under its own default tag.
		cLog.e(msg);
	}
	
	/**
	 * @param tag 태그
	 * @param msg 메시지
	 */
	protected final void trace(String tag, String[] msg){
		// Same as above: the tag is dropped and the array is joined into one line.
		cLog.e(msg);
	}

}
