package com.pelvobex;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Environment;
import android.util.Log;

import java.io.IOException;

public class SoundManager
{

    // MediaPlayer fuer Musik
    MediaPlayer mMusic;

	//SoundPool und Audiomanager
    private SoundPool soundPool;
    private AudioManager audioManager;

    // Resource-IDs
    private final int[] resourceIds;
    // SoundPool-IDs (wird bei init() gesetzt)
    private final int[] soundPoolIds;

    // soll der Sound ueberhaupt abgespielt werden?
    private boolean soundsOn;

    // selbst Instanz der Klasse
    public static SoundManager singleton;


    /**
     * Erstellt einen SoundManager
     * @param resourceIds IDs aller abspielbaren sounds
     */
 	public SoundManager(final int[] resourceIds)
    {
        this.resourceIds = resourceIds;
        // Parallel to resourceIds: index x holds the SoundPool ID for resourceIds[x].
        this.soundPoolIds = new int[resourceIds.length];
        this.soundsOn = true;

        // The static play() goes through this field, so the most recently constructed instance
        // receives all static calls.
        singleton = this;
    }

    /**
     * initialisiert soundpool
     * @param context
     */
    public void init(final Context context)
    {
        // At most 5 sounds play at once on the music stream.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // fuemlle alle sound-ids
        for(int x=0; x<resourceIds.length; x++)
            soundPoolIds[x] = soundPool.load(context, resourceIds[x], 100);


        mMusic   = MediaPlayer.create(Application.singleton, R.raw.intro);


        Log.d("debug", "SoundManager initialized");
    }

    /**
     * macht alle initialisierten elemente wieder frei
     */
    public void deInit()
	{
		 audioManager  = null;
	     // With soundPool null, playSound() returns false from here on.
	     soundPool.release();
	     soundPool     = null;

	     stopMusic();
	     mMusic = null;
	}

    /**
     * spielt Sound mit id ab (vgl resourceIds, array oben wird genutzt)
     * @param sound
     * @return (en)queued = true, false = nicht abgespielt
     */
    public static boolean play(final int sound)
    {
    	return singleton.playSound(sound);
    }

    public boolean playSound(final int sound)
    {
        // nicht initialisiert
        if(soundPool == null) return false;
        // Wenn vorher mit setSoundsOn(false) ausgeschaltet wurde
        if(soundsOn == false) return false;

        // Linear search by resource ID; an ID not passed to the constructor returns false.
        for (int x=0; x<resourceIds.length; x++)
        {
            if (sound == resourceIds[x])
            {
                // aktuelle lautstaerke abfragen
                float streamVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                // Volumes are the music stream's volume as a share of its maximum; priority 1, no
                // loop (0), normal rate (1). SoundPool returns stream ID 0 when playback fails.
                int streamID = soundPool.play(soundPoolIds[x], streamVolume, streamVolume, 1, 0, 1);

                // alles ok, gespielt oder enqueued
                if(streamID > 0) return true;

                return false;
            }
        }
        return false;
    }

    /**
     * stoppt die Musik
     */
    public void stopMusic()
    {
    	if(mMusic != null)
    	{
		    if(mMusic.isPlaying()) mMusic.stop();
		    mMusic.release();
    		mMusic = null;
    	}
    }

    // playe Musik vom externen speicher ab
    public void playMusic(final String filename, final boolean loop)
    {
    	// sounds on?
    	if(soundsOn)
    	{
	    	if(mMusic != null)
	    	{
	    		if(mMusic.isPlaying())
	    			mMusic.stop();
	    		mMusic.reset();
		    }
	    	else
	    	{
	    		mMusic = new MediaPlayer();
	    	}

	    	// On any error the stack trace is printed and the music stays silent.
	    	try
	    	{
				// The file is read from a folder named after the package on external storage.
				mMusic.setDataSource( Environment.getExternalStorageDirectory() + "/" + Application.singleton.getApplicationContext().getPackageName() + "/" + filename);
				mMusic.prepare();
				mMusic.setLooping(loop);
				mMusic.start();
			}
    		catch(IllegalArgumentException e) { e.printStackTrace(); }
    		catch(IllegalStateException e) { e.printStackTrace(); }
			catch (IOException e) { e.printStackTrace(); }
	    }
    }

    /**
     * Spielt Musik via resourceID ab
     * @param resource_id
     * @param loop wiederholt sich Sound
     */
    public void playMusic(final int resource_id, final boolean loop)
    {
    	if(soundsOn)
    	{
	    	try
	    	{
		    	if(mMusic != null)
		    	{
		    		if(mMusic.isPlaying()) mMusic.stop();
		    		mMusic.release();
		    	}
		    	// create() returns an already prepared player, so start() can follow directly.
		    	mMusic = MediaPlayer.create(Application.singleton, resource_id);

		    	mMusic.start();
		    	mMusic.setLooping(loop);
	    	}
	    	catch(IllegalArgumentException e) { e.printStackTrace(); }
	    	catch(IllegalStateException e) { e.printStackTrace(); }
    	}
    }

    /**
     * gibt zurueck, ob die sounds gespielt werden
     */
    public boolean isSoundsOn()
    {
    	return this.soundsOn;
    }

    /**
     * setzt fest, ob sounds gespielt werden
     * @param soundsOn
     */
    public void setSoundsOn(boolean soundsOn)
    {
    	// Only affects later play calls; music already playing keeps running.
    	this.soundsOn = soundsOn;
    }
}
