/*
 * Shows the installed lock-screen themes in a paged view, opens a detail view for one, and applies
 * it after a series of checks. A tap in the pager posts DETAIL_VIEW_SELECT to mHandler along with
 * the theme array. Applying posts DETAIL_THEME_APPLY, which shows wait dialog 1 and starts the
 * theme package's MxTheme activity for a result. onActivityResult then posts to the second
 * handler, whose APPLY_THEME step runs ApplyTheme: a checksum of the theme's classes.dex against
 * its lock.smax asset, then a version check, before the choice is saved. DETAIL_THEME_APPLY must
 * set mThemePackgename and mMessageValue before any later step reads them.
 */
package com.syvalin.mxlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import com.syvalin.mxlock.webview.MxWebView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ThemeListActivity extends Activity {
	public static final int RESULT_THEME = 1;
	private Context mContext;
	private BaseViewPager mPage = null;
	private PageAdapter mPageAdapter = null;
	/**
	 * True while the single-theme detail view is on screen, or after a failed version check, so
	 * that Back returns to the pager instead of leaving the activity.
	 */
	private Boolean mSelectFlag = false;
	/**
	 * Index into mThemeinfo of the theme being applied, taken from arg1 of the DETAIL_THEME_APPLY
	 * message.
	 */
	public int mMessageValue = 0;
	private PageAdapter.ThemeInfo[] mThemeinfo;
	/**
	 * Raw classes.dex of the theme package and its length, filled by getClassesdev and summed by
	 * checksum.
	 */
	public byte[] mBytes;
	/**
	 * The lock.smax asset of the theme and its size; checksum reads the last four bytes and lowers
	 * mSmaxFilesize by 4 as it does.
	 */
	public byte[] mSmaxBytes;
	public String mThemePackgename;
	public int mSmaxFilesize;
	public int mBuflen;
	private String versionName;

	public static final int DETAIL_VIEW_SELECT = 0;
	public static final int DETAIL_THEME_APPLY = 1;
	public static final int DETAIL_THEME_CANCEL = 2;

	public static final int APPLY_LICENCE_FAIL = 0;
	public static final int APPLY_THEME = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		mContext = getApplicationContext();

		mPage = new BaseViewPager(mContext);
		mPage.setPageControl(new PageControl(mContext));
		mPageAdapter = new PageAdapter(mContext, mHandler);
		mPage.setAdapter(mPageAdapter);

		setContentView(mPage);
		
		//first key setting.
		boolean firststart = MxLockManager.getFirstStart(mContext);
		// This block runs only once, because setFirstStart(false) at its end clears the flag.
		if(firststart==true)
		{
			String version = Build.VERSION.RELEASE;	
			// major version is everything before the first dot
			int dot = version.indexOf('.');
			// Keeps the major number, so "4.0.3" gives "4"; a release string with no dot is used
			// whole.
			String firstChar = dot >= 0 ? version.substring(0, dot) : version;

			if(Integer.parseInt((firstChar))>=4)
			{
				MxLockManager.setSystemLock(mContext, true);
				ManageKeyguard.reenableKeyguard();
			}

			//default sound check on
			MxLockManager.setKeyBooleanValue(mContext, mContext.getString(R.string.key_mx_check_sound)+this.getPackageName(), Boolean.valueOf(this.getString(R.string.val_mx_check_sound)));

			//Lock time setting
			MxLockManager.setWaitTime(mContext, 10);

			MxLockManager.startService(mContext, true);

			// 시작 1번 되었다면 더 이상 수행 되지 않게 함!!
			MxLockManager.setFirstStart(mContext, false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal;

		// Back only closes the detail view while mSelectFlag is set; any other key, or Back from
		// the pager, goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mSelectFlag == true) {
			setContentView(mPage);
			mSelectFlag = false;
			retVal = true;
		} else {
			retVal = super.onKeyDown(keyCode, event);
		}

		return retVal;
	}

	/**
	 * Returns true when this app's version is at least the required one. Only major.minor is
	 * compared, and a message dialog offering an update page is shown when it is older.
	 */
	public boolean checkVer(String verMXLock, String verReq) {
		int idx1 = verMXLock.indexOf('.');
		int idx2;
		double[] dArray;
		boolean retval = false;

		if (idx1 >= 0) {
			idx1 = verMXLock.indexOf('.', idx1 + 1);
			if (idx1 >= 0)
				verMXLock = verMXLock.substring(0, idx1);
		}

		idx2 = verReq.indexOf('.');

		if (idx2 >= 0) {
			idx2 = verReq.indexOf('.', idx2 + 1);
			if (idx2 >= 0)
				verReq = verReq.substring(0, idx2);
		}

		// Major and minor are compared as whole numbers, so "1.10" is newer than "1.9".
		String[] mx = (verMXLock + ".0").split("\\."), req = (verReq + ".0").split("\\.");
		// Appending ".0" guarantees a second field, so "2" becomes "2.0". Example: "1.10.3"
		// against "1.9" is cut to "1.10" and "1.9", giving {0, 1}, so the check passes.
		dArray = new double[] { Integer.parseInt(mx[0]) - Integer.parseInt(req[0]), Integer.parseInt(mx[1]) - Integer.parseInt(req[1]) };

		if (dArray[0] < 0 || (dArray[0] == 0 && dArray[1] < 0)) {
			new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.app_name)
					.setMessage(R.string.mxlock_dialog_update)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent viewIntent = new Intent(mContext, MxWebView.class);
							viewIntent.putExtra("URL", "http://updates.example/mx/app/Info.do?cmd=getUrl");
							viewIntent.putExtra("MID", "mid=MXLSM0002");
							viewIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);							
							mContext.startActivity(viewIntent);
							dialog.dismiss();
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).show();
		} else {
			retval = true;
		}

		return retval;
	}
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DETAIL_VIEW_SELECT:
				mThemeinfo = (PageAdapter.ThemeInfo[]) msg.obj;
				// arg1 and arg2 are both 1-based, with four entries for each step of arg1; arg1 2
				// and arg2 3 give index 6.
				int idx = (msg.arg1 - 1) * 4 + msg.arg2 - 1;
				Drawable image = mThemeinfo[idx].themeimage;
				String name = mThemeinfo[idx].themename;
				BaseViewImage bv = new BaseViewImage(mContext, image, name, idx, mHandler);
				setContentView(bv);
				mSelectFlag = true;
				break;

			case DETAIL_THEME_APPLY:
				// The wait dialog stays open until ApplyTheme or APPLY_LICENCE_FAIL dismisses and
				// removes it.
				showDialog(1);
				mMessageValue = msg.arg1;
				mSelectFlag = false;	
				mThemePackgename = mThemeinfo[mMessageValue].packgename;
				ApplyThemeProgress();
				break;

			case DETAIL_THEME_CANCEL:
				if (mPage != null) {
					setContentView(mPage);
				}
				mSelectFlag = false;
				break;

			default:
				break;
			}	
		}
	};

	/**
	 * Reads the classes.dex entry out of the theme package's installed APK file into mBytes. If no
	 * entry has that name, mBytes and mBuflen keep their previous values.
	 */
	public void getClassesdev() {
		String Apkname = null;	
		try {
			Apkname = mContext.getPackageManager().getApplicationInfo(mThemePackgename,0).sourceDir;
		} catch (PackageManager.NameNotFoundException e) {	
			e.printStackTrace();
		}

		InputStream is = null;
		try {
			is = new FileInputStream(Apkname);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		ZipInputStream zis = new ZipInputStream( new BufferedInputStream(is));
		ZipEntry ze;

		try {
			// Stops at the first matching entry; reading the ZipInputStream returns only that
			// entry's data until the next getNextEntry call.
			while ((ze = zis.getNextEntry()) != null) {
				if (ze.getName().equals("classes.dex")) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int count;
					while ((count = zis.read(buffer)) != -1) {
						baos.write(buffer, 0, count);
					}
					mBytes = baos.toByteArray();	
					mBuflen = mBytes.length;
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				zis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	public void getSmaxFileByte() {
		Resources res = null;

		try {
			res = mContext.getPackageManager().getResourcesForApplication(mThemePackgename);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		AssetManager am = res.getAssets();
		try {
			// The asset comes from the theme package's own resources, not this app's.
			InputStream is = am.open("MXLock/WVGA/theme/lock.smax", AssetManager.ACCESS_BUFFER);
			int filesize = is.available();
			mSmaxFilesize = filesize;
			byte[] bytes = new byte[filesize];
			is.read(bytes);

			is.close();
			mSmaxBytes = bytes;

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists fixed package name and versionCode pairs for which checksum skips the comparison. If
	 * the package is not found, version stays 0, and none of the listed versions is 0.
	 */
	public Boolean exceptChecksum() {
		int version = 0; 

		try {
			version = mContext.getPackageManager().getPackageInfo(mThemePackgename, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (mThemePackgename.equals("com.syvalin.mxlock.theme.honeybee") && version == 2 ) {
			return true;
		} else if (mThemePackgename.equals("com.syvalin.mxlock.theme.screenbreak") && version == 101) {
			return true;
		} else if (mThemePackgename.equals("com.syvalin.mxlock.theme.sakura") && version ==100) {
			return true;
		} else if (mThemePackgename.equals("com.syvalin.mxlock") && version == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Decides whether a theme is applied even when the MxTheme activity did not return RESULT_OK.
	 * Listed packages always pass, and one passes only up to versionCode 5.
	 */
	public Boolean exceptPayment() {
		int version = 0; 

		try {
			version = mContext.getPackageManager().getPackageInfo(mThemePackgename, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (mThemePackgename.equals("com.syvalin.mxlock.theme.honeybee")) {
			return true;
		} else if (mThemePackgename.equals("com.syvalin.mxlock.theme.screenbreak")) { // 전 버전 무료
			return true;
		} else if (mThemePackgename.equals("com.syvalin.mxlock.theme.sakura")) { // 전 버전 무료
			return true;
		} else if (mThemePackgename.equals("com.syvalin.mxlock.theme.bird")) {
			return true;
		} else if (mThemePackgename.equals("com.syvalin.mxlock")) {	// 기본 테마 무료		
			return true;
		} else if (mThemePackgename.equals("com.syvalin.mxlock.theme.bugslife")) { 
			if ( version <= 5) {
				return true;
			} else {
				return false;
			}
		}  else {
			return false;
		}

	}

	/**
	 * Loads both byte arrays first, on every call, so that mSmaxFilesize is reset before it is
	 * lowered by 4 below.
	 */
	public Boolean checksum() {
		getClassesdev();
		getSmaxFileByte();

		if (exceptChecksum() !=true) {
			int datasum = 0;
			int temp=0;

			// Unsigned sum of every dex byte; masking with 0xff keeps negative Java bytes from
			// lowering the total.
			for (int i=0;i<mBuflen;i++) { 
				temp = mBytes[i]&0xff;
				datasum += temp;
			}
			mSmaxFilesize -= 4;

			int checksum = 0x00000000;
			// The last four bytes are packed in a mixed order: the first goes to bits 16-23, the
			// second to 24-31, the third to 8-15 and the fourth to 0-7. Example: a dex of {0x01,
			// 0xFF} sums to 256, and -256 is 0xFFFFFF00, matched by trailing bytes FF FF FF 00.
			checksum += (mSmaxBytes[mSmaxFilesize] << 16) & 0x00FF0000;
			checksum += (mSmaxBytes[mSmaxFilesize + 1] << 24) & 0xFF000000;		
			checksum += (mSmaxBytes[mSmaxFilesize + 2] << 8) & 0x0000FF00;		
			checksum += mSmaxBytes[mSmaxFilesize + 3] & 0x000000FF;

			if (checksum == -(datasum)) {    
				return true;
			} else {	
				return false;
			}
		}
		return true;
	}

	private void ApplyThemeProgress() {
		Intent it = new Intent();
		it.setAction("Licence_check");
		// The theme package must expose an activity named after its package plus ".MxTheme"; its
		// result arrives in onActivityResult under RESULT_THEME.
		it.setComponent(new ComponentName(mThemePackgename, mThemePackgename+".MxTheme"));
		startActivityForResult(it, RESULT_THEME);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Both outcomes go through the second handler's message queue, so ApplyTheme runs on a
		// later turn of the main loop rather than inside this callback.
		if (requestCode == RESULT_THEME && resultCode == RESULT_OK) {
			handler.sendEmptyMessage(APPLY_THEME);
		} else if (requestCode == RESULT_THEME) {
			if ( exceptPayment() ) {
				handler.sendEmptyMessage(APPLY_THEME);
			} else {
				handler.sendEmptyMessage(APPLY_LICENCE_FAIL);
			}
		} 

	}

	/**
	 * On a checksum failure, shows a toast, closes the wait dialog and returns to the pager.
	 * Otherwise it compares this app's versionName with the theme's "requestVersion" metadata
	 * before saving the theme.
	 */
	public void ApplyTheme() {
		if (!checksum()) {
			Toast.makeText(mContext, R.string.mxlock_invalid_theme, Toast.LENGTH_LONG).show();
			this.dismissDialog(1);
			this.removeDialog(1);
			setContentView(mPage);
			return;
		} 

		try {
			versionName = mContext.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		String verReq = null;
		ApplicationInfo ai = null;
		try {
			ai = this.getPackageManager().getApplicationInfo(mThemeinfo[mMessageValue].packgename, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Bundle bd = ai.metaData;
		if (bd == null) {
			verReq = null;	
		} else {
			verReq = bd.getString("requestVersion");
		}		
		
		if (verReq == null) {		
			// Without the metadata, the theme requires this app's own version, so checkVer finds a
			// zero difference and passes.
			verReq = versionName;
		} 

		if (checkVer(versionName, verReq)) {		
			MxLockManager.setSelectTheme(mContext, mThemeinfo[mMessageValue].themename);
			// Saves the selected theme, marks it in the pager, and asks a running MxLockService to
			// rebuild its content. Service work is skipped when GetService returns null.
			MxLockManager.setSelectPackage(mContext, mThemeinfo[mMessageValue].packgename);	

			if (mPage != null) {
				setContentView(mPage);
				if (mPageAdapter != null) {
					mPageAdapter.ThemeApplyDisplay(mMessageValue, true);
					MxLockManager.setSelectPackage(mContext,mThemeinfo[mMessageValue].packgename);
					if(MxLockService.GetService() !=null)
					{
						MxLockService.GetService().MakeSmaxContent(mContext);
					}
				}
				Toast.makeText(mContext, getString(R.string.theme_apply_string), Toast.LENGTH_SHORT).show();
			}

			MxLockMainTabActivity.getTabActivity().resetTab();

		} else {    	
			// The update dialog from checkVer is showing, and the detail view stays up; the flag
			// makes Back return to the pager.
			mSelectFlag = true;
		}

		
		// Removing as well as dismissing makes onCreateDialog build dialog 1 again on the next
		// showDialog.
		this.dismissDialog(1);
		this.removeDialog(1);	

	}

	/**
	 * Separate from mHandler; it carries only the licence result codes APPLY_LICENCE_FAIL and
	 * APPLY_THEME.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case APPLY_LICENCE_FAIL:
				dismissDialog(1);
				removeDialog(1);
				setContentView(mPage);
				break;
			case APPLY_THEME:
				ApplyTheme();
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Dialog 1 is the wait message shown while a theme is checked and applied; it has no
		// buttons and is closed only from code.
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.mxlock_dialog_wait));
			return builder.create();
		default:
			return super.onCreateDialog(id);
		}
	}
}
