/*
 * Watches package installs for one advertised package. When the added package equals the stored
 * name, it sends an install report, optionally starts McoreCPE monitoring through the owning
 * service, and removes the ad from that media's list database. Removals are only logged. All state
 * is fixed by the full constructor. The no-argument one leaves mPackageName null, so such an
 * instance never matches an install.
 */
package com.zalvedor.costperlib.cpi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvedor.costperlib.asynctask.DefaultSendAsyncTask;
import com.zalvedor.costperlib.cpe.McoreCPE;
import com.zalvedor.costperlib.db.ADListDBHelper;
import com.zalvedor.costperlib.utils.Command;
import com.zalvedor.costperlib.utils.DevicePreferences;
import com.zalvedor.costperlib.utils.Logger;

import java.net.MalformedURLException;
import java.net.URL;

public class PackageReceiver extends BroadcastReceiver {
  private McoreCPI mService = null;
  private String mPackageName = null;
  private int mAid = 0;
  private int mStartId;
  private String MID = null;
  /**
   * Same tag as the service, so both write under one log tag.
   */
  private static final String TAG = "McoreCPI";
  private boolean mCPEServiceEnabled = true;
  private int mMediaNumber;
 
  
  public PackageReceiver(){ 
    
  }
  public PackageReceiver(McoreCPI service, int aid, String package_name, int startId, String mId, boolean enableCPE, int media) {
    Logger.d(TAG, "PackageReceiver create");
    mService = service;
    mAid = aid;
    mPackageName = package_name;
    mStartId = startId;
    MID = mId;
    mCPEServiceEnabled = enableCPE;
    mMediaNumber = media;
  }

  @Override
  
  public void onReceive(Context context, Intent intent) {
    // For a "package:com.example.app" URI, the scheme-specific part is "com.example.app".
    String apkname = intent.getData().getSchemeSpecificPart();
    String action = intent.getAction();
    
    // 패키지가 추가되었을 경우.
    if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
      Logger.d(TAG, "Package ADDED : " + apkname);
      Logger.d(TAG, "Package mAid : " + mAid);
      Logger.d(TAG, "Package mPackageName : " + mPackageName);
      
      // The null check comes first so a receiver without a target package ignores every install.
      if (mPackageName != null && mPackageName.equals(apkname)) {
          String strMedia = DevicePreferences.restore(context, "media"+mMediaNumber);
          if(strMedia == null)
            strMedia = "0";
          try {
            Logger.i(TAG, "send cpi idx : " + mAid);
            Logger.i(TAG, "send cpi media : " + strMedia);
            // Same argument order as the run report (aid, media, MID) but with the install
            // template. A malformed URL skips sending and the steps below still run.
            URL tagUrl = new URL(String.format(Command.getUrl(context, Command.INS_MAIN_CPI), mAid, strMedia, MID));
            new DefaultSendAsyncTask().execute(tagUrl);
          } catch (MalformedURLException e) {
            e.printStackTrace();
          }
          
          // mService is the context McoreCPE later casts and stops, so it must be the registering
          // service.
          if(mCPEServiceEnabled)  {
             McoreCPE cpe = new McoreCPE();
             cpe.startCPE(mService, mAid, mPackageName, mStartId, mMediaNumber);
          }
            
          // 설치가 확인된 광고는 목록에서 삭제
          ADListDBHelper mADListDBHelper = new ADListDBHelper(context, mMediaNumber);
          // open() must precede deleteColumn, since queries use the database it sets.
          mADListDBHelper.open();
          try{
            // mAid is an int, so the int overload runs and matches the idx column, not _id. With
            // aid 42, rows whose idx equals 42 are deleted.
            mADListDBHelper.deleteColumn(mAid);
          } catch (Exception e) {
            e.printStackTrace();
          } finally {
            // Closing in finally releases the database even when the delete throws.
            mADListDBHelper.close();
          }
      }
    } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
      // 패키지 삭제되었을 경우
      Logger.d(TAG, "Package REMOVED : " + apkname);
    }
  }
}
