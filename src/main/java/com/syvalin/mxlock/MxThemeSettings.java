/*
 * Settings screen for the lock theme that edits a working copy of the theme preferences and copies
 * each change back. On create, defaults are seeded, the theme store is copied into the activity's
 * own preferences, and click handlers are attached. The three list-style entries open a custom
 * list dialog whose pick is written to the working preferences, and the change listener then
 * copies that key on to the theme store. A sponsored entry is shown or hidden from updates the tab
 * activity sends while this screen is resumed, and a billing helper answers ownership and purchase
 * queries.
 */
package com.syvalin.mxlock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;

import com.syvalin.mxlock.TeemoListDialog.OnTeemoDialogCallback;
import com.ralbetro.copier_lib.core.DataManager;
import com.ralbetro.tialock.InAppBillingHelper;
import com.ralbetro.tialock.InAppBillingHelper.InAppBillingListener;
import com.ralbetro.tialock.TiaLockMainEventListener;
import com.ralbetro.tialock.util.AppliftHelperData;
import com.ralbetro.tialock.util.DisplayHelper;

import java.util.ArrayList;

public class MxThemeSettings extends PreferenceActivity implements OnSharedPreferenceChangeListener {

    private final String LOG_TAG = getClass().getName();
    
    /**
     * Keys of the preferences handled in code; the first three open the list dialog, and the last
     * opens a separate list screen.
     */
    private final String PREF_EFFECT = "mx_list_effecttype";
    private final String PREF_TOUCH = "mx_list_toucheffecttype";
    private final String PREF_SLIDE = "mx_list_background_slide";
    private final String PREF_PORORO = "list_pororo";
    
    private TeemoDialog mTeemoDialog;
    /**
     * Latest data from the tab activity; it is null until an update arrives or when none is
     * available, and while it is null a click on the sponsored entry does nothing.
     */
    AppliftHelperData mAppliftHelperData;
    
    private Preference mAppliftPreference;
    private Preference mSoundPreference;
    
    /**
     * Keeps the sponsored entry in step with updates. Its enabled flag doubles as the record of
     * whether it is on the screen, so it is added or removed only when that flag flips, while the
     * title is refreshed on every non-null update.
     */
    TiaLockMainEventListener mTiaLockMainEventListener = new TiaLockMainEventListener() {
    	@Override
    	public void onAppLiftUpdate(AppliftHelperData aAppliftHelperData) {
    		mAppliftHelperData = aAppliftHelperData;
    		if(aAppliftHelperData == null) {
    			if(mAppliftPreference.isEnabled() == true) {
    				mAppliftPreference.setEnabled(false);
    				MxThemeSettings.this.setAppliftVisiable();
    			}
    		} else {
    			if(mAppliftPreference.isEnabled() == false) {
    				mAppliftPreference.setEnabled(true);
    				MxThemeSettings.this.setAppliftVisiable();
    			}
    			mAppliftPreference.setTitle(aAppliftHelperData.name);
    		}
    	}
	};

	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Defaults are seeded before the copy so the working preferences receive a value for every
        // key. The change listener is registered before the screen is built so edits from then on
        // flow back to the theme store.
        MxThemeSettings.preferenceInit(this);
        DataManager.copyPreference(DataManager.getThemeSharedPreferences(this), getPreferenceManager().getSharedPreferences());
        DisplayHelper.setListViewForm(getApplicationContext(), getListView());
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        setPreferenceList();
    }
    
    private void setPreferenceList() {
        addPreferencesFromResource(R.xml.theme_preference);
        
        int strid;
        Resources res = getResources();
        
        {
        	// getIdentifier returns 0 when no such string resource exists, and in that case no
        	// background handler is attached.
        	strid = res.getIdentifier("key_mx_list_background", "string", getPackageName());
        	if(strid != 0) {
        		Preference pref = findPreference(getString(strid));
        		if(pref != null) {
        			pref.setOnPreferenceClickListener(backgroundListener);
        		}
        	}
        }
        
        mSoundPreference = findPreference("mx_check_sound");
        // Must run after mSoundPreference is looked up; it takes the sound option off the screen
        // unless the current touch effect calls for it.
        soundEnable();
        
        OnPreferenceClickListener callDialog = new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showListDialog(preference.getKey());
				return true;
			}};
	    Preference effect = findPreference(PREF_EFFECT);
	    if (effect != null) {
	    	effect.setOnPreferenceClickListener(callDialog);
		}
	    Preference touch = findPreference(PREF_TOUCH);
	    if (touch != null) {
	    	touch.setOnPreferenceClickListener(callDialog);		
		}
	    Preference slide = findPreference(PREF_SLIDE);
	    if (slide != null) {
	    	slide.setOnPreferenceClickListener(callDialog);		
		}
	    Preference pororo = findPreference(PREF_PORORO);
	    if (pororo != null) {
	    	pororo.setOnPreferenceClickListener(pororoListener);		
		}
	    
	    // The sponsored entry starts disabled with placeholder text and is taken off the screen
	    // until the tab activity reports data.
	    mAppliftPreference = findPreference("preference_applift");
	    if (mAppliftPreference != null) {
	    	OnPreferenceClickListener appliftClick = new OnPreferenceClickListener(){
	    		@Override
	    		public boolean onPreferenceClick(Preference preference) {
	    			if(mAppliftHelperData != null) {
	    				MxLockMainTabActivity.getTabActivity().onClickAppliftItem(mAppliftHelperData.click_url);
	    			}
	    			return true;
	    		}
	    	};
	    	
	    	mAppliftPreference.setOnPreferenceClickListener(appliftClick);
	    	mAppliftPreference.setTitle("Expedia Hotels & Flights");
			mAppliftPreference.setSummary("Sponsored Free App");
			mAppliftPreference.setEnabled(false);
			setAppliftVisiable();
	    }
		
    }
    
    @Override
    protected void onResume() {
    	// The listener is added here and removed in onPause, so updates arrive only while this
    	// screen is in front.
    	MxLockMainTabActivity.getTabActivity().addEventListener(mTiaLockMainEventListener);
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	MxLockMainTabActivity.getTabActivity().removeEventListener(mTiaLockMainEventListener);
    	super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate and releases the billing helper if one exists.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        destroyInAppBilling();
        super.onDestroy();
    }
    
    protected void showListDialog(final String key) {
		String title;
		String[] list;
		String[] valuse;
		int index = 0;

		title = null;
		list = null;
		valuse = null;
    	
    	// Each known key picks its labels, stored values, default and title; any other key leaves
    	// list null, so no dialog is shown.
    	if(key.equals(PREF_EFFECT)) {
            list = getResources().getStringArray(R.array.mx_list_effecttype_entries);
            valuse = getResources().getStringArray(R.array.mx_list_effecttype_entryValues);
            // The stored value, or the given default, is looked up among the entry values. A value
            // missing from the array yields index 0, so the first entry is preselected.
            index = findIndex(DataManager.getPreferenceValue(getPreferenceManager().getSharedPreferences(), key, "theme/partlycloudy.smax"), valuse);
    	    title = getString(R.string.mx_list_effecttype);
    	} else if(key.equals(PREF_TOUCH)) {
            list = getResources().getStringArray(R.array.mx_list_toucheffecttype_entries);
            valuse = getResources().getStringArray(R.array.mx_list_toucheffecttype_entryValues);
            index = findIndex(DataManager.getPreferenceValue(getPreferenceManager().getSharedPreferences(), key, "null"), valuse);
    	    title = getString(R.string.mx_list_toucheffecttype);
    	} else if(key.equals(PREF_SLIDE)) {
            list = getResources().getStringArray(R.array.mx_list_background_slide_entries);
            valuse = getResources().getStringArray(R.array.mx_list_background_slide_entryValues);
            index = findIndex(DataManager.getPreferenceValue(getPreferenceManager().getSharedPreferences(), key, "0"), valuse);
    	    title = getString(R.string.mx_list_background_slide);
    	}
        
        ArrayList<TeemoDialogListItem> res = new ArrayList<TeemoDialogListItem>();
        if(list != null) {
            for( int i = 0 ;i < list.length; i++) {
            	TeemoDialogListItem item = new TeemoDialogListItem();
                item.title = list[i];
                // Labels and values are paired by position, so both arrays need the same length;
                // the value travels in data[0] to the callback.
                item.data[0] = valuse[i];
                res.add(item);
            }

            TeemoListDialog dialog = new TeemoListDialog(this, R.layout.teemo_dialog_list_row, res, index);
            if (title != null) {
    			dialog.setTitle(title);
    		}
            
            dialog.setOnTeemoDialogCallback(new OnTeemoDialogCallback() {
    			@Override
    			public void onClickItem(int position, TeemoDialogListItem selectListItem) {
    				// The pick goes into the activity's preferences, the store whose change
    				// listener copies each key on to the theme store.
    				DataManager.setPreferenceValue(getPreferenceManager().getSharedPreferences(), key, selectListItem.data[0]);
    			}
    			@Override
    			public void onCancel() {
    			}
    		});
            
            dialog.show();
        }
    
    }
    
    /**
     * Linear search using equals. It returns 0 both for a match at the first position and for no
     * match, and a null type matches nothing, so it also gives 0.
     */
    protected int findIndex(String type, String[] list) {
    	int i = 0;
    	for(i=0;i<list.length;i++) {
    		if(list[i].equals(type)) {
    			return i;
    		}
    	}
    	return 0;
    }
    
    OnPreferenceClickListener backgroundListener = new OnPreferenceClickListener(){
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Marks the background as being updated before the image picker opens. The picker is
			// started from the tab activity with NO_HISTORY, so it leaves no back-stack entry once
			// left.
			DataManager.setPreferenceValue(getPreferenceManager().getSharedPreferences(), "mx_list_background_update", "1");
			Intent intent = new Intent(getApplicationContext(), ImageBucketList.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_HISTORY);
		    MxLockMainTabActivity.getTabActivity().startActivity(intent);
		    MxLockMainTabActivity.getTabActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			return true;
		}
	};
    
    private void setAppliftVisiable() {
    	if(mAppliftPreference.isEnabled() == true) {
    		getPreferenceScreen().addPreference(mAppliftPreference);
    	} else {
    		getPreferenceScreen().removePreference(mAppliftPreference);
    	}
    }

	private void soundEnable() {
    	if(mSoundPreference != null) {
    		String value = DataManager.getPreferenceValue(
    				getPreferenceManager().getSharedPreferences(), 
    				PREF_TOUCH, 
    				"null");
    		// Only the screen-break touch effect shows the sound option. The enabled flag tracks
    		// whether the option is on the screen, so it is added or removed once per change
    		// rather than on every call.
    		if(value.equals("theme/toucheffect/screenbreak.smax")) {
    			if(mSoundPreference.isEnabled() == false) {
    				mSoundPreference.setEnabled(true);
    				getPreferenceScreen().addPreference(mSoundPreference);
    			}
    		} else {
    			if(mSoundPreference.isEnabled() == true) {
    				mSoundPreference.setEnabled(false);
    				getPreferenceScreen().removePreference(mSoundPreference);
    			}
    		}
    	}
    }
    
    private void callPororoMenu() {
		// Opened through the tab activity, like the background picker, with the same flags and
		// slide animation.
		Intent intent = new Intent(getApplicationContext(), PororoPreferenceList.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_HISTORY);
	    MxLockMainTabActivity.getTabActivity().startActivity(intent);
        MxLockMainTabActivity.getTabActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the changed key is copied back. The sound option is then re-evaluated because it
		// depends on the touch effect.
		DataManager.copyPreference(getPreferenceManager().getSharedPreferences(), DataManager.getThemeSharedPreferences(this), key);
		soundEnable();
	}
	
	private final String PORORO_APP = "kr.co.iconix.pororotv";

	private OnPreferenceClickListener pororoListener = new OnPreferenceClickListener(){
	@Override
	public boolean onPreferenceClick(Preference preference) {
		callPororoMenu();
		return true;
	}};
	
	public static void preferenceInit(Context context) {
		// The count passed is the distance between two string resource ids, so it relies on the
		// theme keys having consecutive ids from key_mx_list_background up to key_theme_end; ids
		// 10 apart give a count of 10. Being static, this can be called without the activity.
		DataManager.setDefaultValue(context, R.string.key_theme_end-R.string.key_mx_list_background, R.string.key_mx_list_background, R.string.val_mx_list_background, R.string.type_mx_list_background);
	}
	
	private void initInAppBilling() {
		mInAppBillingHelper = new InAppBillingHelper(this, new InAppBillingListener() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go to the billing helper first, when one exists, and then to the framework.
		if (mInAppBillingHelper != null) {
			mInAppBillingHelper.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	private InAppBillingHelper mInAppBillingHelper;
	private void destroyInAppBilling() {
		if (mInAppBillingHelper != null) {
			mInAppBillingHelper.destroy();
		}
	}
	
	public boolean getCheckOwned(String itemId) {
		// With no billing helper, ownership is reported as false.
		if(mInAppBillingHelper == null) {
			return false;
		}
		return mInAppBillingHelper.getCheckOwned(itemId);
	}
	
	public boolean purchaseItem(String itemId) {
		// A purchase starts only when a helper exists and the item is not already owned; in every
		// other case false is returned.
		if(mInAppBillingHelper != null) {
			if(!mInAppBillingHelper.getCheckOwned(itemId)) {
				return mInAppBillingHelper.purchaseItem(itemId);
			}
		}
		return false;
	}

}
