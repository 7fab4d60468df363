/*
 * Service started with extras naming an ad id, a target package, a device id, a monitoring flag
 * and a media number. Each start replaces the registered PackageReceiver with a new one built from
 * those extras, and that receiver does the reporting. The service stays started until stopSelf is
 * called with a matching start id, and it unregisters its receiver when destroyed.
 */
package com.zalvedor.costperlib.cpi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.zalvedor.costperlib.utils.Logger;

public class McoreCPI extends Service{
  private static final String TAG = "McoreCPI";
  private String mPackageName = null;
  private int mAid = 0;
  private String MID = null;
  private BroadcastReceiver mReceiver;
  /**
   * Missing extra means true, so run monitoring follows an install by default.
   */
  private boolean mCPEServiceEnabled = true;
  private int mMediaNumber;
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Logger.i(TAG, "McoreCPI service onStartCommand");
    if(intent == null)
      return START_NOT_STICKY; // a restart brings no ad to watch
    
    mAid = intent.getIntExtra("aid", 0);
    mPackageName = intent.getStringExtra("package_name");
    MID = intent.getStringExtra("mid");
    mCPEServiceEnabled = intent.getBooleanExtra("enable", true);
    // Selects the per-media database file and stored media value the receiver uses.
    mMediaNumber = intent.getIntExtra("media", 0);

      Logger.d(TAG, "service startId : " + startId);
      Logger.d(TAG, "Package mAid : " + mAid);
      Logger.d(TAG, "Package mPackageName : " + mPackageName);
      
      IntentFilter mIntentFilter = new IntentFilter();
      mIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
      mIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
      // Package broadcasts carry "package:" URIs, and a filter without this scheme would match
      // none of them.
      mIntentFilter.addDataScheme("package");
      
      
      if (mReceiver != null)
        unregisterReceiver(mReceiver); // the latest ad's receiver replaces the one before
      // startId travels down so a later stopSelf(startId) stops the service only if no newer start
      // arrived meanwhile.
      mReceiver = new PackageReceiver(this, mAid, mPackageName, startId, MID, mCPEServiceEnabled, mMediaNumber);
      registerReceiver(mReceiver, mIntentFilter);
    
    return START_STICKY;
  }
  
  @Override
  public void onCreate() {
    Logger.i(TAG, "McoreCPI service onCreate");
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    Logger.i(TAG, "McoreCPE unregisterReceiver");
    if (mReceiver != null)
      unregisterReceiver(mReceiver);
  }
  
  @Override
  public IBinder onBind(Intent intent) {
    Logger.i(TAG, "McoreCPI service onBind");    
    // Start-only service; binding is refused.
    return null;
  }

  
}
