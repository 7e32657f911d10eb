/*
 * Hosts the game as a full-screen Android activity whose layout holds the ApplicationView, which
 * creates and runs the ApplicationThread game loop. Key events go to InputManager first. The
 * options menu pauses StateGame while open and quits through the game thread. On onStop and
 * onDestroy, deInit stops and joins the current game thread, shuts down sound and clears the
 * static singletons the other classes use to reach each other.
 */
package com.pelvobex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

public class Application extends Activity {
	public static final boolean DIRECT_CLICK = true; 
	private ApplicationThread mGameThread;	
	private ApplicationView mGameView;
	public static Application singleton;
	private static final int MENU_QUIT = 2;
	private static final int MENU_ABOUT = 3;
	private static final int MENU_SOUND = 4;
	public static final String PREFS_NAME ="atomic_blaster";
	Vibrator mVibrator;
	Handler mHandler;
	
	public Application() {
		// The static singleton is set as soon as the activity object exists, before onCreate, so
		// the game thread and menu code can reach it through Application.singleton.
		singleton = this;
		
		mHandler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {				
				showMessage("test","test");
				return false;
			}
		});
		
	}
	
	public SharedPreferences getSharedPreferences() {
		// Private preferences file named by PREFS_NAME, so callers need not repeat the name and
		// mode.
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}
	
    /* Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
                
        
        setContentView(R.layout.main);	        
                
        // Inflating the layout runs the ApplicationView constructor, which already built the game
        // thread, so the thread is read from the view here.
        mGameView = (ApplicationView)findViewById(R.id.Gamespiel);
        mGameThread = mGameView.mThread;        
   
        mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
    
        Log.d("debug","STARTED APPLICATION");
    }
        
	public void showMessage(String title, String content) {        
        new AlertDialog.Builder(singleton)
        .setTitle("Warning")
        .setMessage("Sounds are affecting the interfearing with the orientation sensor on the G1,G2. If you want to use sounds, you should change the controls to 'trackball'")
        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        })
        .show();      		
	}
        
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// InputManager gets each key event first; the default activity handling runs only if
    	// InputManager did not consume it.
    	boolean ret = event.dispatch(InputManager.singleton);
    	
    	if (!ret) ret = super.dispatchKeyEvent(event);
    	return ret; 
    	
    }
	
	@Override
	protected void onStart() {
		Log.d("debug","onStart");
		super.onStart();		
	}
    
	public void openPage() {		
  	    Intent i = new Intent(Intent.ACTION_VIEW);  		        
  	    Uri u = Uri.parse("http://www.studio.example");
  	    i.setData(u);
  	    startActivity(i);		
	} 
	
    @Override
    protected void onResume() {
    	Log.d("debug","onResume");    	
    	super.onResume();    	
    }
    
    @Override    
    protected void onStop() {
    	Log.d("debug","onStop");       	    
    	// onStop and onDestroy both call deInit; a second call finds the thread singleton already
    	// null and only clears the other references again.
    	deInit();
    	super.onStop();
    }
    
    @Override
    protected void onDestroy() {   
    	Log.d("debug","onDestroy");
    	deInit();
    	singleton = null;    	
		super.onDestroy();
    }
    
    @Override
    protected void onPause() {
    	Log.d("debug","onPause");
    	super.onPause();
    }
    
    public void deInit() {    	    	
    	// The view starts a new thread each time its surface comes back, so the newest one is
    	// stopped, and waited for, before the singletons it uses are cleared.
    	mGameThread = ApplicationThread.singleton;
    	if (mGameThread != null && mGameThread.isAlive()) {
    		mGameThread.setRunning(false);
    		try {
    			// An interrupted join is ignored, and cleanup continues.
    			mGameThread.join();
    		} catch (InterruptedException e) {
    		}
    	}     	
    	//Clear references
    	mGameThread = null;
    	mGameView = null;
    	
    	if (SoundManager.singleton != null) {
    		SoundManager.singleton.deInit();
    	}    	
    	// Clearing SoundManager.singleton is what makes the next ApplicationThread constructor
    	// rebuild the sound, object, input and state managers.
    	SoundManager.singleton = null;
    	
    	ApplicationThread.singleton = null;
    	ApplicationView.singleton = null;
    	InputManager.singleton = null;
    	Map.singleton = null;
    	ObjectManager.singleton = null;    	
    	StateFinish.singleton = null;
    	StateGame.singleton = null;
    	StateIntro.singleton = null;
    	StateManager.singleton = null;
    	StateMap.singleton = null;
    	StateMenu.singleton = null;
    	StateOptions.singleton = null;
    	StateTutorial.singleton = null;
    	StateWrongResolution.singleton = null;
    	
    	System.gc();   	    	
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		 							
        menu.add(Menu.NONE,MENU_QUIT,Menu.NONE,"Quit");				
        menu.add(Menu.NONE,MENU_ABOUT,Menu.NONE,"About");   			   		
		return super.onCreateOptionsMenu(menu);
	}		
	
	@Override
	public boolean onMenuOpened (int featureId, Menu menu) { 
		//Pause game while the menu is open
		StateGame.singleton.mPause = true;
		return super.onMenuOpened(featureId, menu);
	}
	
	@Override
	public void onPanelClosed (int featureId, Menu menu) {
		// Closing the menu resumes the game, pairing with onMenuOpened.
		StateGame.singleton.mPause = false;
		Log.d("debug","Panel Closed");
		super.onPanelClosed(featureId, menu);	
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {								
			case MENU_QUIT:
				// quit stops the game loop and finishes the activity; the About item does the same
				// after Application.openPage launches a browser.
				ApplicationThread.singleton.quit(false);
			break;						
			case MENU_ABOUT: {
				ApplicationThread.singleton.quit(true);
			}	
			break;
			case MENU_SOUND:
				// The sound item flips both the stored option and its check mark, then resumes the
				// game that onMenuOpened paused.
				if (item.isChecked()) {
					StateOptions.setSound(false);
					item.setChecked(false);
				} else {
					StateOptions.setSound(true);
					item.setChecked(true);
				}				
				StateGame.singleton.mPause = false;
			break;
		}
		return super.onOptionsItemSelected(item);
	}	
}
