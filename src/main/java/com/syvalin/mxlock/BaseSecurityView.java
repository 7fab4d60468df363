/*
 * Abstract LinearLayout base for unlock input views: subclasses supply clearing, redrawing, touch
 * enabling, background colour and the reactions to a match or a failed match, and report to their
 * owner through the nested listener. Only title handling is implemented here. It looks up a child
 * with the title id and sets its text when that child exists.
 */
package com.syvalin.mxlock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class BaseSecurityView extends LinearLayout {
	private static String TAG = "CustomSecurityView";
	public abstract void clear();
    
	public abstract void viewDrawClear();
	
    public abstract void setOnSecurityListener(onSecurityListener listener);    
    
    public abstract void resultMatchingFail();
    
    public abstract void resultMatchingSuccess();
    
	@Override
	public abstract void setBackgroundColor(int color);
    
    public abstract void setTouchEnable(boolean enabled);
    
    /**
     * The listener is set through setOnSecurityListener; which of its four callbacks fire, and
     * when, is up to each subclass.
     */
    interface onSecurityListener{
		void onResult(View v,String result);
		void onChange();
		void onStart();
		void onClose();
	}
    
    public BaseSecurityView(Context context) {
        super(context);
    }

    public BaseSecurityView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }

    public BaseSecurityView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);       
    }
    
    public void setTitle(CharSequence title) {
        // The title child is optional, and without one both setTitle overloads do nothing; a child
        // with that id that is not a TextView throws ClassCastException at the cast.
        final View titleView = findViewById(R.id.title);
        if (titleView != null) {
            final TextView tv = (TextView) titleView;
            tv.setText(title);
        }
    }
    
    public void setTitle(int titleId) {
        final View titleView = findViewById(R.id.title);
        if (titleView != null) {
            final TextView tv = (TextView) titleView;
            tv.setText(titleId);
        }
    }
}
