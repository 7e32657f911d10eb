// Stand-in for the ad service's library (not rebuilt here): the listener that Intro implements.
package com.admob.android.ads;

public interface AdListener {
	void onFailedToReceiveAd(AdView ad);
	void onFailedToReceiveRefreshedAd(AdView ad);
	void onReceiveAd(AdView ad);
	void onReceiveRefreshedAd(AdView ad);
}
