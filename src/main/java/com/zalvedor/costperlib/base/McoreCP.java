/*
 * Entry point an app uses to set up and show cost-per ads. createModule must run first: it records
 * the media number and ratio list, saves the media number as a preference, may start a MID check,
 * and starts a background ad-list download when the local database is empty or needs updating. The
 * start methods each build a fresh McoreCPC from the current view, ratio list, service flags and
 * media number and hand it one picture key. The matching stop methods act only on the instance
 * from the latest start of that mode.
 */
package com.zalvedor.costperlib.base;

import android.content.Context;
import android.os.StrictMode;
import android.view.View;

import com.zalvedor.costperlib.asynctask.DownloadParseAsyncTask;
import com.zalvedor.costperlib.asynctask.GetMidCheckAsyncTask;
import com.zalvedor.costperlib.cpc.McoreCPC;
import com.zalvedor.costperlib.db.ADListDBHelper;
import com.zalvedor.costperlib.utils.Command;
import com.zalvedor.costperlib.utils.DevicePreferences;
import com.zalvedor.costperlib.utils.Logger;
import com.zalvedor.costperlib.utils.SystemInfo;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * @description : CPI/CPE/CPC Class<br/>
 *              <br/>
 *              you must be use "var mCPI = new McoreCP(this);" on activity
 */
public class McoreCP {

    /**
     * Each ratio constant holds the name of one picture field, pic1 to pic5, and is passed to
     * McoreCPC to choose which picture the banner uses.
     */
    public static final String RATIO_3_3 = "pic1";
    public static final String RATIO_1_6 = "pic2";
    public static final String RATIO_3_4 = "pic3";
    public static final String RATIO_4_3 = "pic4";
    public static final String RATIO_12_6 = "pic5";

    private Context mContext;

    /**
     * Read only when a CPC instance is built, so changing a flag later does not affect an instance
     * that is already running.
     */
    public boolean mCPIServiceEnabled = true, mCPEServiceEnabled = true;

    /**
     * One reference per display mode; a new start replaces the reference, so stop calls reach only
     * the newest instance.
     */
    private McoreCPC cpcRandom = null, cpcRolling = null, cpc = null;
    private int mMediaNumber;

    /**
     * @param context
     */
    public McoreCP(Context context) {
        mContext = context;
    }

    /**
     * Set by setView or the view overload of createModule; the random and rolling stop methods do
     * nothing while it is null.
     */
    private View mView;

    /**
     * 배너광고를 붙여줄 컨테이너를 지정해줍니다.<br>
     * View 객체 모듈 생성.
     */
    public boolean createModule(View view, String package_name, int media_number, String[] ratio) {
        mView = view;
        return createModule(package_name, media_number, ratio);
    }

    private String[] mRatio = null;

    /**
     * 모듈 생성.
     */
    public boolean createModule(String package_name, int media_number, String[] ratio) {
        mRatio = ratio;
        mMediaNumber = media_number;
        ADListDBHelper adlist = new ADListDBHelper(mContext, media_number);

        int columnsCount = 0;
        boolean mDataUpdateFlag = false;

        // Stores the media number under a key built from it, for example 7 is saved as "media7"
        // with value "7". requestADList later reads this back as the app id.
        DevicePreferences.save(mContext, "media" + mMediaNumber, String.valueOf(mMediaNumber));

        // MID 인증검사
        if (adlist.isFirst(mContext))
            new GetMidCheckAsyncTask(mContext, SystemInfo.getUUID(mContext)).execute();

        adlist.open();
        columnsCount = adlist.getColumnsCount();

        // Replaces the calling thread's StrictMode policy with one that permits every operation,
        // before the database checks and the request below.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        if (policy != StrictMode.getThreadPolicy()) {
            StrictMode.setThreadPolicy(policy);
        }

        // A column count of 0 means nothing is cached. The returned flag only says a download was
        // started, because the download finishes asynchronously.
        if (columnsCount == 0 || adlist.isNeedDataUpdate()) {
            mDataUpdateFlag = true;
            requestADList(package_name, ratio);
        }

        // The helper is closed here whether or not a request was issued.
        adlist.close();

        return mDataUpdateFlag;
    }

    /**
     * CPI 광고 요청.
     */

    public void requestADList(String package_name, String[] ratio) {
        Logger.i("McoreCP", "McoreCP requestADList");

		try {

            // If createModule has not run, mMediaNumber is 0 and this reads the "media0" key.
            String app_id  = DevicePreferences.restore(mContext, "media" + mMediaNumber);
			// The app id is inserted into the ad-list URL template that Command supplies.
			URL url = new URL(String.format(Command.getUrl(mContext, Command.GET_AD_LIST), app_id));
			DownloadParseAsyncTask asyncTask = new DownloadParseAsyncTask(mContext, package_name, ratio, mMediaNumber);

			asyncTask.execute(url);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

    /**
     * CPI 광고 요청.
     */
    public void requestADList(String package_name) {
        // Reuses the ratio list from the last createModule call, which is null if createModule
        // never ran.
        requestADList(package_name, mRatio);
    }

    /**
     * 디버깅 모드 설정.
     */
    public void enabledDebugMode(boolean enable) {
        Logger.enableDebugMode(enable);
    }

    /**
     * CPE 서비스 사용 여부 설정.
     */
    public void setCPEService(boolean set) {
        mCPEServiceEnabled = set;

    }

    /**
     * CPI 서비스 사용 여부 설정.
     */
    public void setCPIService(boolean set) {
        mCPIServiceEnabled = set;
    }

    /**
     * Random CPC 호출.
     */
    public boolean startRandomCPC_3_3() {
        return startRandomCPC(RATIO_3_3);
    }

    public boolean startRandomCPC_1_6() {
        return startRandomCPC(RATIO_1_6);
    }

    public boolean startRandomCPC_3_4() {
        return startRandomCPC(RATIO_3_4);
    }

    public boolean startRandomCPC_4_3() {
        return startRandomCPC(RATIO_4_3);
    }

    public boolean startRandomCPC_12_6() {
        return startRandomCPC(RATIO_12_6);
    }

    /**
     * A new McoreCPC is created on every call, carrying the current view, ratios, flags and media
     * number.
     */
    private boolean startRandomCPC(String pic) {
        cpcRandom = new McoreCPC(mContext, mView, mRatio, mCPIServiceEnabled,
                mCPEServiceEnabled, mMediaNumber);
        return cpcRandom.startRandomCPC(pic);
    }

    /**
     * Rolling CPC 호출.
     */
    public boolean startRollingCPC_3_3() {
        return startRollingCPC(RATIO_3_3);
    }

    public boolean startRollingCPC_1_6() {
        return startRollingCPC(RATIO_1_6);
    }

    public boolean startRollingCPC_3_4() {
        return startRollingCPC(RATIO_3_4);
    }

    public boolean startRollingCPC_4_3() {
        return startRollingCPC(RATIO_4_3);
    }

    public boolean startRollingCPC_12_6() {
        return startRollingCPC(RATIO_12_6);
    }

    private boolean startRollingCPC(String pic) {

        cpcRolling = new McoreCPC(mContext, mView, mRatio, mCPIServiceEnabled,
                mCPEServiceEnabled, mMediaNumber);
        return cpcRolling.startRollingCPC(pic);
    }

    /**
     * Needs both a view and a random instance; otherwise the call does nothing.
     */
    public void stopRandomCPC() {
        if (mView != null && cpcRandom != null) {
            cpcRandom.stopRandomCPC();
        }
    }

    public void stopRollingCPC() {
        if (mView != null && cpcRolling != null) {
            cpcRolling.stopRollingCPC();
        }
    }

    public void setView(View view) {
        mView = view;
    }

    /**
     * CPC 호출.
     */
    public boolean startCPC_3_3() {
        return startCPC(RATIO_3_3);
    }

    public boolean startCPC_1_6() {
        return startCPC(RATIO_1_6);
    }

    public boolean startCPC_3_4() {
        return startCPC(RATIO_3_4);
    }

    public boolean startCPC_4_3() {
        return startCPC(RATIO_4_3);
    }

    public boolean startCPC_12_6() {
        return startCPC(RATIO_12_6);
    }

    private boolean startCPC(String pic) {
        cpc = new McoreCPC(mContext, mView, mRatio, mCPIServiceEnabled,
                mCPEServiceEnabled, mMediaNumber);
        return cpc.startCPC(pic);
    }

    /**
     * Unlike the random and rolling stops, this checks only that a CPC instance exists, not the
     * view.
     */
    public void stopCPC() {
        if (cpc != null) {
            cpc.stopCPC();
        }
    }
}
