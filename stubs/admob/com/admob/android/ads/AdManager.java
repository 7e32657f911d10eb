// Stand-in for the ad service's library (not rebuilt here): it keeps the test devices it is given.
package com.admob.android.ads;

public class AdManager {
	static String[] testDevices = new String[0];

	public static void setTestDevices(String[] devices) {
		testDevices = devices;
	}
}
