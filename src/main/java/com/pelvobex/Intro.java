/*
 * Starting screen: goes fullscreen, shows the layout and an ad view, plays a sound, and lets the
 * start button open the Application activity. When external storage is mounted and FileManager
 * finds files missing, the button is disabled while a background download runs. Progress arrives
 * in update on the download thread and is posted to mHandler, which updates the button on the main
 * thread and re-enables it at 100 percent.
 */
package com.pelvobex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.admob.android.ads.InterstitialAd;
import com.admob.android.ads.InterstitialAdListener;

import java.util.Observable;
import java.util.Observer;

public class Intro extends Activity implements AdListener, InterstitialAdListener,  Observer
{
	int sound = 0;
	android.widget.Button button_start;
	/**
	 * Lets the handler callback reach the activity context for the completion toast.
	 */
	private static Intro singleton;
	Handler mHandler;

	MediaPlayer mp;
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		singleton=this;
		// Created in onCreate on the main thread, so messages sent from the download thread are
		// handled there and can touch the button.
		mHandler = new Handler(new Handler.Callback() {

			public boolean handleMessage(Message msg) {
				int percent = msg.arg1;
				Log.d("INTRO:",""+percent);
				button_start.setText("Downloading "+percent+"%");
				// Only values of 100 or more end the download state; if the last reported value
				// never reaches 100, the button stays disabled.
				if(percent>=100){
					Toast.makeText(singleton.getApplicationContext(), "Download complete", Toast.LENGTH_LONG).show();
					button_start.setTextColor(Color.BLACK);
					button_start.setText("Start Atomic Blaster");
					button_start.setEnabled(true);
				}
				return false;
			}
			});
		
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.intro);
		
		
		
		
		AdManager.setTestDevices( new String[] {
                "YOUR_TEST_DEVICE_ID"
       } );

		AdView ad = (AdView) findViewById(R.id.ad);
		ad.requestFreshAd();
		
		button_start=(android.widget.Button) findViewById(R.id.startbutton);
		// Starts the game activity and finishes this one, so Back from the game does not come back
		// here.
		button_start.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(v.getContext(), Application.class);
				Intro.this.startActivityForResult(myIntent,0);
				Intro.this.finish();
			}
			
		});


		mp =MediaPlayer.create(this, R.raw.feuerware);
 
		mp.start();
		
		// Downloads are only checked when external storage is mounted, because FileManager builds
		// its folder path there. Otherwise the button stays enabled.
		if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
		{
			
			FileManager f = new FileManager(getApplicationContext());
			if(f.IsDownloadNeeded())
			{
				Toast.makeText(this, "Downloading additional files", Toast.LENGTH_LONG).show();
				button_start.setEnabled(false);
				// The observer must be registered before the thread starts so that no early
				// progress is missed.
				f.addObserver(this);
				FileManager.downloadAllThreaded(f);
				button_start.setTextColor(Color.WHITE);
				button_start.setText("Downloading 0%");
			}

		}
	}

	
	@Override
	public void onFailedToReceiveAd(AdView arg0) {
		
	}

	
	@Override
	public void onFailedToReceiveRefreshedAd(AdView arg0) {
		
	}

	
	@Override
	public void onReceiveAd(AdView arg0) {
		
	}

	
	@Override
	public void onReceiveRefreshedAd(AdView arg0) {
		
	}


	@Override
	public void onFailedToReceiveInterstitial(InterstitialAd arg0) {
		
	}


	@Override
	public void onReceiveInterstitial(InterstitialAd arg0) {
		
	}


	@Override
	protected void onDestroy() {
		// Releases the player created in onCreate; mp is assumed non-null here.
		mp.release();
		super.onDestroy();
	}

	@Override
	public void update(Observable arg0, Object arg1) {
		Log.d("INTRO:","update");
		int percent = (Integer)arg1;
		Message msg = new Message();
		msg.arg1=percent;
		mHandler.sendMessage(msg);
		
	}
	
}
