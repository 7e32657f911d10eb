// Stand-in for the ad service's library (not rebuilt here): the banner is a plain grey strip
// that the layout inflates; requesting an ad fetches nothing.
package com.admob.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.DKGRAY);
	}

	public void requestFreshAd() {
	}
}
