/*
 * Shows ads in an ImageView and handles clicks on them for one media number. Each mode reads an ad
 * list from an ADListDBHelper, loads the entry's image from the app's adimage folder on external
 * storage, and sets a click listener. A click reports the ad, may start the McoreCPI service and
 * opens a store page or link. startCPC/stopCPC show a single ad. Rolling and random modes rotate
 * through the list on a Timer every 20 seconds, in list order or shuffled. Timer tasks, click
 * listeners and the delayed list reloads run on different threads and synchronize on this instance
 * while they touch the shared fields.
 */
package com.zalvedor.costperlib.cpc;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.zalvedor.costperlib.asynctask.DefaultSendAsyncTask;
import com.zalvedor.costperlib.asynctask.DownloadParseAsyncTask;
import com.zalvedor.costperlib.cpi.McoreCPI;
import com.zalvedor.costperlib.db.ADListDBHelper;
import com.zalvedor.costperlib.utils.Command;
import com.zalvedor.costperlib.utils.DevicePreferences;
import com.zalvedor.costperlib.utils.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class McoreCPC {
	private static final String TAG = "McoreCPC";
	/**
	 * Value written into an entry's "clicked" column on its first click; updateClicked treats 0 as
	 * not yet clicked.
	 */
	private static final int CLICKED = 1;

	// 20초 간격으로 광고가 변경된다.
	private static final int INTERVAL_AD_CHANGE = 20000;
	// delay before the CPI service is stopped [millisecond]
	private static final int CPI_SERVICE_TIME = 1000 * 60 * 60 * 2;
	/**
	 * State of the rolling mode: its task, its timer, the ad currently shown and the index of the
	 * next one.
	 */
	private TimerTask mRollingTimerTask = null;
	private boolean isRollingTimerRunning = false;
	private int mRollingAID = 0;
	private int mCurrentRollingIndex = 0;
	private Timer mRollingTimer = null;
	/**
	 * In-memory ad lists, one per mode; entries are ContentValues rows read from the database
	 * helper.
	 */
	private ArrayList<ContentValues> mAdList, mRollingAdList, mRandomAdList;
	private ContentValues mAdValues, mRollingValues, mRandomValues;
	private String mRollingFilePath = null;

	/**
	 * State of the random mode, mirroring the rolling fields.
	 */
	private TimerTask mRandomTimerTask = null;
	private boolean isRandomTimerRunning = false;
	private int mRandomAID = 0;
	private Timer mRandomTimer = null;
	private String mRandomFilePath = null;
	private int mCurrentRandomIndex = 0;

	/**
	 * Ad id and state of the single-ad mode used by startCPC and stopCPC; isActivate keeps a
	 * second startCPC from registering again.
	 */
	private int mAID = 0;
	private Context mContext;
	private View mView;
	private boolean isActivate = false;
	private ADListDBHelper db = null;
	private ADListDBHelper randomDB = null;
	private ADListDBHelper rollingDB = null;
	/**
	 * Public switches: CPI decides whether clicks start McoreCPI, and CPE is passed to that
	 * service as the "enable" extra.
	 */
	public boolean mCPIServiceEnabled = true;
	public boolean mCPEServiceEnabled = true;
	private String MID = null;
	private int mMediaNumber;
	/**
	 * Ratio values passed on to requestADList whenever a new ad list is requested.
	 */
	private String[] mRatio = null;
	/**
	 * Posts the delayed list reloads onto the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * The context is cast to Activity to start and stop services and to reach the UI thread, and
	 * the view is cast to ImageView to show images, so both must be of those types.
	 */
	public McoreCPC(Context context, View view, String[] ratio,
			boolean enableCPI, boolean enableCPE, int num_media) {
		mContext = context;
		mView = view;
		mRatio = ratio;
		mCPIServiceEnabled = enableCPI;
		mCPEServiceEnabled = enableCPE;
		mMediaNumber = num_media;
	}

	public boolean startRollingCPC(final String pic) {
		boolean started = false;
		MID = DevicePreferences.restore(mContext, "mid");
		Logger.i(TAG, "mid : " + MID);
		// The index is reset before the running check, so a repeat call while the timer runs
		// restarts the rotation from the first ad.
		mCurrentRollingIndex = 0;
		// if CPC Service is already running, don't start new CPC Service.
		if (isRollingTimerRunning) {
			return true;
		}
		rollingDB = new ADListDBHelper(mContext, mMediaNumber);
		rollingDB.open();
		mRollingAdList = rollingDB.getAdList();
		// With no ads nothing is scheduled and false is returned; the helper is closed here
		// because the try/finally below is never reached.
		if (mRollingAdList == null || mRollingAdList.size() == 0) {
			rollingDB.close();
			return started;
		}

		try {
			mRollingTimerTask = new TimerTask() {
				@Override
				public void run() {
					synchronized (McoreCPC.this) {
						// The running flag is set only once the first tick has run, not when the
						// timer is scheduled.
						isRollingTimerRunning = true;
						if (mRollingAdList == null || mRollingAdList.size() == 0) {
							return;
						}
						mRollingValues = mRollingAdList.get(mCurrentRollingIndex);
						mRollingAID = Integer.parseInt(mRollingValues
								.getAsString("idx"));
						mRollingFilePath = "file://"
								+ getFolderPath()
								+ mRollingValues.getAsString(pic)
								+ ".jpg";
						updateADImage(mRollingFilePath);
						// Wraps around the list: with 3 ads, index 2 is shown and the next tick
						// shows index 0.
						mCurrentRollingIndex = (mCurrentRollingIndex + 1) % mRollingAdList.size();
						try {
							// Marks the shown entry by setting "mile" to 1 and saving the row
							// under its "_id".
							mRollingValues.put("mile", 1);
							long id = Long.parseLong(mRollingValues
									.getAsString("_id"));
							rollingDB.open();
							rollingDB.updateColumn(id, mRollingValues);
							// When the helper reports that an update is needed, the consumed idx
							// list is sent, a new list is requested and the rotation restarts at
							// 0. The in-memory list is re-read 4000 ms later on the main thread,
							// under the same lock the timer task uses.
							if (rollingDB.isNeedDataUpdate()) {
								Logger.i(TAG, "need data request");
								sendResultCPM(rollingDB.getAllList());
								requestADList(mContext.getPackageName(),
										mRatio);
								mCurrentRollingIndex = 0;
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										synchronized (McoreCPC.this) {
											Logger.i(TAG, "clear ad list");
											rollingDB.open();
											mRollingAdList.clear();
											mRollingAdList = rollingDB
													.getAdList();
											rollingDB.close();
										}
									}
								}, 4000);

							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// The helper is reopened for each tick and closed again here, even
							// when the update throws.
							rollingDB.close();
						}
					}
				}
			};
			mRollingTimer = new Timer();
			// First tick runs immediately, then every 20,000 ms on the Timer's own thread.
			mRollingTimer
					.schedule(mRollingTimerTask, 0, INTERVAL_AD_CHANGE);
			// Replaces any listener already on the view, so whichever mode started last handles
			// clicks.
			mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					synchronized (McoreCPC.this) {
						// A missing stored media value is reported as "0".
						String media = DevicePreferences.restore(mContext, "media"
								+ mMediaNumber);
						if (media == null) {
							media = "0";
						}
						sendCPC(mRollingAID, media);
						String package_name = mRollingValues
								.getAsString("package");
						// The CPI service starts only on an entry's first click and only when it
						// names a package; goURL runs on every click.
						if (updateClicked(rollingDB, mRollingValues)) {
							if (package_name != null) {
								startCPIService(mRollingAID, package_name);
							}
						}
						goURL(mRollingValues);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			rollingDB.close();
		}
		return true;
	}

	public boolean startRandomCPC(final String pic) {
		boolean started = false;
		MID = DevicePreferences.restore(mContext, "mid");
		mCurrentRandomIndex = 0;
		// if CPC Service is already running, don't start new CPC Service.
		if (isRandomTimerRunning) {
			return true;
		}
		randomDB = new ADListDBHelper(mContext, mMediaNumber);
		randomDB.open();
		mRandomAdList = randomDB.getAdList();
		if (mRandomAdList == null || mRandomAdList.size() == 0) {
			randomDB.close();
			return started;
		}
		// Shuffled once, so each ad appears once per cycle in random order; reloaded lists are
		// shuffled again below.
		Collections.shuffle(mRandomAdList);

		try {
			mRandomTimerTask = new TimerTask() {
				@Override
				public void run() {
					synchronized (McoreCPC.this) {
						isRandomTimerRunning = true;
						if (mRandomAdList == null || mRandomAdList.size() == 0) {
							return;
						}
						mRandomValues = mRandomAdList.get(mCurrentRandomIndex);
						mRandomAID = Integer.parseInt(mRandomValues
								.getAsString("idx"));
						mRandomFilePath = "file://"
								+ getFolderPath()
								+ mRandomValues.getAsString(pic)
								+ ".jpg";
						updateADImage(mRandomFilePath);
						mCurrentRandomIndex = (mCurrentRandomIndex + 1) % mRandomAdList.size();
						try {
							mRandomValues.put("mile", 1);
							long id = Long.parseLong(mRandomValues
									.getAsString("_id"));
							randomDB.open();
							randomDB.updateColumn(id, mRandomValues);
							if (randomDB.isNeedDataUpdate()) {
								Logger.i(TAG, "need data request");
								sendResultCPM(randomDB.getAllList());
								requestADList(mContext.getPackageName(),
										mRatio);
								mCurrentRandomIndex = 0;
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										synchronized (McoreCPC.this) {
											Logger.i(TAG, "clear ad list");
											randomDB.open();
											mRandomAdList.clear();
											mRandomAdList = randomDB
													.getAdList();
											if (mRandomAdList != null) {
												Collections.shuffle(mRandomAdList);
											}
											randomDB.close();
										}
									}
								}, 4000);

							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							randomDB.close();
						}
					}
				}
			};
			mRandomTimer = new Timer();
			mRandomTimer.schedule(mRandomTimerTask, 0, INTERVAL_AD_CHANGE);
			mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					synchronized (McoreCPC.this) {
						String media = DevicePreferences.restore(mContext, "media"
								+ mMediaNumber);
						if (media == null) {
							media = "0";
						}
						sendCPC(mRandomAID, media);
						String package_name = mRandomValues.getAsString("package");
						if (updateClicked(randomDB, mRandomValues)) {
							if (package_name != null) {
								startCPIService(mRandomAID, package_name);
							}
						}
						goURL(mRandomValues);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			randomDB.close();
		}
		return true;
	}

	/**
	 * CPC 리스트 송신 - CPC Consumed list가 자동으로(데이터 리퀘스트 타임에) 전송된다.
	 * - 랜딩된 CPC fIDX를 &lt;IDX&gt;@@&lt;IDX&gt; 형태로 전송 ex)
	 * 1@@2@@3@@4@@5
	 * 
	 * @param adlist ads whose idx values are sent
	 */
	private void sendResultCPM(ArrayList<ContentValues> adlist) {
		String cpcfIDXes = null;
		for (int i = 0; i < adlist.size(); i++) {
			ContentValues values = adlist.get(i);
			if (i == 0) {
				cpcfIDXes = values.getAsString("idx");
			} else {
				cpcfIDXes = cpcfIDXes
						+ "@@"
						+ values.getAsString("idx");
			}
		}

		URL url;
		try {
			// The CPM URL template is filled with the joined idx values and then MID; the request
			// runs on DefaultSendAsyncTask.
			url = new URL(String.format(
					Command.getUrl(mContext, Command.INS_MAIN_CPM), cpcfIDXes, MID));
			new DefaultSendAsyncTask().execute(url);
			Logger.i(TAG, "CPM SEND COMMAND : "
					+ String.format(Command.getUrl(mContext, Command.INS_MAIN_CPM),
							cpcfIDXes, MID));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

	}

	public void stopRollingCPC() {
		// Does nothing until the first tick has set the flag. Cancelling the Timer ends its
		// thread, and clearing the flag lets startRollingCPC schedule a new timer.
		if (mRollingTimerTask != null && isRollingTimerRunning) {
			mRollingTimerTask.cancel();
			mRollingTimer.cancel();
			isRollingTimerRunning = false;
		}
	};

	public void stopRandomCPC() {
		if (mRandomTimerTask != null && isRandomTimerRunning) {
			mRandomTimerTask.cancel();
			mRandomTimer.cancel();
			isRandomTimerRunning = false;
		}
	};

	public String getRollingAdPath() {
		return mRollingFilePath;
	}

	public String getRandomAdPath() {
		return mRandomFilePath;
	}

	/**
	 * Built from the external storage root and the package name, e.g.
	 * <root>/Android/data/<package>/adimage/.
	 */
	private String getFolderPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/" + mContext.getPackageName() + "/adimage/";
	}

	/**
	 * Passes aid, package, MID, the CPE flag and the media number to McoreCPI. Each call creates
	 * its own Timer that stops the service after CPI_SERVICE_TIME.
	 */
	private void startCPIService(int aid, String package_name) {
		if (mCPIServiceEnabled) {
			Logger.i(TAG, "startCPIService");
			Logger.i(TAG, "send service aid : " + aid);
			Logger.i(TAG, "send service package_name : " + package_name);
			Intent intent = new Intent(mContext, McoreCPI.class);
			intent.putExtra("aid", aid);
			intent.putExtra("package_name", package_name);
			intent.putExtra("mid", MID);
			intent.putExtra("enable", mCPEServiceEnabled);
			intent.putExtra("media", mMediaNumber);
			((Activity) mContext).startService(intent);

			TimerTask cpi_timertask = new TimerTask() {
				@Override
				public void run() {
					stopCPIService();
				}
			};
			Timer cpi_service_timer = new Timer();
			cpi_service_timer.schedule(cpi_timertask, CPI_SERVICE_TIME);
		}
	}

	/**
	 * Stops the service by class, so it ends whichever McoreCPI is running, whatever aid started
	 * it.
	 */
	private void stopCPIService() {
		if (mCPIServiceEnabled) {
			Logger.i(TAG, "stopCPIService");
			((Activity) mContext).stopService(new Intent(mContext,
					McoreCPI.class));
		}
	}

	private void goURL(ContentValues values) {
		String package_name = values.getAsString("package");
		if (package_name != null) {
			try {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name));
				mContext.startActivity(browserIntent);
			} catch (Exception e) {
				Logger.i(TAG, e.toString());
			}
		} else {
			String link_url = values.getAsString("url");
			Logger.i(TAG, "link url : " + link_url);
			if (link_url != null) {
				try {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link_url));
					mContext.startActivity(browserIntent);
				} catch (Exception e) {
					Logger.i(TAG, e.toString());
				}
			}
		}
	}

	/**
	 * The CPC URL template is filled with ad id, media and MID, in that order.
	 */
	private void sendCPC(int aid, String media) {
		try {
			Logger.i(TAG, "send cpc idx : " + aid);
			Logger.i(TAG, "send cpc media : " + media);
			URL url = new URL(String.format(Command.getUrl(mContext, Command.INS_MAIN_CPC), aid, media, MID));
			new DefaultSendAsyncTask().execute(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when "clicked" was 0. The entry is marked in memory even when db is null,
	 * so a later click on the same entry returns false.
	 */
	private boolean updateClicked(ADListDBHelper db, ContentValues values) {
		boolean updated = true;
		if (values.getAsInteger("clicked") == 0) {
			long id = Long.parseLong(values.getAsString("_id"));
			values.put("clicked", CLICKED);
			if (db != null) {
				db.open();
				try {
					db.updateColumn(id, values);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					db.close();
				}
			}
		} else {
			updated = false;
		}
		return updated;
	}

	/**
	 * Timer ticks run off the main thread, so the image is set through runOnUiThread. A null path
	 * leaves the image unchanged.
	 */
	private void updateADImage(final String path) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							Logger.i(TAG, "path : " + path);
							if (path != null) {
								((ImageView) mView).setImageURI(Uri.parse(path));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 광고 리스트를 요청한다.
	 * ad list request
	 */
	public void requestADList(String package_name, String[] ratio) {
		URL url;
		try {
			// Reads the stored media value for this media number; the download task receives
			// package, ratio and media number to parse and store the new list.
			String media = DevicePreferences.restore(mContext, "media" + mMediaNumber);
			url = new URL(String.format(Command.getUrl(mContext, Command.GET_AD_LIST), media));
			new DownloadParseAsyncTask(mContext, package_name, ratio, mMediaNumber).execute(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starting CPC process. if CPC is not active yet, it shows the first ad
	 * and registers the click handler.
	 * 
	 * @return true : CPC started or already working. false : CPC fail
	 */
	public boolean startCPC(String pic) {
		boolean started = false;
		try {
			if (isActivate) {
				return true;
			}
			MID = DevicePreferences.restore(mContext, "mid");
			db = new ADListDBHelper(mContext, mMediaNumber);
			db.open();
			mAdList = db.getAdList();
			if (mAdList == null || mAdList.size() == 0) {
				return false;
			}
			// The first entry's idx becomes the ad id reported on click.
			mAdValues = mAdList.get(0);
			mAID = Integer.parseInt(mAdValues.getAsString("idx"));
			String ad_url = "file://"
					+ getFolderPath()
					+ mAdValues.getAsString(pic)
					+ ".jpg";
			if (ad_url == null) {
				return started;
			}
			updateADImage(ad_url);
			mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String media = DevicePreferences.restore(mContext, "media"
							+ mMediaNumber);
					if (media == null) {
						media = "0";
					}
					sendCPC(mAID, media);
					String package_name = mAdValues.getAsString("package");
					if (updateClicked(db, mAdValues)) {
						if (package_name != null) {
							startCPIService(mAID, package_name);
						}
					}
					goURL(mAdValues);
				}
			});
			isActivate = true;
			started = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The helper is closed on every path, including the early false return.
			db.close();
		}
		return started;
	}

	/**
	 * Marks the current ad as shown and, when the ad list needs an update,
	 * sends the consumed list and requests a new ad list.
	 */
	public void stopCPC() {
		try {
			if (!isActivate) {
				return;
			}
			mAdValues.put("mile", 1);
			long id = Long.parseLong(mAdValues.getAsString("_id"));
			db.open();
			db.updateColumn(id, mAdValues);
			if (db.isNeedDataUpdate()) {
				Logger.i(TAG, "need data request");
				sendResultCPM(db.getAllList());
				requestADList(mContext.getPackageName(), mRatio);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
			// Cleared in finally, so startCPC can run again even if the update failed.
			isActivate = false;
		}
	}
}
