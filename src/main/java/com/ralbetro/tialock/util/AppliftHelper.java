/*
 * Requests one promoted app from an ad server, downloads its banner images into app storage, calls
 * the beacon URL and hands the result to an OnAppLiftEvent listener. The constructor builds the
 * request URL once, and update() reuses it. update() runs AppLiftAsyncTask off the main thread,
 * which parses the reply into AppliftHelperData and skips banner downloads when the promoted
 * package is already installed. It then calls onReceiveJson on the main thread, which fires the
 * beacon request and calls onUpdateData, or onFailedUpdate when parsing failed. clear() drops the
 * listener, after which finished requests are ignored.
 */
package com.ralbetro.tialock.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.syvalin.mxlock.tLog;
import com.ralbetro.copier_lib.core.DataManager;
import com.ralbetro.copier_lib.util.NetworkUtil;

import java.io.File;
import java.io.IOException;

public class AppliftHelper {
    
    /**
     * Default server base; getServerUri swaps this prefix in the endpoint URIs for the PREF_SERVER
     * preference value.
     */
    public static final String SERVER = "http://api.pubnative.net/";
    public static final String PREF_SERVER = "applift_server";
    private final String SERVER_URI = "http://api.pubnative.net/api/partner/v2/promotions/native?";
    private final String SERVER_IMAGE_URI = "http://api.pubnative.net/api/partner/v2/promotions/image?";
    private final String APP_TOKEN = "YOUR_APP_TOKEN";
    private final String APP_ID = "YOUR_APP_ID";
    
    /**
     * Set from Settings.Secure.ANDROID_ID and sent only when no advertising id was given.
     */
    private String ID = null;
    private final String OS = "&os=android";
    private final String BUNDLE = "&bundle_id=com.syvalin.mxlock";
    private final String COUNT = "&ad_count=1";

    private final String NAME_android_id = "&android_id=";
    private final String NAME_android_advertiser_id = "&android_advertiser_id=";
    private final String NAME_device_model = "&device_model=";
    private final String NAME_os_version = "&os_version=";
    private final String NAME_app_token = "&app_token=";
    private final String NAME_portrait_banner_size = "&portrait_banner_size=";
    private final String NAME_banner_size = "&banner_size=";
    private final String NAME_icon_size = "&icon_size=";

    private Context mContext = null;
    private String uri = null;
    private String AdvertisingId = null;
    private OnAppLiftEvent mOnAppLiftEvent = null;
    public AppliftHelper(Context context, OnAppLiftEvent aOnAppLiftEvent) {
        mContext = context;
        ID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        mOnAppLiftEvent = aOnAppLiftEvent;
        // Built once here, so a later change to the server preference does not reach update()
        // until a new helper is created.
        uri = getConnectURL();
    }
    public AppliftHelper(Context context, OnAppLiftEvent aOnAppLiftEvent, String aAdvertisingId) {
        mContext = context;
        ID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        mOnAppLiftEvent = aOnAppLiftEvent;
        AdvertisingId = aAdvertisingId;
        uri = getConnectURL();
        if(AdvertisingId != null) {
            tLog.e("AdvertisingId ::: " + AdvertisingId);
        }
    }
    public void update() {
        new AppLiftAsyncTask().execute(uri);
    }

    public void onReceiveJson(AppliftHelperData result){
        // Returns before the beacon fires when clear() has removed the listener; otherwise an
        // installed package gets "&installed=1" appended to the beacon URL.
        if(mOnAppLiftEvent == null) return;
        if(result != null && result.isSuccess) {
            if(result.isInstalled) {
                new AppLiftBeconAsyncTask().execute(result.beacon_url + "&installed=1");
            } else {
                new AppLiftBeconAsyncTask().execute(result.beacon_url);
            }

            if(mOnAppLiftEvent != null) {
                mOnAppLiftEvent.onUpdateData(result);
            }

        } else {
            if(mOnAppLiftEvent != null) {
                mOnAppLiftEvent.onFailedUpdate();
            }
        }
    }
    
    private class AppLiftAsyncTask extends AsyncTask<String, Void, AppliftHelperData> {
        @Override
        protected AppliftHelperData doInBackground(String... aUrl) {
            // The data constructor never returns null; a missing or unparsable reply leaves
            // isSuccess false, which the else branch turns into null so onReceiveJson reports a
            // failure.
            AppliftHelperData ad = new AppliftHelperData(FileUtil.getString(NetworkUtil.getInputStreamFromUrl(aUrl[0], true)));
            if (ad != null && ad.isSuccess) {
                if (ad.portrait_banner_url != null) {
                    // Banners are downloaded only for apps not yet installed; for installed ones
                    // isBanner and isPortraitBanner stay false and the local file names stay null.
                    if (Utilities.isPackageInstalled(mContext, ad.store_id)) {
                        ad.isInstalled = true;
                    } else {
                        ad.isInstalled = false;
                        // Local names come from store_id, e.g. store_id "123" gives port_123.jpg
                        // and land_123.jpg, so a later request for the same app finds the files
                        // already on disk.
                        ad.local_banner_portrait = getBannerFile(true, ad.store_id);
                        ad.local_banner = getBannerFile(false, ad.store_id);
                        if (copyServerToDataFiles(ad.portrait_banner_url, ad.local_banner_portrait)) {
                            ad.isPortraitBanner = true;
                        }

                        if (copyServerToDataFiles(ad.banner_url, ad.local_banner)) {
                            ad.isBanner = true;
                        }
                        tLog.e("AppliftHelperData update");
                    }
                }
            } else {
                ad = null;
            }
            return ad;
        }
        @Override
        protected void onPostExecute(AppliftHelperData result) {
            onReceiveJson(result);
        }
    }
    
    private class AppLiftBeconAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // The response body is read and discarded; only making the request matters.
            FileUtil.getString(NetworkUtil.getInputStreamFromUrl(urls[0], true));
            return null;
            
        }
    }
    /**
     * Same parameters as getConnectURL but against the image endpoint, with ad_count=1 and without
     * the landscape banner and icon sizes.
     */
    public String getImageUri() {
        
        StringBuilder sb = new StringBuilder();
        sb.append(getServerUri(SERVER_IMAGE_URI));
        sb.append(NAME_app_token).append(APP_TOKEN);
        if(AdvertisingId != null) {
            sb.append(NAME_android_advertiser_id).append(AdvertisingId);
        } else {
            sb.append(NAME_android_id).append(ID);
        }
        sb.append(BUNDLE);
        sb.append(OS);
        sb.append(NAME_os_version).append(android.os.Build.VERSION.RELEASE);
        sb.append(NAME_device_model).append(android.os.Build.MODEL);
        sb.append(NAME_portrait_banner_size).append("320x480");
        sb.append(COUNT);
        
        return sb.toString();
    }
    public String getConnectURL() {
        
        
        StringBuilder sb = new StringBuilder();
        sb.append(getServerUri(SERVER_URI));
        sb.append(NAME_app_token).append(APP_TOKEN);
        if(AdvertisingId != null) {
            sb.append(NAME_android_advertiser_id).append(AdvertisingId);
        } else {
            sb.append(NAME_android_id).append(ID);
        }
        sb.append(BUNDLE);
        sb.append(OS);
        sb.append(NAME_os_version).append(android.os.Build.VERSION.RELEASE);
        sb.append(NAME_device_model).append(android.os.Build.MODEL);
        sb.append(NAME_portrait_banner_size).append("320x480");
        sb.append(NAME_banner_size).append("640x334");
        sb.append(NAME_icon_size).append("100x100");
        
        return sb.toString();
    }
    
    /**
     * Puts the server saved under PREF_SERVER in place of SERVER; without one the uri is kept.
     */
    private String getServerUri(String uri) {
        // With no saved preference the default is SERVER itself, so the URI comes back unchanged.
        return uri.replace(SERVER, DataManager.getPreferenceValue(DataManager.getSharedPreferences(mContext), PREF_SERVER, SERVER));
    }

    private boolean copyServerToDataFiles(String aServerFileURL, String aLocalFileName) {
        boolean ret = false;

        // Banners live in a "banner" folder under the app's private files directory.
        File f = new File(mContext.getFilesDir(), BANNER_FORLER);
        if (!f.exists()) {
            f.mkdirs();
            tLog.e("banner make");
        } else {
            tLog.e(aLocalFileName + " //  files count  : " + f.list().length);
            // Clear the cache folder once it holds too many banners
            if (f.list().length >= 50) {
                tLog.e("bannerdelete all files");
                // Only plain files are deleted, so subfolders stay and still count toward the
                // limit of 50.
                for(File file : f.listFiles()) {
                    if(file.isFile()) {
                        file.delete();
                    }
                }
            }
        }

        File localFile = new File(mContext.getFilesDir() + "/" + BANNER_FORLER, aLocalFileName);
        if (localFile.exists()) {
            // A readable file above 100 bytes counts as an earlier finished download and is reused
            // with no network access; anything smaller is deleted and fetched again.
            if (localFile.isFile() && localFile.canRead() && localFile.length() > 100) {
                tLog.e(">>> Exists file : " + localFile.toString());
                return true;
            } else {
                localFile.delete();
            }
        }

        try {
            localFile.createNewFile();
            // ret becomes true only after the copy returns; an IOException from creating or
            // copying leaves it false.
            FileUtil.copy(NetworkUtil.getInputStreamFromUrl(aServerFileURL), localFile);
            tLog.e(">>> success / download file : " + localFile.toString());
            ret = true;
        } catch (IOException e) {        
            e.printStackTrace();
        }
        
        return ret;
    }

    public void clear()
    {
        // Once the listener is null, onReceiveJson ignores any request still in flight, including
        // its beacon.
        mOnAppLiftEvent = null;
    }

    public static final String BANNER_FORLER = "banner";
    private static final String BANNER_PORT = "port_";
    private static final String BANNER_LAND = "land_";
    private static final String BANNER_EXT = ".jpg";
    public String getBannerFile(boolean isPORTRAIT, String store_id) {
        // E.g. (true, "abc") gives "port_abc.jpg" and (false, "abc") gives "land_abc.jpg".
        return (isPORTRAIT ? BANNER_PORT : BANNER_LAND) + store_id + BANNER_EXT;
    }

    public interface OnAppLiftEvent {
        void onUpdateData(AppliftHelperData ad);
        void onFailedUpdate();
    }
}
