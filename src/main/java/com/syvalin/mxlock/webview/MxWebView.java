/*
 * Shows a web page inside the activity, posting device and store details to a URL taken from the
 * launching intent, and hands off to an app store when links or load errors call for it. onCreate
 * checks connectivity and fills the operator-code table, then init sets up the WebView, reads the
 * intent extras and picks a store code and installed store package from the network or SIM
 * operator, and display posts the form body. The nested client sends non-http, market and .apk
 * links through startActivityException, and on a load error goSearchMarket builds a store search
 * URI from the package init chose. Page script can step back in history or close the activity
 * through the "mx_js" bridge.
 */
package com.syvalin.mxlock.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syvalin.mxlock.R;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.util.EncodingUtils;

public class MxWebView extends Activity {
	private WebView webView;
	private ProgressBar progressbar;
	private Context mContext;
	
	private String urlData; 
	private String midData;
	private String tidData;
	private String typeData;
	private String lngData;
	
	private String store_name = "D";
	private String isVenderMarcket = "N";
	private String vender_package = null;			
	private HashMap<String, String> venderMap = new HashMap<String, String>();
	
	private Activity mActivity;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mContext = this;
		mActivity = this;
        setContentView(R.layout.webview);
        // Without a connection the activity finishes before the table is filled or any page is
        // loaded.
        if(  ! isCheckInternet() ) {
    		Toast.makeText(mContext, getString(R.string.check_internet), 2000).show();
    		finish();
        } else {
    		// Each value is "storeCode/package", with alternative packages joined by "|"; init
    		// splits on "/" first and then on "|".
    		venderMap.put("45002", "K/com.kt.olleh.storefront|com.kt.olleh.istore");
    		venderMap.put("45003", "T/com.skt.skaf.A000Z00040");
    		venderMap.put("45004" ,"K/com.kt.olleh.storefront|com.kt.olleh.istore");
    		venderMap.put("45005" ,"T/com.skt.skaf.A000Z00040");
    		venderMap.put("45006" ,"L/android.lgt.appstore");
    		venderMap.put("45008" ,"K/com.kt.olleh.storefront|com.kt.olleh.istore");
	    	init();
	    	display();
        }
	}
	
	private void init() {
		webView = (WebView) findViewById(R.id.mxlock_webview);
		webView.setWebViewClient(new MxWebViewClient());
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// Exposes MxJavaScriptInterface to page script under the name "mx_js", so the page can
		// drive back navigation and close the activity.
		webView.addJavascriptInterface(new MxJavaScriptInterface(), "mx_js");
		webView.getSettings().setBuiltInZoomControls(true);
		// Clearing history, form data and cache means each launch starts without state left from
		// earlier pages.
		webView.clearHistory();
		webView.clearFormData();
		webView.clearView();
		webView.clearCache(true);
		
		progressbar = (ProgressBar) findViewById(R.id.mxlock_web_progressbar);
		Intent intent = getIntent();
		urlData = intent.getStringExtra("URL");
		tidData = android.os.Build.MODEL.toString();
		midData = intent.getStringExtra("MID"); 
		typeData =  "a";// "a" : Android
		lngData = this.getResources().getConfiguration().locale.toString();
		
		TelephonyManager tm =  (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE);
		// Parses the network operator string into numeric parts so it can be compared with the
		// table keys.
		VenderMNC vendermnc = new VenderMNC(tm.getNetworkOperator());
		// When the network is not "45006" and both the operator name and the SIM operator are
		// shorter than two characters, init stops here, so the post keeps market "D" and lnapp
		// "N".
		if(!vendermnc.equals("45006") && tm.getNetworkOperatorName().length() < 2 &&tm.getSimOperator().length() < 2) {
			return ;
		}
		
		String vender = vendermnc.containsList(venderMap.keySet());
		// If the network operator matches no key, the SIM operator is parsed instead and matched
		// again below.
		if (vender == null) {
			vendermnc = new VenderMNC(tm.getSimOperator());
		}
		
		vender = vendermnc.containsList(venderMap.keySet());
		if( vender != null) {
			// For key "45006", "L/android.lgt.appstore" gives store_name "L" and package
			// "android.lgt.appstore".
			store_name = venderMap.get(vender).split("/")[0];
			String vd_packageName = venderMap.get(vender).split("/")[1];

			if( vd_packageName.contains("|") ) {
				// "|" is a regex metacharacter, so it is escaped to split on the literal bar.
				String[] vd_pn = vd_packageName.split("\\|");
				
				for (String packagename : vd_pn) {
					if( isVenderMarketInstalled(this, packagename) ) {
						if( store_name.equals("K") ) // KT store counts only from version code 1102
						{
							try {
								// A package that was matched as installed but cannot be looked up
								// here falls through to the next candidate.
								PackageInfo pack = getPackageManager().getPackageInfo(packagename, 0);
								int version = pack.versionCode;
								if( version >= 1102 ) {
									vender_package = packagename;
									isVenderMarcket = "Y";
									return;
								} 
							} catch (PackageManager.NameNotFoundException e) {
							}
						} else {
							// For store codes other than "K" the loop does not return, so the last
							// installed candidate is the one kept.
							vender_package = packagename;
							isVenderMarcket = "Y";
						}
					}
				}
			} else  if (isVenderMarketInstalled(this, vd_packageName)) {
				vender_package = vd_packageName;
				isVenderMarcket = "Y";
				return;
			}
		}
	}
	
	private void display() {
		// Builds a form-style body of the MID extra followed by tid, ttype, lng, market and lnapp
		// fields.
		StringBuilder postData = new StringBuilder(1024);
		postData.append("&")
		.append(midData).append("&tid=")
		.append(tidData).append("&ttype=")
		.append(typeData).append("&lng=")
		.append(lngData).append("&market=")
		.append(store_name).append("&lnapp=")
		.append(isVenderMarcket);
		
		// Sends the body as UTF-8 bytes in a POST to the URL from the "URL" extra.
		webView.postUrl(urlData, org.apache.http.util.EncodingUtils.getBytes(postData.toString() , "UTF-8"));
    }
	
    class MxWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	//market 일경우 처리
	    	if (url != null && (!url.startsWith("http") || url.startsWith("https://market.android.com") || url.startsWith("http://market.android.com") || url.endsWith(".apk") )) {
	    		// Non-http schemes, market hosts and .apk links are decoded and handed to another
	    		// app; returning true below keeps the WebView from loading them, while every other
	    		// URL is loaded here explicitly.
	    		url = URLDecoder.decode(url);
	    		startActivityException((Activity) mContext, url);
	    		
	    	} else {
	        	view.loadUrl(url);
	    	}
	        return true;
    	}
	    
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {		    
		    progressbar.setVisibility(View.VISIBLE);
		    super.onPageStarted(view, url, favicon);
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, String url) {
		    progressbar.setVisibility(View.INVISIBLE);
		    super.onPageFinished(view, url);
	    }
	    
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any load error sends the user to a store search, and startActivityException may
			// finish this activity.
			Log.e("MxWebView", "onReceivedError code : " + errorCode +" url=" + failingUrl);
			goSearchMarket();
	        super.onReceivedError(view, errorCode, description, failingUrl);
    	}
    }
    
    public static boolean isVenderMarketInstalled(Context con, String vMarketPName)
	{
    	boolean installed = false;
		PackageManager pm = con.getPackageManager();
		List<ApplicationInfo> appList = pm.getInstalledApplications(0);
		// Matches by substring, so "android.lgt.appstore" also matches an installed package named
		// "android.lgt.appstore.x".
		for (int i = 0, nSize = appList.size() ; i < nSize ; i++)
		{
			ApplicationInfo app = appList.get(i);
		    if (app.packageName.indexOf(vMarketPName) != -1)
		    {
		    	installed = true;
		    	break;
		    }
		}
		return installed;
	}
    
    public void goSearchMarket() {
    	// Generic market search, replaced by a store-specific scheme only when init recorded one
    	// of the three known store packages.
    	String uri =  "market://search?q=mxlocker" ;
    	if (vender_package != null) {
    		if (vender_package.equals("com.kt.olleh.storefront") || vender_package.equals("com.kt.olleh.istore")) {
	    		uri =  "cstore://search?N_ID=A&KEYWORD=mxlocker" ;
	    	} else if (vender_package.equals("android.lgt.appstore")) {
	    		uri =  "ozstore://SEARCH/mxlocker" ;
	    	} else if (vender_package.equals("com.skt.skaf.A000Z00040")) {
	    		uri =  "tstore://SEARCH_ACTION/0/mxlocker" ;
	    	} 
    		
    	}
    	startActivityException(this, uri);
    }
    
    /**
     * Opens uri with ACTION_VIEW and finishes the activity only when startActivityIfNeeded reports
     * a new activity started; if nothing handles uri it retries with the generic market search and
     * returns false. con is cast to Activity, so callers must pass one.
     */
    public static boolean startActivityException(Context con, String uri) {
    	Activity act = (Activity)con;
    	boolean result = true;
    	try {
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
 			if (act.startActivityIfNeeded(intent, -1)) {
 				act.finish();
 	    		}
    	} catch (ActivityNotFoundException e) {
    		e.printStackTrace();
    		result = false;
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=mxlocker"));
    		try {
 			if (act.startActivityIfNeeded(intent, -1)) {
 				act.finish();
 	    		}
    		} catch (ActivityNotFoundException noMarket) {
    			noMarket.printStackTrace();
    		}
    	}
    	return result;
    }
    
    class VenderMNC{
    	public int mcc = 0;
    	public int mnc = 0;
    	
    	/**
    	 * Splits the first three digits into mcc and the rest into mnc, e.g. "45005" gives mcc 450
    	 * and mnc 5; strings of three characters or fewer, or non-numeric ones, leave both at 0.
    	 */
    	public VenderMNC(String sim) {
			if(sim != null && sim.length() >3) {
				try {
					mcc = Integer.parseInt(sim.substring(0, 3));
					mnc = Integer.parseInt(sim.substring(3, sim.length()));
				} catch (Exception e) {
				}
			}
    	}
    	/**
    	 * Compares numerically, so "45005" and "450005" both match mcc 450, mnc 5; a non-numeric
    	 * string longer than three characters throws NumberFormatException here.
    	 */
    	public boolean equals(String sim) {
    		if(sim != null && sim.length() >3) {
				if(Integer.parseInt(sim.substring(0, 3))== mcc &&
						Integer.parseInt(sim.substring(3, sim.length())) == mnc) {
					return true;
				}
			}
    		return false;
    	}
    	/**
    	 * Returns the first key, in the set's iteration order, that matches this code, or null
    	 * when none does.
    	 */
    	public String containsList(Set<String> list) {
    		String vender = null;
    		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				vender = (String) iterator.next();
				if (this.equals(vender)) {
					return vender;
				}
			}
    		return null;
    	}
    }
    
    class MxJavaScriptInterface {
        
        public MxJavaScriptInterface() {}
        
        @JavascriptInterface
        public boolean goBack() {
            if(webView.canGoBack()) {
            	webView.goBack();
            	return true;
            } else {
            	return false;
            }
        }        
        @JavascriptInterface
        public void finish() {
        	mActivity.finish();
        }

    } 
    
    /**
     * Counts a connecting network as connected, so a link still being set up passes the check.
     */
    public boolean isCheckInternet() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		} else {
			return false;
		}
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The back key steps through WebView history first; only with no history left does the
		// default handling run.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
