/*
 * Polls whether the installed app's process is running, checking every 10 seconds for up to 20
 * minutes. On the first tick that finds the process, it sends one report URL, cancels the timer
 * and stops the hosting service for the given start id. The URL is built from the ad id, a stored
 * media value and a stored device id. If time runs out without a match, the service is stopped and
 * nothing is sent. Both paths cast the context to McoreCPI, so the caller must pass that service.
 */
package com.zalvedor.costperlib.cpe;

import android.app.ActivityManager;
import android.content.Context;

import com.zalvedor.costperlib.asynctask.DefaultSendAsyncTask;
import com.zalvedor.costperlib.cpi.McoreCPI;
import android.os.CountDownTimer;
import com.zalvedor.costperlib.utils.Command;
import com.zalvedor.costperlib.utils.DevicePreferences;
import com.zalvedor.costperlib.utils.Logger;

import java.net.MalformedURLException;
import java.net.URL;

public class McoreCPE {
  private static final String TAG = "McoreCPE";
  /**
   * 1000 * 60 * 20 = 1,200,000 ms. With 10,000 ms ticks, that allows about 120 process checks.
   */
  private static final int CPE_SERVICE_TIME = 1000 * 60 * 20; // 20min
  private static final int CPE_INTEVAL = 1000 * 10; // 10sec
  /**
   * Picks the stored preference key "media" + number whose value goes into the report.
   */
  private int mMediaNumber;
  private String MID = null;
  
  /**
   * 사용설치가 확인 되면 CPE를 타이머로 돌리면서 프로세스가 죽었는지 아닌지 판단합니다.
   */
  public void startCPE(final Context context, final int aid, final String package_name,
      final int startId, int num_media) {
    
    mMediaNumber = num_media;
    // Read once at start, so every report from this timer carries the mid stored at this moment.
    MID = DevicePreferences.restore(context, "mid");
    
    Logger.d(TAG, "start CPE Module");
    CountDownTimer mCountDownTimer = new CountDownTimer((long) CPE_SERVICE_TIME, (long) CPE_INTEVAL) {
      @Override
      public void onTick(long millisUntilFinished) {
        // Absent process: only log and wait for the next tick.
        if (!isRunningProcess(context, package_name)) {
          Logger.d(TAG, "not find process!!");
        } else {
          Logger.d(TAG, "find process!! stop service");
          String strMedia = DevicePreferences.restore(context, "media"+mMediaNumber);
          // A missing media value falls back to "0", so the format still gets three arguments.
          if(strMedia == null)
            strMedia = "0";
          try {
            Logger.i(TAG, "send cpe idx : " + aid);
            Logger.i(TAG, "send cpe media : " + strMedia);
            // The template is filled with aid, media and MID in that order. If the result is not a
            // valid URL, nothing is sent, but the timer and service still stop below.
            URL tagUrl = new URL(String.format(Command.getUrl(context, Command.INS_MAIN_CPE), aid, strMedia, MID));
            new DefaultSendAsyncTask().execute(tagUrl);
          } catch (MalformedURLException e) {
            e.printStackTrace();
          }        
          // cancel() also prevents onFinish, so stopSelf runs once on this path.
          cancel();
          ((McoreCPI)context).stopSelf(startId);       
        }
      }
      @Override
      public void onFinish() {
        // Reached only when every tick missed the process; no report is sent.
        Logger.d(TAG, "STOP CPE MODULE!!");
        ((McoreCPI)context).stopSelf(startId);
      }
    };
    mCountDownTimer.start();
  }
  
  /**
   * Needs an exact name match, so a process named "pkg:remote" does not count for "pkg". A null
   * process list yields false.
   */
  public boolean isRunningProcess(Context context, String package_name)    {
    boolean isRunning = false;
    android.app.ActivityManager actMng = (android.app.ActivityManager)context
        .getSystemService(Context.ACTIVITY_SERVICE);
    java.util.List<android.app.ActivityManager.RunningAppProcessInfo> processes = actMng.getRunningAppProcesses();
    if (processes != null) for(android.app.ActivityManager.RunningAppProcessInfo rap : processes)
    {
      if (rap.processName.equals(package_name))
      {
        isRunning = true;
        break;
      }
    }
    return isRunning;
  }

}
