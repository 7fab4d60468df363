/*
 * Holds one promoted ad: parsed from the server's JSON reply, then filled in by AppliftHelper with
 * install state and local banner file names, and carried between components as a Bundle. toBundle
 * and the Bundle constructor use the same keys, so a round trip keeps every field.
 */
package com.ralbetro.tialock.util;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppliftHelperData {
	public String status = null;
	public String name = null;
	public String store_id = null;
	public String click_url = null;
	public String banner_url = null;
	public String portrait_banner_url = null;
	public String icon_url = null;
	public String beacon_url = null;

	/**
	 * Set by AppliftHelper after parsing, never by the JSON constructor.
	 */
	public boolean isInstalled = false;

	/**
	 * True only once the matching banner file exists locally.
	 */
	public boolean isBanner = false;
	public boolean isPortraitBanner = false;

    /**
     * Bare file names, resolved against the banner folder under the files directory.
     */
    public String local_banner = null;
    public String local_banner_portrait = null;


	/**
	 * True only when every key was read and status equals "ok".
	 */
	public boolean isSuccess = false;

	public Bundle toBundle(){
		Bundle ret = new Bundle();

		ret.putString("status", status);
		ret.putString("name", name);
		ret.putString("store_id", store_id);
		ret.putString("click_url", click_url);

		ret.putString("portrait_banner_url", portrait_banner_url);
		ret.putString("banner_url", banner_url);

		ret.putString("local_banner", local_banner);
		ret.putString("local_banner_portrait", local_banner_portrait);

		ret.putString("icon_url", icon_url);
		ret.putString("beacon_url", beacon_url);

		ret.putBoolean("isInstalled", isInstalled);

		ret.putBoolean("isPortraitBanner", isPortraitBanner);
		ret.putBoolean("isBanner", isBanner);
		ret.putBoolean("isSuccess", isSuccess);

		return ret;
	}

	/**
	 * Missing keys come back as null strings and false booleans.
	 */
	public AppliftHelperData(Bundle aBundle){
		status = aBundle.getString("status");
		name = aBundle.getString("name");
		store_id = aBundle.getString("store_id");
		click_url = aBundle.getString("click_url");
		banner_url = aBundle.getString("banner_url");
		portrait_banner_url = aBundle.getString("portrait_banner_url");
		icon_url = aBundle.getString("icon_url");
		beacon_url = aBundle.getString("beacon_url");
		isInstalled = aBundle.getBoolean("isInstalled");
		
		isPortraitBanner = aBundle.getBoolean("isPortraitBanner");
		isBanner = aBundle.getBoolean("isBanner");
        isSuccess = aBundle.getBoolean("isSuccess");
		
		local_banner = aBundle.getString("local_banner");
        local_banner_portrait = aBundle.getString("local_banner_portrait");
		
	}

	/**
	 * Reads only the first entry of "ads" and the first entry of its "beacons"; other ads are
	 * ignored. Null input leaves every field at its default. A missing key throws JSONException,
	 * which keeps isSuccess false, although fields read before the failure stay set.
	 */
	public AppliftHelperData(String aResult){
		if(aResult == null) return;
		try {
			JSONObject json = new JSONObject(aResult);
			JSONArray ads = json.getJSONArray("ads");
			JSONObject ad = ads.getJSONObject(0);
			JSONObject app_details = ad.getJSONObject("app_details");
			JSONObject beacons = ad.getJSONArray("beacons").getJSONObject(0);
			status = json.getString("status");
			name = app_details.getString("name");
			store_id = app_details.getString("store_id");
			click_url = ad.getString("click_url");
			banner_url = ad.getString("banner_url");
			portrait_banner_url = ad.getString("portrait_banner_url");
			icon_url = ad.getString("icon_url");
			beacon_url = beacons.getString("url");
			if(status != null && status.equals("ok")) {
			    isSuccess = true;
			}

		} catch (JSONException e) {
			isSuccess = false;
		}

	}
}
