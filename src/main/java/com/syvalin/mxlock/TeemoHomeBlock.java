/*
 * Activity that walks the user through making this app the default home and then choosing a second
 * launcher. The apply button calls callChangeHomePopup to raise the home chooser. Each onResume
 * runs setAction, which checks whether this package is now the default home. If it is, setAction
 * either opens a TeemoListDialog of other launchers or, once one is stored in MxLockManager, shows
 * a completion toast and finishes. The static IsActive flag is set while the screen is shown and
 * cleared on the stop, back, cancel and finish paths.
 */
package com.syvalin.mxlock;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class TeemoHomeBlock extends Activity {

	private final String LOG_TAG = this.getClass().getSimpleName() ;

	/**
	 * Shared by all instances; set in onCreate and onResume, and cleared on stop, back and each
	 * finish path in this class.
	 */
	public static boolean IsActive = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.teemo_homeblock);
		IsActive = true;

		Button btn_ok = (Button)findViewById(R.id.apply_btn);
		btn_ok.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callChangeHomePopup();
			}
		});

		Button btn_cancel = (Button)findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IsActive = false;
				finish();
			}
		});
    }

	private void callChangeHomePopup() {

		// FakeHome is enabled only while the HOME intent below is sent, then returned to its
		// manifest default state.
		String pn = DefaultLockActivity.class.getPackage().getName();
		String hn = FakeHome.class.getName();
		ComponentName mhCN = new ComponentName(pn, hn);
		PackageManager pm = getPackageManager();
		// DONT_KILL_APP keeps this process running across the component state change.
		pm.setComponentEnabledSetting(mhCN,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);

		startActivity(new Intent().setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));

		pm.setComponentEnabledSetting(
				mhCN,
				PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
				PackageManager.DONT_KILL_APP);
	}

	@Override
	protected void onResume() {
		IsActive = true;
		super.onResume();
		setAction();
	}

	@Override
	protected void onStop() {
		IsActive = false;
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		IsActive = false;
		super.onBackPressed();
	}

	// When this app is the default home, ask for a second launcher if none is stored yet
    private void setAction() {
    	String home = MxLockSetting.searchDefaulthomeApplication(getApplicationContext());
		String secondHome = MxLockManager.getSecondLauncherPackagename(getApplicationContext());

		// Expects searchDefaulthomeApplication to return non-null; while another home is still the
		// default, nothing happens and the screen waits for the apply button.
		if (home.equals(getPackageName())) {
			if (secondHome == null) {
				secondLauncherSelect();
			} else {
				Toast.makeText(getApplicationContext(), R.string.teemo_homeblock_complete, Toast.LENGTH_LONG).show();
				IsActive = false;
				finish();
			}
    	}
    }

	private void secondLauncherSelect() {
		ArrayList<TeemoDialogListItem> res = new ArrayList<TeemoDialogListItem>();
		PackageManager pm = getPackageManager();

		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		// Lists every activity that handles HOME; this package is skipped so it cannot pick itself
		// as the second launcher.
		List<ResolveInfo> homeApps = pm.queryIntentActivities(homeIntent, PackageManager.GET_ACTIVITIES);

		for (ResolveInfo resolveInfo : homeApps) {
			if (resolveInfo.activityInfo.applicationInfo.packageName.equals(getPackageName())) {
				continue;
			}

			TeemoDialogListItem item = new TeemoDialogListItem();
			item.icon = resolveInfo.activityInfo.loadIcon(pm);
			item.title = resolveInfo.activityInfo.loadLabel(pm).toString();
			// data[0] holds the package and data[1] the activity class, both read back in
			// onClickItem.
			item.data[0] = resolveInfo.activityInfo.applicationInfo.packageName;
			item.data[1] = resolveInfo.activityInfo.name;
			res.add(item);
		}

		TeemoListDialog dialog = new TeemoListDialog(this, R.layout.teemo_dialog_list_row, res, 0);
		dialog.setTitle(R.string.teemo_homeblock_select_launcher);
		dialog.setOnTeemoDialogCallback(new TeemoListDialog.OnTeemoDialogCallback() {
			@Override
			public void onClickItem(int position, TeemoDialogListItem selectListItem) {
				MxLockManager.setSecondLauncherPackagename(getApplicationContext(), selectListItem.data[0]);
				MxLockManager.setSecondLauncherClassname(getApplicationContext(), selectListItem.data[1]);
				MxLockManager.setIsSecondLauncher(getApplicationContext(), true);
				// Re-running onResume calls setAction again; with the launcher now stored, it
				// takes the completion branch and finishes.
				onResume();
			}

			@Override
			public void onCancel() {
				IsActive = false;
				finish();
			}
		});
		dialog.show();
	}
}
