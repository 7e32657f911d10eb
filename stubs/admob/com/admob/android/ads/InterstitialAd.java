// Stand-in for the ad service's library (not rebuilt here): an interstitial ad, which never arrives.
package com.admob.android.ads;

public class InterstitialAd {
}
