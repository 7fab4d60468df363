/*
 * Lists the installed apps that MxLockManager returns, with a name and icon in each row, and
 * records the user's pick. The name list is built in the same order as the app-info list, so a
 * row's position indexes both. A tap saves that index and name, tells a running service to update
 * its image, and closes the screen. A static flag mirrors window focus so other code can ask
 * whether this list is in front.
 */
package com.syvalin.mxlock;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MxLockInstallAppView extends ListActivity {

    /**
     * Static, so getInstalledAppViewStatus can read it without an instance; it is true only while
     * this window has focus.
     */
    public static boolean active = false;
    private ArrayList<String> mString;
    private ArrayList<PInfo> mInstalledAppsInfo;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
        
		mString = new ArrayList<String>();
        mInstalledAppsInfo = MxLockManager.getInstalledApps(getApplicationContext());

        // mString is filled before the adapter below wraps it.
        setInstallAppName();
        
        setContentView(R.layout.installedapp);
     
    	MyArrayAdapter aa = new MyArrayAdapter(this);
    	setListAdapter(aa);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				MxLockManager.setUserSelectAppIndex(getApplicationContext(), position);
				
				MxLockManager.setUserSelectAppName(getApplicationContext(), mInstalledAppsInfo.get(position).appname);
		
				// The service handler is static and null when the service is not running; in that
				// case the choice is only saved.
				if(MxLockService.mxlockServiceHandler != null) MxLockService.mxlockServiceHandler.setUserAppImage(position);
				finish();
			}
		});
    }
    
    private void setInstallAppName() {
        for(int i = 0; i < mInstalledAppsInfo.size(); i++) {
        	mString.add(mInstalledAppsInfo.get(i).appname);
        }
    }
    
    /**
     * Renders the drawable at its minimum size into a new ARGB bitmap. That size must be above
     * zero, because createBitmap rejects a zero width or height.
     */
    public static Bitmap DrawableToBitmap(Drawable icon) {
        Bitmap bitmap = Bitmap.createBitmap(
        		icon.getMinimumWidth(),
        		icon.getMinimumHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        icon.draw(canvas);
        return bitmap;
    }
    
    class MyArrayAdapter extends ArrayAdapter {
		Context context;
		Display mDisplay;
		int viewheight;
		
    	public MyArrayAdapter(Context context) {
    		super(context, R.layout.row, mString);
    		this.context = context;
    		
			WindowManager mWm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    		mDisplay = mWm.getDefaultDisplay();
    		// Each row and icon is a tenth of the display height; for example, an 800 px display
    		// gives 80 px rows with 80x80 icons.
    		viewheight = mDisplay.getHeight() / 10;
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View row = ((Activity)context).getLayoutInflater().inflate(R.layout.row, null);
    		
			TextView label = (TextView)row.findViewById(R.id.label);
			label.setText(mString.get(position));

    		ImageView icon = (ImageView)row.findViewById(R.id.icon); 
    		
			Drawable image = mInstalledAppsInfo.get(position).icon;
		
			Bitmap bm =  Bitmap.createScaledBitmap(DrawableToBitmap(image), viewheight, viewheight, true);
			icon.setImageBitmap(bm);
   
			label.setWidth(mDisplay.getWidth());
			label.setHeight(viewheight);
			label.setGravity(Gravity.CENTER_VERTICAL);
			
			return row;
    	}
    }
    
	public void onWindowFocusChanged ( boolean hasFocus ){ 
		active = hasFocus;
	}
	
	public static boolean getInstalledAppViewStatus() {
		return active;
	}
}
