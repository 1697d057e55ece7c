package teldetra.conqueror;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Wraps one SoundPool with sounds keyed by caller-chosen indexes. initSounds must run before any
 * other method, or the fields are still null.
 */
public class SoundManager {

	private SoundPool mSoundPool;
	private HashMap<Integer, Integer> mSoundPoolMap;
	private HashMap<Integer, Integer> mStreamMap;
	private AudioManager  mAudioManager;
	private Context mContext;
	
	public void initSounds(Context theContext) { 
	     mContext = theContext;
	     // At most two streams play at once; starting a third makes SoundPool stop one of the
	     // others.
	     mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
	     mSoundPoolMap = new HashMap<Integer, Integer>();
	     mStreamMap = new HashMap<Integer, Integer>();
	     mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	//Populate the SoundPoolMap.
	public void addSound(int index,int SoundID)
	{ mSoundPoolMap.put(index, mSoundPool.load(mContext, SoundID, 1));
	  // Stream 0 stands for "not playing": stopping it does nothing.
	  mStreamMap.put(index, 0);
	}
	
	//Play having a single volume
    public void playSound(int index) {

	    float streamVolumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    float streamVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    // Example: at volume 10 of 15 this is 10/15 = 0.67.
	    float volume = streamVolumeCurrent / streamVolumeMax;
		   
       // An index never passed to addSound gives null here, and unboxing it throws
       // NullPointerException.
       mStreamMap.put(index, mSoundPool.play(mSoundPoolMap.get(index), volume, volume, 1, 0, 1f));
    
    }
    
    //Play having a single volume
    public void playLoopedSound(int index) {

	    float streamVolumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    float streamVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    float volume = streamVolumeCurrent / streamVolumeMax; 
		   
       // A loop count of -1 repeats until the stream is stopped.
       mStreamMap.put(index, mSoundPool.play(mSoundPoolMap.get(index), volume, volume, 1, -1, 1f));
    
    }
    
  //Play having a single volume with a particular defined number of repeat times
    public void playSoundTimes(int index, int piPlay) {

	    float streamVolumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    float streamVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    float volume = streamVolumeCurrent / streamVolumeMax;
		   
       // SoundPool's loop count is extra repeats, so piPlay=3 gives loop 2 and three plays in all.
       mStreamMap.put(index, mSoundPool.play(mSoundPoolMap.get(index), volume, volume, 1, piPlay-1, 1f));
    
    }
    
    
  //Fade the volume down, then stop
    public void StopSound(int index) {
         
    	float volume = 0.05f;
    	
    	mSoundPool.setVolume(mStreamMap.get(index), volume, volume);
		
		try {
			// Both sleeps block the calling thread for about 500 ms in total.
			Thread.sleep(300);
			
			volume = 0.02f;
			mSoundPool.setVolume(mStreamMap.get(index), volume, volume);
			
			Thread.sleep(200);
	     	
		} catch (InterruptedException e) {
			CrashReport.ReportToServer(e);
		}     
      
		mSoundPool.stop(mStreamMap.get(index));
    }
    
    public void ReleaseSound()
    {
    	mSoundPool.release();
    }
        
}
