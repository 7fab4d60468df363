/*
 * Wraps one SoundPool that plays on the music stream with up to four sounds at once. initSounds
 * must be called first; until then mIsInit is false and every other method returns without doing
 * anything. Sounds are registered either by integer index from a resource or by filename from an
 * asset descriptor, each mapped to the sample ID that SoundPool.load returns; filename sounds also
 * keep their last stream ID so stopSound can stop them. Every method except initSounds swallows
 * exceptions, so a missing key or a failed load makes the call do nothing.
 */
package com.syvalin.mxlock;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/*
 * Sound Manager Class - Loads Sound files and plays them.
 */

public class MxLockSoundManager
{
	/**
	 * Index to sample ID, filename to sample ID, and filename to the current stream ID, which is
	 * -1 when nothing is playing.
	 */
	private SoundPool mSoundPool; 
	private HashMap<Integer, Integer> mSoundPoolMap; 
	private HashMap<String, Integer> mSoundPoolStringMap; 
	private HashMap<String, Integer> mSoundPoolStreamID; 
	private AudioManager  mAudioManager;
	private Context mContext;
	private boolean mIsInit;
	
	/**
	 * Constructor. Sounds can be used only after initSounds has been called.
	 */
	public MxLockSoundManager() {
		mIsInit = false;
	}

	public void initSounds(Context theContext) { 
		mContext = theContext; 
		// Releasing the old pool lets initSounds run again; the maps are then recreated, so all
		// earlier sounds must be added again.
		if (mSoundPool != null) mSoundPool.release();
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0); 
		mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
			}
		});
		mSoundPoolStringMap = new HashMap<String, Integer>(); 
		mSoundPoolStreamID = new HashMap<String, Integer>(); 
		mSoundPoolMap = new HashMap<Integer, Integer>(); 
		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		mIsInit= true;
		
	}



	/**
	 * Add a new Sound to the SoundPool.  
	 * @param Index - Index position of an existing sound to be replaced.<br>
	 * @param SoundID - Resource ID of the sound to add.
	 */
	public void addSound(int Index, int SoundID) {
		if (mIsInit) {
			try {
				// load returns a sample ID right away and decodes in the background; the listener
				// does nothing, so a play call made before loading finishes can produce no sound.
				mSoundPoolMap.put(Index, mSoundPool.load(mContext,SoundID, 1));
			} catch(Exception e) {
				
			}
		}
	}

	public void addSound(String filename, AssetFileDescriptor afd) {
		if (mIsInit) {
			try {
				mSoundPoolStringMap.put(filename, mSoundPool.load(afd, 1));
				// -1 marks the sound as not playing.
				mSoundPoolStreamID.put(filename, -1);
			} catch(Exception e) {
				
			}
		}
	}

	/**
	 * Plays a Sound
	 * @param index - Index of the sound to play
	 */   
	public void playSound(int index) { 
		if (mIsInit) {
			try {
				// Sound is skipped in silent or vibrate ringer mode.
				if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
				{
					return;
				}
				float streamVolumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
				mSoundPool.play(mSoundPoolMap.get(index), streamVolumeCurrent, streamVolumeCurrent, 1, 0, 1f);
			} catch(Exception e) {
				
			}
		}
	} 

	public void playSound(String filename, int loop) { 
		if (mIsInit) {
			try {
				if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
				{
					return;
				}
				float streamVolumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
				// The loop count follows SoundPool: 0 plays once, -1 loops forever. The returned
				// stream ID is stored so stopSound can find it.
				int stereamid = mSoundPool.play(mSoundPoolStringMap.get(filename), streamVolumeCurrent, streamVolumeCurrent, 1, loop, 1f);
				mSoundPoolStreamID.put(filename, stereamid);
			
			} catch(Exception e) {
				
			}
		}
	} 
	
	public void stopSound(String filename)
	{
		if (mIsInit) {
			try {
				// An unknown filename unboxes null and throws, which is caught. Only IDs above 0
				// are stopped, and the entry is reset to -1 afterwards.
				int steamID = mSoundPoolStreamID.get(filename);
				if ( steamID > 0)
				{
					mSoundPool.stop(steamID);
					mSoundPoolStreamID.put(filename, -1);
				}
			} catch(Exception e) {
				
			}
			
		}
	}

	/**
	 * Plays a Sound, with looping
	 * @param index - Index of the sound to play
	 */   
	public void playLoopedSound(int index) { 
		if (mIsInit) {
			try {
				// Loops forever at the ring stream's volume and, unlike playSound, skips the
				// ringer mode check.
				float streamVolumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_RING); 
				mSoundPool.play(mSoundPoolMap.get(index), streamVolumeCurrent, streamVolumeCurrent, 1, -1, 1f);
			} catch(Exception e) {
				
			}
		}
	}
		
	public void volumeUp(int streamType) {
		if (mIsInit) {
			try {
				float curVol = mAudioManager.getStreamVolume(streamType); 
				float maxVolume = mAudioManager.getStreamMaxVolume(streamType);
		        // Raises the volume by one step up to the maximum: for example, 14 of 15 becomes
		        // 15, and 15 stays 15. FLAG_PLAY_SOUND makes the system play a feedback tone.
		        if (curVol < maxVolume)
		            mAudioManager.setStreamVolume(streamType, (int)curVol+1, AudioManager.FLAG_PLAY_SOUND);
			}catch(Exception e) {
				
			}
		}
	}
	
	public void volumeDown(int streamType) {
		if (mIsInit) {
			try {
				float curVol = mAudioManager.getStreamVolume(streamType); 
		        // Lowers the volume by one step and stops at 0.
		        if (curVol > 0)
		            mAudioManager.setStreamVolume(streamType, (int)curVol-1, AudioManager.FLAG_PLAY_SOUND);
			}catch(Exception e) {
				
			}
		}
	}
}
