/*
 * Stand-in for Google Analytics v4's com.google.android.gms.analytics.HitBuilders (Play services).
 * Each builder builds the hit as a Map keyed with Measurement Protocol names (&t hit type, &ec/&ea/&el event,
 * &exd/&exf exception).
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Each builder seeds a map with its hit type under "&t"; setters add keys and return the builder,
 * and build() returns a copy that later setters leave unchanged.
 */
public class HitBuilders
{
	public static class AppViewBuilder
	{
		private final Map<String, String> mMap = new HashMap<String, String>();

		public AppViewBuilder()
		{
			mMap.put("&t", "screenview");
		}

		public Map<String, String> build()
		{
			return new HashMap<String, String>(mMap);
		}
	}

	public static class EventBuilder
	{
		private final Map<String, String> mMap = new HashMap<String, String>();

		public EventBuilder()
		{
			mMap.put("&t", "event");
		}

		public EventBuilder setCategory(String category)
		{
			mMap.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action)
		{
			mMap.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label)
		{
			mMap.put("&el", label);
			return this;
		}

		public Map<String, String> build()
		{
			return new HashMap<String, String>(mMap);
		}
	}

	public static class ExceptionBuilder
	{
		private final Map<String, String> mMap = new HashMap<String, String>();

		public ExceptionBuilder()
		{
			mMap.put("&t", "exception");
		}

		public ExceptionBuilder setDescription(String description)
		{
			mMap.put("&exd", description);
			return this;
		}

		public ExceptionBuilder setFatal(boolean fatal)
		{
			mMap.put("&exf", fatal ? "1" : "0");
			return this;
		}

		public Map<String, String> build()
		{
			return new HashMap<String, String>(mMap);
		}
	}
}
