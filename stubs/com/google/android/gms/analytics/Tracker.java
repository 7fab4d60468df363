/*
 * Stand-in for Google Analytics v4's com.google.android.gms.analytics.Tracker (Play services).
 * Keeps every hit it is sent, in order, in `hits`: the Map built by HitBuilders plus the tracker's settings
 * (&tid tracking id, &cd screen name, &ate advertising-id collection "1"/"0"). Nothing goes to a network.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker
{
	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	private final Map<String, String> mParams = new HashMap<String, String>();

	Tracker(String trackingId)
	{
		mParams.put("&tid", trackingId);
	}

	public void setScreenName(String screenName)
	{
		mParams.put("&cd", screenName);
	}

	public void enableAdvertisingIdCollection(boolean enabled)
	{
		mParams.put("&ate", enabled ? "1" : "0");
	}

	public void send(Map<String, String> params)
	{
		Map<String, String> hit = new HashMap<String, String>(mParams);
		hit.putAll(params);
		hits.add(hit);
	}
}
