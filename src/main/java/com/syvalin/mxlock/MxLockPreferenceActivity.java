/*
 * Settings screen for the lock. Each preference listener writes its new value through
 * MxLockManager, and several also write static fields of MxLockService so a running service sees
 * the change at once. onStart and onResume reread the stored state and push it back into the
 * checkboxes, so the screen reflects changes made elsewhere. Device-admin rights are requested
 * through the system's add-admin activity, and its result is handled in onActivityResult. Toggling
 * system lock or admin also releases or retakes the keyguard lock through ManageKeyguard.
 */
package com.syvalin.mxlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class MxLockPreferenceActivity extends PreferenceActivity {
	
	/**
	 * Mirrors whether the service is running: getPrefs refreshes it from MxLockManager, and the
	 * enable checkbox sets it.
	 */
	private boolean 				enabled = false;
	/**
	 * True only while this window has focus; it is static so other classes can query it without an
	 * instance.
	 */
	public static boolean			active  = false;
	private CheckBoxPreference		mEnable;
	private CheckBoxPreference		mSytemLock;
	private CheckBoxPreference		mHwUnlock;
	private ListPreference			mAlertSetting;
	private CheckBoxPreference		mAdmin;
	private ListPreference			mTimeSet;

	/**
	 * Request codes for startActivityForResult, so onActivityResult can tell returning activities
	 * apart; eAdmin is 0.
	 */
	private enum ActivityType {
		eAdmin(0),
		eRemoveHome(1),
        eSelectHome(2);
       
        private final int value;
       
        ActivityType(int value) {
            this.value = value;
        }
       
        public int value() {
            return value;
        }
	}

	private DevicePolicyManager mDpm;
	private ComponentName		mComponentname;
	
	private Context 			mCon;
	Handler 					serviceHandler;
	ArrayAdapter<CharSequence>	stringarray;
	
	/**
	 * Set true when the add-admin request returns OK, and false when that request is cancelled or
	 * admin is removed.
	 */
	public static boolean 		admin_allow = false;
	/**
	 * Cleared on every getPrefs call, so it is false again whenever this screen starts or resumes.
	 */
	public static boolean		isSelectHomeClick = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mCon = getApplicationContext();

		// Preferences must be inflated before any findPreference call below, or each lookup would
		// return null.
		addPreferencesFromResource(R.xml.mxlock_pref);

		// set back-ground color
		getListView().setBackgroundColor(0xFFF3F3F3);
		getListView().setDivider(getResources().getDrawable(R.drawable.line));
		
		serviceHandler = new Handler();
		
		mDpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Identifies MxLockDeviceAdminReceiver to the DevicePolicyManager when checking, adding or
		// removing admin rights.
		mComponentname = new ComponentName(mCon,MxLockDeviceAdminReceiver.class);
		 
		mEnable = (CheckBoxPreference) findPreference("enabled");
		if(mEnable == null) {
			Log.e("Syvalin DBG","Pref Activity didn't find mEnable item");
		} else {
			mEnable.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if(preference.getKey().equals(mEnable.getKey()) == false) return false;
					// A CheckBoxPreference has already toggled when its click listener runs, so
					// isChecked is the new state.
					if(mEnable.isChecked()) {
						MxLockManager.startService(mCon, true);
						enabled = true;
					} else {
						MxLockManager.stopService(mCon, true);
						enabled = false;
					}
					MxLockManager.setEnabled(mCon, enabled);
					return true;
				}
			});
		}
		
		mAlertSetting = (ListPreference) findPreference("mxlock_setting_alert");
		if(mAlertSetting == null) {
			Log.e("Syvalin DBG","Pref Activity didn't find mTimeSet item");
		} else {
			mAlertSetting.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference arg0, Object arg1) {
					// The list entry value must be a numeric string, since parseInt throws on
					// anything else. The same index goes into the service's static field and into
					// storage.
					int alertindex = Integer.parseInt(arg1.toString());
					MxLockService.gAlertSetting = alertindex;
					MxLockManager.setAlertSetting(mCon, alertindex);
					// Returning true lets the ListPreference store the new value.
					return true;
				}
			});
		}
		
		mSytemLock = (CheckBoxPreference) findPreference("mxlock_systemlock");
		if(mSytemLock == null) {
			Log.e("Syvalin DBG","Pref Activity didn't find mSytemLock item");
		} else {
			mSytemLock.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if(preference.getKey().equals(mSytemLock.getKey()) == false) return false;
					// Turning system lock on shows a notice, saves the flag and releases any
					// keyguard lock this app holds, so the system keyguard returns. Turning it off
					// takes the lock again, but only while the service is marked enabled.
					if(mSytemLock.isChecked()) {
						systemLockDialog(true);
						MxLockManager.setSystemLock(mCon, true);
						ManageKeyguard.reenableKeyguard();
					} else {
						systemLockDialog(false);
						MxLockManager.setSystemLock(mCon, false);
						if(enabled) ManageKeyguard.disableKeyguard(mCon);
					}
					return true;
				}
			});
		}
		
		
		
		mAdmin = (CheckBoxPreference) findPreference("mxlock_admin");
		if(mAdmin == null) {
			Log.e("Syvalin DBG","Pref Activity didn't find mAdmin item");
		} else {
			mAdmin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if(preference.getKey().equals(mAdmin.getKey()) == false) return false;
					// Checking shows an explanation first and requests admin only from its OK
					// button. Unchecking goes straight to getAdmin, which removes admin if it is
					// active.
					if(mAdmin.isChecked()) {
						adminDialog();
					} else {
						getAdmin();
					}
					return true;
				}
			});
		}
		
		mTimeSet = (ListPreference) findPreference("mxlock_setting_waiting_time");
		if(mTimeSet == null) {
			Log.e("Syvalin DBG","Pref Activity didn't find mTimeSet item");
		} else {
			mTimeSet.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference arg0, Object arg1) {
					// The list index is mapped to a wait time by getWaitTime before it reaches the
					// service and storage; an index outside 1 to 4 stores -1.
					int waitTime = getWaitTime(Integer.parseInt(arg1.toString()));
					MxLockService.gWaitTime = waitTime;
					MxLockManager.setWaitTime(mCon, waitTime);
					return true;
				}
			});
		}
		
		mHwUnlock = (CheckBoxPreference) findPreference("mxlock_hardware_unlock");
		if(mHwUnlock == null) {
			Log.e("Syvalin DBG","Pref Activity didn't find mHwUnlock item");
		} else {
			mHwUnlock.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if(preference.getKey().equals(mHwUnlock.getKey()) == false) return false;
					boolean mValue = false;
					// The flag follows the new checkbox state and goes to both storage and the
					// service's static field.
					if(mHwUnlock.isChecked()) {
						mValue = true;
					} else {
						mValue = false;
					}
					MxLockManager.setHardwareUnlock(mCon, mValue);
					MxLockService.gHwUnLock = mValue;
					return true;
				}
			});
		}
	}
		
	/**
	 * Maps the wait-time list index to a value: 1 gives 5, 2 gives 10, 3 gives 15 and 4 gives 20,
	 * while any other index gives -1. For example, the entry value "3" yields 15.
	 */
	private int getWaitTime(int input) {
		int retTime = -1;
		switch(input) {
		case 1:
			retTime = 5;
			break;
		case 2:
			retTime = 10;
			break;
		case 3:
			retTime = 15;
			break;
		case 4:
			retTime = 20;
			break;
		default:
			break;
		}
		return retTime;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Both onStart and onResume reload, so returning from another activity, such as the
		// add-admin screen, refreshes the checkboxes.
		getPrefs();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getPrefs();
	}
	
	private void getPrefs() {
		// The enabled flag comes from whether the service is actually active, not from the stored
		// setting; updateEnable then writes it back to storage.
		enabled = MxLockManager.serviceActive(mCon);
		updateEnable();
		
		isSelectHomeClick = false;
	}

	private void updateEnable() {
		mEnable.setChecked(enabled);
		mEnable.setTitle(R.string.enabled);
		MxLockManager.setEnabled(mCon, enabled);	
		// Only the default is set here; a value already stored for this list is still what the
		// list shows.
		mAlertSetting.setDefaultValue(MxLockManager.getAlertSetting(mCon));

		mHwUnlock.setChecked(MxLockManager.getHardwareUnlock(mCon));
		boolean admin = MxLockManager.getAdmin(mCon);
		boolean systemlock = MxLockManager.getSystemLock(mCon);
		
		// Admin state picks both the summary text and the layout of the wait-time item; without
		// admin that item is disabled and uses the dimmed layout.
		int mAdminSummary = admin ? R.string.mxlock_setting_admin_on_summary : R.string.mxlock_setting_admin_off_summary;
		int mAdminLayout = admin ? R.layout.my_checkboxpreference : R.layout.my_dim_preference_category;
		
		mSytemLock.setChecked(systemlock);
		
		
		mAdmin.setChecked(admin);
		mAdmin.setSummary(mAdminSummary);
		mTimeSet.setEnabled(admin);
		mTimeSet.setLayoutResource(mAdminLayout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		serviceHandler = null;
	}

	public void onWindowFocusChanged ( boolean hasFocus ){ 
		active = hasFocus;
	}
	
	public static boolean getPreferenceActiveStatus() {
		return active;
	}

	/**
	 * Toggles admin. If admin is active, it is removed at once and the preference is cleared.
	 * Otherwise the system add-admin screen is started, and the outcome arrives in
	 * onActivityResult with request code 0.
	 */
	private void getAdmin(){
		boolean mDeviceAdmin = mDpm.isAdminActive(mComponentname);
		if (mDeviceAdmin) {
			mDpm.removeActiveAdmin(mComponentname);
			admin_allow = false;
			setAdminPreference(false);
		} else {
			mComponentname = new ComponentName(mCon,MxLockDeviceAdminReceiver.class);
			
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,mComponentname);
			startActivityForResult(intent,ActivityType.eAdmin.value());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == ActivityType.eAdmin.value()) {
			// Only OK and CANCELED change state; any other result code leaves the admin preference
			// as it was.
			if (resultCode == Activity.RESULT_OK) {
				admin_allow = true;
				setAdminPreference(true);
				// With admin granted and the service running, the keyguard lock is released and
				// then, after a 100 ms pause on this thread, taken again.
				if(MxLockManager.serviceActive(mCon)) {
					ManageKeyguard.reenableKeyguard();
					
	    		    try {
	    				Thread.sleep(100);
	    			} catch (InterruptedException e) {
	    				e.printStackTrace();
	    			}
	    		    
	    		    ManageKeyguard.disableKeyguard(mCon);
				}
			}
			if (resultCode == Activity.RESULT_CANCELED) {
				admin_allow = false;
				setAdminPreference(false);
			}
		}
	}

	/**
	 * Keeps three copies of the admin state in step: the checkbox and wait-time item, the stored
	 * setting, and the service's static gAdmin.
	 */
	private void setAdminPreference(boolean mValue) {
		int mAdminSummary = mValue ? R.string.mxlock_setting_admin_on_summary : R.string.mxlock_setting_admin_off_summary;
		int mAdminLayout = mValue ? R.layout.my_checkboxpreference : R.layout.my_dim_preference_category;
		mAdmin.setSummary(mAdminSummary);
		mAdmin.setChecked(mValue);
		mTimeSet.setEnabled(mValue);
		mTimeSet.setLayoutResource(mAdminLayout);

		MxLockManager.setAdmin(mCon, mValue);
		MxLockService.gAdmin = mValue;
	}

	/**
	 * Purely informational: the message depends on the new system-lock state, and OK only
	 * dismisses the dialog. The caller saves the setting whatever the user does here.
	 */
	private void systemLockDialog(boolean mSystemLock) {
		String mTitleString = getString(R.string.mxlock_setting_systemlock_dialog_title);
		String mMessage = null;
		if(mSystemLock) {
			mMessage = getString(R.string.mxlock_setting_systemlock_dialog_check);
		} else {
			mMessage = getString(R.string.mxlock_setting_systemlock_dialog_uncheck);
		}
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.icon)
		.setTitle(mTitleString)
		.setMessage(mMessage)
		.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.show();
	}

	/**
	 * Admin is requested only when OK is pressed, after the dialog closes.
	 */
	private void adminDialog() {
		String mTitleString = getString(R.string.mxlock_setting_admin_dialog_title);
		String mMessage = getString(R.string.mxlock_setting_admin_dialog_check);
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.icon)
		.setTitle(mTitleString)
		.setMessage(mMessage)
		.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				getAdmin();
			}
		})
		.show();
	}

	private void defaulthomeremoveDialog() {
		String mTitleString = getString(R.string.mxlock_security_homekey_removehome);
		String mMessage = getString(R.string.mxlock_security_homekey_removehome_summary);
		
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.icon)
		.setTitle(mTitleString)
		.setMessage(mMessage)
		.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String mDefaulthome = searchDefaulthomeApplication();
				Intent mDefaulthomeintent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				mDefaulthomeintent.setData(Uri.parse("package:" + mDefaulthome));
				startActivityForResult(mDefaulthomeintent , ActivityType.eRemoveHome.value());
				dialog.dismiss();
			}
		})
		.setCancelable(false)
		.show();
	}
	
	private void defaulthomeselectDialog() {
		String mTitleString = getString(R.string.mxlock_security_homekey_selecthome);
		String mMessage = getString(R.string.mxlock_security_homekey_selecthome_summary);
		
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.icon)
		.setTitle(mTitleString)
		.setMessage(mMessage)
		.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isSelectHomeClick = true;
				startActivityForResult(new Intent()
				.setAction(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_HOME), ActivityType.eSelectHome.value());
				dialog.dismiss();
			}
		})
		.setCancelable(false)
		.show();
	}

	
	
	private String searchDefaulthomeApplication() {
		String retString = null;
		ComponentName cn = null;
		PackageManager pm = this.getPackageManager();
		List<ComponentName> prefActList = new ArrayList<ComponentName>();
		List<IntentFilter> intentList = new ArrayList<IntentFilter>();
		IntentFilter ifl = null;
		pm.getPreferredActivities(intentList, prefActList, null);
		for(int i = 0; i < prefActList.size(); i++) {
			cn = prefActList.get(i);
			ifl = intentList.get(i);
			for(int j = 0; j < ifl.countActions(); j++) {
				if(ifl.getAction(j).equals(Intent.ACTION_MAIN)) {
					if(ifl.hasCategory(Intent.CATEGORY_HOME) && ifl.hasCategory(Intent.CATEGORY_DEFAULT)) {
						return cn.getPackageName();
					}

				}
			}
		}
		return retString;
	}
}
