/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest. Carries nothing; built by its Builder.
 */
package com.google.android.gms.ads;

public class AdRequest
{
	private AdRequest()
	{
	}

	public static final class Builder
	{
		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
