// Stand-in for the ad service's library (not rebuilt here): the interstitial listener that Intro implements.
package com.admob.android.ads;

public interface InterstitialAdListener {
	void onFailedToReceiveInterstitial(InterstitialAd ad);
	void onReceiveInterstitial(InterstitialAd ad);
}
