/*
 * Settings screen that switches the lock service on and off and edits its options. onCreate loads
 * the preference XML, looks up each item by key and attaches click listeners that store the choice
 * through MxLockManager or DataManager, and for some items also copy it into static fields on
 * MxLockService. onStart and onResume both call getPrefs, which rereads the service state and the
 * current default home app, then updateEnable pushes those values onto the checkboxes. Custom
 * security is chosen through a list dialog that opens TeemoSecuritySetting; releasing an existing
 * custom lock comes back through onActivityResult, which reopens that dialog. The static active
 * flag follows window focus so other classes can ask whether this screen is in front.
 */
package com.syvalin.mxlock;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.ralbetro.copier_lib.core.DataManager;
import com.ralbetro.tialock.util.DisplayHelper;

import java.util.ArrayList;

public class MxLockSetting extends PreferenceActivity {
	
	private Context mCon;
		
	private CheckBoxPreference mEnable;
	private Preference mSytemLock;
	private Preference mCustomSecurity;
	private CheckBoxPreference mHomekey;
	private CheckBoxPreference mHwUnlock;
	private Preference mAlertSetting;
	private CheckBoxPreference lockmenu;
	
	/**
	 * Request code used by startCurrentSecurityActivity and matched in onActivityResult.
	 */
	public static final int ReleaseCustomLock = 0;
	/**
	 * Values for the CUSTOM_LOCK_INTENT extra: they tell TeemoSecuritySetting whether a new lock
	 * is being chosen or the current one released.
	 */
	public static final String CHOOSE_CUSTOM_LOCK = "choose_custom_lock";
	public static final String RELEASE_CUSTOM_LOCK = "release_custom_lock";
	public static final String CUSTOM_LOCK_INTENT = "custom_lock_intent";
	
	Handler serviceHandler;
	/**
	 * enabled mirrors serviceActive, defaulthomecheck holds the package of the current default
	 * home activity, and secondlauncher holds the stored second launcher package (null when none);
	 * getPrefs refreshes all three.
	 */
	private boolean enabled = false;
	private String defaulthomecheck = null;
	private String defaultpatterncheck = null;
	private String secondlauncher = null;
	
	/**
	 * Set in onWindowFocusChanged and read through getPreferenceActiveStatus.
	 */
	public static boolean active = false;

	public static String inputpinText1 = null;
	public static String inputpinText2 = null;
	public static Boolean bPinStep = false;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        mCon = getApplicationContext();
           
        addPreferencesFromResource(R.xml.teemo_locksetting);
        
        //set the list view form
    	DisplayHelper.setListViewForm(getApplicationContext(), getListView());
    	
        serviceHandler = new Handler();

        // A missing key only logs an error, and that item is left without a listener.
        mEnable = (CheckBoxPreference) findPreference("enabled");
        if (mEnable == null) {
            tLog.e("Syvalin DBG", "Pref Activity didn't find mEnable item");    
        }
        else {
        	mEnable.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference arg0) {
					boolean handled = true;
					String key = arg0.getKey();
					if(key.equals("enabled")){
						// By the time the listener runs, the CheckBoxPreference has already
						// toggled, so isChecked gives the new state.
						if(mEnable.isChecked()) {
				        	// Inverts the stored system-lock flag: when getSystemLock is false the
				        	// service is started with useSystemLock true, and the reverse.
				        	boolean useSystemLock = !MxLockManager.getSystemLock(mCon) ? true : false;
				        	MxLockManager.startService(mCon, useSystemLock);
				            enabled = true;
				        }
				        else {
				        	MxLockManager.stopService(mCon, true);
				            enabled = false;
				        }
				        // The flag is stored after the service is started or stopped, so it
				        // matches what was just requested.
				        MxLockManager.setEnabled(mCon, enabled);
					}
					else
						handled = false;
					return handled;
				}
			});
        }
        
        mAlertSetting = findPreference("mxlock_setting_alert");
        if (mAlertSetting == null) {
            tLog.e("Syvalin DBG", "Pref Activity didn't find mTimeSet item");            
        }
        else{
        	mAlertSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference arg0) {
					alertSettingDialoag();
				
					// Returning false leaves the click to the preference's default handling.
					return false;
				}
			});
        }
       
        mSytemLock = findPreference("mxlock_systemlock");
        if (mSytemLock == null) {
            tLog.e("Syvalin DBG", "Pref Activity didn't find mSytemLock item");            
        }
        else{
        	mSytemLock.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference arg0) {
					boolean handled = true;
					String key = arg0.getKey();
					if(key.equals("mxlock_systemlock")){
						// Opens the system screen for setting a device password; no result is read
						// back.
						Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
						startActivity(intent);
					}else
						handled = false;
					return handled;
				}

			});
        }
        
       mCustomSecurity = findPreference("mxlock_custom_security");
        if (mCustomSecurity == null) {
            tLog.e("Syvalin DBG", "Pref Activity didn't find mPatternkey item");            
        }
        else{
        	mCustomSecurity.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference arg0) {
					
					// When custom security is already on, the user is first sent through the
					// current lock in release mode; otherwise the chooser opens directly.
					if(MxLockManager.getCustomSecurityEnable(mCon) == true)
					{
						startCurrentSecurityActivity();
					}
					else
					{
						customLockSelectDialog();
					}
						
					return false;
				}

			});
        }

        
        mHomekey = (CheckBoxPreference) findPreference("mxlock_security_homekey");
        if (mHomekey == null) {
            tLog.e("Syvalin DBG", "Pref Activity didn't find mHomekey item");            
        }
        else{
        	mHomekey.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference arg0) {
					boolean handled = false;
					String key = arg0.getKey();
					if(key.equals("mxlock_security_homekey")){
						// Both directions of the toggle first clear the stored second launcher
						// package and class names.
						MxLockManager.setSecondLauncherPackagename(mCon, null);
						MxLockManager.setSecondLauncherClassname(mCon, null);
						if(mHomekey.isChecked()) {
				        	MxLockManager.setIsSecondLauncher(mCon,false);
				        	// Checked: the second-launcher flag is cleared and TeemoHomeBlock is
				        	// launched.
				        	startHomeKeyBlock();
				        }
				        else {
				        	// Unchecked: only when this app's own package is the default home are
				        	// its preferred-activity entries cleared, so the system stops sending
				        	// home to it; the cached values are then reset.
				        	if(defaulthomecheck != null){
				        		if(defaulthomecheck.equals("com.syvalin.mxlock")){
					        		getPackageManager().clearPackagePreferredActivities(defaulthomecheck);
					        		defaulthomecheck = null;
					        		secondlauncher = null;
					    			MxLockManager.setIsSecondLauncher(mCon,false);
				        		}
				        	}
				        }
						handled = true;
					}
					return handled;
				}
			});
        }
        
        mHwUnlock = (CheckBoxPreference) findPreference("mxlock_hardware_unlock");
        if (mHwUnlock == null) {
            tLog.e("Syvalin DBG", "Pref Activity didn't find mHwUnlock item");
        }
        else{
        	mHwUnlock.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference arg0) {
					boolean handled = true;
					String key = arg0.getKey();
					if(key.equals("mxlock_hardware_unlock")){
						boolean mValue = false;
						if(mHwUnlock.isChecked())
							mValue = true;
						MxLockManager.setHardwareUnlock(mCon,mValue);
						// The static copy on the service is kept equal to the stored value.
						MxLockService.gHwUnLock = mValue;
					}else
						handled = false;
					return handled;
				}
			});
        	
        }

        	CheckBoxPreference foregound = (CheckBoxPreference)findPreference("set_foregound");
        	
	        if(foregound != null) { 
	        	// The foreground option appears only above API 17 (JELLY_BEAN_MR1), defaulting to
	        	// checked when nothing is stored; on 17 and lower the item is removed from the
	        	// screen.
	        	if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1){
	        		 final SharedPreferences sharedPreference = DataManager.getSharedPreferences(getApplicationContext());
			     	boolean value = DataManager.getPreferenceValueBoolean(sharedPreference,"enable_foregound",true);
			     	foregound.setChecked(value);
			     	foregound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {		        		
		        		public boolean onPreferenceClick(Preference parg) { 
		        			 final SharedPreferences sharedPreference = DataManager.getSharedPreferences(getApplicationContext());

		        			 DataManager.setPreferenceValueBoolean(sharedPreference,  "enable_foregound" , ((CheckBoxPreference)parg).isChecked());
		        			 
		        			 // GetService can return null when the service isn't running; then
		        			 // only the stored flag changes.
		        			 if (MxLockService.GetService()!= null)	MxLockService.GetService().updateForegoundState(); 
		        			
		                     return true;
		                 }	        		
		        	});
	        	}
		        else
		        	getPreferenceScreen().removePreference(foregound);
	        }
       
	        lockmenu = (CheckBoxPreference)findPreference("set_lockmenu");
	        if(lockmenu != null) {
	        	
	        	lockmenu.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        		
	        		public boolean onPreferenceClick(Preference parg) { 
	        			 final SharedPreferences sharedPreference = DataManager.getSharedPreferences(getApplicationContext());
	        			 // Only the stored flag changes here; updateEnable reads it back with a
	        			 // default of true.
	        			 DataManager.setPreferenceValueBoolean(sharedPreference,  "enable_lockmenu" , ((CheckBoxPreference)parg).isChecked());
	        			 
	        			
	                     return true;
	                 }	        		
	        	});
	        }
    }

    /**
     * Builds one list item per string in the alert entries array and preselects the stored alert
     * index. A click stores the chosen index both in MxLockService.gAlertSetting and through
     * MxLockManager; cancel changes nothing.
     */
    protected void alertSettingDialoag() {
	    ArrayList<TeemoDialogListItem> res = new ArrayList<TeemoDialogListItem>();    
    	String[] list  = this.getResources().getStringArray(R.array.mxlock_setting_alert_entries);
    	for(String str : list) {
    		TeemoDialogListItem item = new TeemoDialogListItem();
    		item.title = str;
    		res.add(item);
    	}
    	final TeemoListDialog dialog = new TeemoListDialog(MxLockSetting.this, R.layout.teemo_dialog_list_row, 
    												res, MxLockManager.getAlertSetting(mCon));
    	dialog.setTitle(R.string.mxlock_setting_alert);
    	dialog.setOnTeemoDialogCallback(new TeemoListDialog.OnTeemoDialogCallback(){

			public void onCancel() {
			}

			public void onClickItem(int whichItem,
					TeemoDialogListItem selectListItem) {
				MxLockService.gAlertSetting = whichItem;
				MxLockManager.setAlertSetting(mCon, whichItem);
			}

    	});
    	dialog.show();
		
	}

	@Override
    protected void onStart()   {
    	super.onStart();
    	// Refreshing in onStart and again in onResume makes the checkboxes reflect changes made on
    	// screens this one launched, such as TeemoHomeBlock or the system password screen.
    	getPrefs();
    }

	@Override
	protected void onResume() {
		super.onResume();
		getPrefs();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    switch (requestCode) {
	    // Only ReleaseCustomLock is handled: after the current custom lock is released with
	    // RESULT_OK, the chooser opens so a new one can be picked; any other result leaves things
	    // as they are.
	    case ReleaseCustomLock:
	         if (resultCode == RESULT_OK) {
	            customLockSelectDialog();
	         }
	         
	         break;
	    }
	}
   
    /**
     * If this app is the default home but no second launcher is stored, its preferred home entry
     * is cleared and the home intent is resolved again, so defaulthomecheck then names whatever
     * the system now resolves. secondlauncher must be read before this check.
     */
    private void getPrefs() {   
    	enabled = MxLockManager.serviceActive(mCon);
    	defaulthomecheck = searchDefaulthomeApplication(mCon);
    	secondlauncher = MxLockManager.getSecondLauncherPackagename(mCon);
    	if(defaulthomecheck != null){
    		if(defaulthomecheck.equals("com.syvalin.mxlock") && secondlauncher == null){
    			getPackageManager().clearPackagePreferredActivities(defaulthomecheck);
    			defaulthomecheck = searchDefaulthomeApplication(mCon);
    		}
    	} 
        updateEnable();
        
    }
    
    private void updateEnable() {
    	if(defaulthomecheck != null){
        	// The home key box is checked only when this app is the default home and a second
        	// launcher is stored; for example, default home is this app with secondlauncher null
        	// gives unchecked.
        	if(defaulthomecheck.equals("com.syvalin.mxlock") && secondlauncher != null)
        		mHomekey.setChecked(true);
        	else
        		mHomekey.setChecked(false);
        } else
        	mHomekey.setChecked(false);
		
        mEnable.setChecked(enabled);
		// The stored enabled flag is overwritten with the service's actual state.
		MxLockManager.setEnabled(mCon, enabled);
		mHwUnlock.setChecked(MxLockManager.getHardwareUnlock(mCon));
		MxLockManager.getSystemLock(mCon);
        if(lockmenu != null){
        	final SharedPreferences sharedPreference = DataManager.getSharedPreferences(getApplicationContext());
		    boolean value = DataManager.getPreferenceValueBoolean(sharedPreference,"enable_lockmenu",true);
		    lockmenu.setChecked(value);
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		serviceHandler = null;
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus){
		// Also goes false while one of this screen's dialogs holds focus.
		active = hasFocus;
	}
	
	public static boolean getPreferenceActiveStatus()
	{
		return active;
	}
	
	
	/**
	 * Preselects the stored custom security status. Item 0 turns custom security off and stores
	 * NONE and the label "None" right here; items 1 and 2 open TeemoSecuritySetting for a pattern
	 * or a PIN, and storing is left to that screen; any other index does nothing.
	 */
	private void customLockSelectDialog() {
	    ArrayList<TeemoDialogListItem> res = new ArrayList<TeemoDialogListItem>();    
    	String[] list  = this.getResources().getStringArray(R.array.mxlock_custom_security_entries);
    	for(String str : list) {
    		TeemoDialogListItem item = new TeemoDialogListItem();
    		item.title = str;
    		res.add(item);
    	}
    	final TeemoListDialog dialog = new TeemoListDialog(MxLockSetting.this, R.layout.teemo_dialog_list_row, 
    												res, MxLockManager.getCustomSecurityStatus(mCon));
    	dialog.setTitle(R.string.mxlock_custom_security);
    	dialog.setOnTeemoDialogCallback(new TeemoListDialog.OnTeemoDialogCallback(){

			public void onCancel() {
			}

			public void onClickItem(int whichItem,
					TeemoDialogListItem selectListItem) {
				
				if(whichItem == 0)
				{
						MxLockManager.setCustomSecurityEnable(mCon, false);
						MxLockManager.setCustomSecurityStatus(mCon, MxLockManager.CUSTOM_SECURITY_NONE);
						MxLockManager.setCustomSecurityStringValue(mCon, "None");
				}
				else if(whichItem == 1)
				{
					callSecuritySetting(MxLockManager.CUSTOM_SECURITY_PATTERN);
				}
				else if(whichItem == 2)
				{
					callSecuritySetting(MxLockManager.CUSTOM_SECURITY_PINCODE);
				}
				
			}

    	});
    	dialog.show();
		
	}
	
	private void startHomeKeyBlock()
	{
		Intent setIntent = new Intent(mCon,TeemoHomeBlock.class); 
		setIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(setIntent);
	}
	
	private void startCurrentSecurityActivity()
	{
		Intent setIntent = new Intent(mCon, TeemoSecuritySetting.class);
		// Release mode passes the current security mode and is started for a result so
		// onActivityResult can reopen the chooser.
		setIntent.putExtra(CUSTOM_LOCK_INTENT, RELEASE_CUSTOM_LOCK);
		setIntent.putExtra("SECURITY_MODE", MxLockManager.getCustomSecurityStatus(mCon));
		startActivityForResult(setIntent, ReleaseCustomLock);
	}	
	//called when select custom security
	private void callSecuritySetting(int whichSecurity)
	{
		Intent setIntent = new Intent(mCon,TeemoSecuritySetting.class); 
		// NO_HISTORY drops the setting screen from the back stack once the user leaves it; no
		// result is requested, so this screen sees the new state only through getPrefs on resume.
		setIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		setIntent.putExtra(CUSTOM_LOCK_INTENT, CHOOSE_CUSTOM_LOCK);
		setIntent.putExtra("SECURITY_MODE", whichSecurity);
		startActivity(setIntent);
	}
	/**
	 * Resolves the activity that a plain HOME intent goes to by default and returns its package
	 * name.
	 */
	public static String searchDefaulthomeApplication(Context context) {
	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_HOME);
	    ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return resolveInfo.activityInfo.packageName.toString();
	}
}
