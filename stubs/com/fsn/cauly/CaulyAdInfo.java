/*
 * Stand-in for the Cauly ad SDK's com.fsn.cauly.CaulyAdInfo (no registry serves the SDK).
 * What CaulyAdInfoBuilder / CaulyNativeAdInfoBuilder make. The stand-in views show the same placeholder
 * whatever the settings, so none are kept; nothing is sent anywhere.
 */
package com.fsn.cauly;

public class CaulyAdInfo
{
	public enum Orientation
	{
		PORTRAIT
	}

	public enum Direction
	{
		LEFT
	}

	CaulyAdInfo()
	{
	}
}
