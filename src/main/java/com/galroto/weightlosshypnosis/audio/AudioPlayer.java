/*
 * Plays the app's audio in three ways: short effects from a SoundPool preloaded with five raw
 * resources, other raw tracks through a local MediaPlayer, and the track named by the sound_hope
 * string through a bound HopeAudioService. onResume starts and binds the service, and onPause
 * unbinds it. When the service connects, it starts that track if the "hope_playing" preference
 * allows and this class has not flagged it as playing. play switches between the local player and
 * the service. It keeps isHopePlaying and isHopeNeededToPlay in step so isHopePlaying() can still
 * answer while unbound.
 */
package com.galroto.weightlosshypnosis.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.IBinder;

import com.galroto.weightlosshypnosis.R;

import java.util.HashMap;

public class AudioPlayer {

	private static final int[] SOUND_IDS = { R.raw.swipe, R.raw.bathtub1, R.raw.bathtub2, R.raw.bathtub3, R.raw.bathtub4 };
	private static final String RAW_PATH = "android.resource://com.galroto.weightlosshypnosis/raw/";

	private Context context;

	private HopeAudioService mService;
	/**
	 * isHopePlaying means this class started the service track; isHopeNeededToPlay means the track
	 * was requested, even before the service is bound.
	 */
	private boolean mBound, isHopePlaying, isHopeNeededToPlay = true;

	private SharedPreferences mPrefs;

	private HashMap<Integer, Integer> mSoundMap;
	private SoundPool mSounds;
	private MediaPlayer mPlayer;

	public AudioPlayer(Context context) {
		super();

		this.context = context;

		mPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

		createSoundPool();
	}

	public void onResume() {
		if (!mBound) {
			Intent intent = new Intent(context, HopeAudioService.class);
			context.startService(intent);
			// Starting the service before binding keeps it running after a later unbind, until it
			// is stopped.
			context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	public void onPause() {
		if (mBound && context != null) {
			try {
				// The flag is cleared first, so it stays false even when unbindService throws and
				// the exception is swallowed.
				mBound = false;
				context.unbindService(mConnection);
			} catch (Exception e) {
			}
		}
	}

	private void createSoundPool() {
		mSoundMap = new HashMap<Integer, Integer>();
		// At most 4 effects sound at once.
		mSounds = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

		for (int sound : SOUND_IDS) {
			// load is asynchronous; the returned sample ID is kept per resource so playSound can
			// look it up.
			int soundId = mSounds.load(context, sound, 0);
			mSoundMap.put(sound, soundId);
		}
	}

	/**********************************************************************/
	// GENERAL PLAYER
	/**********************************************************************/

	public void play(String resource, boolean isIntro) {
		if (mPlayer != null) {
			stop(false);
		}

		// Only the sound_hope name goes to the service; any other name is treated as a raw
		// resource and played locally.
		if (resource.equals(context.getString(R.string.sound_hope))) {
			isHopeNeededToPlay = true;
			// the service may not be connected yet
			if (mBound) {
				mService.createPlayer();
				mService.resumePlayer();
				isHopePlaying = true;
			} else {
				// The track is started later in onServiceConnected, which overwrites
				// isHopeNeededToPlay from the "hope_playing" preference.
				isHopePlaying = false;
			}
		} else {
			mPlayer = new MediaPlayer();
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				mPlayer.setDataSource(context, Uri.parse(RAW_PATH + resource));
				mPlayer.prepare();
				mPlayer.setVolume(1.0f, 1.0f);
				// Intro tracks loop until stop() is called. A player that failed to prepare is not
				// started.
				mPlayer.setLooping(isIntro);
				mPlayer.start();
			} catch (Exception e) {
			}

			// clear service state
			if (mBound && isHopePlaying) {
				// A local track replaces the service track, so the service one is stopped.
				mService.stopPlayer();
				isHopePlaying = false;
			}
			// With both flags false, isHopePlaying() reports false while unbound.
			isHopeNeededToPlay = false;
			isHopePlaying = false;
		}
	}

	public void stop(boolean isPaused) {
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			mPlayer.release();
			mPlayer = null;
		}

		if (mBound && isHopePlaying) {
			SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
			// When pausing, a true "setting2" leaves the service track playing; otherwise it is
			// stopped just as on a full stop.
			if (isPaused) {
				if (!sp.getBoolean("setting2", false)) {
					mService.stopPlayer();
					isHopePlaying = false;
				}
			} else {
				mService.stopPlayer();
				isHopePlaying = false;
			}
		}
	}

	public void release() {
		// Marking unbound keeps stop() and play() from calling the service afterwards.
		mBound = false;

		mSoundMap = null;
		if (mSounds != null) {
			mSounds.release();
		}
		mSounds = null;
	}

	public void playSound(int resource) {
		// "water_sound_playing" defaults to true, so effects play unless it is turned off.
		if (mPrefs.getBoolean("water_sound_playing", true)) {
			if (mSoundMap == null) {
				mSoundMap = new HashMap<Integer, Integer>();
			}
			if (mSounds == null) {
				createSoundPool();
			}

			// A resource outside SOUND_IDS is loaded on first use; because loading is
			// asynchronous, that first play may be silent.
			if (!mSoundMap.containsKey(resource)) {
				int soundId = mSounds.load(context, resource, 0);
				mSoundMap.put(resource, soundId);
			}
			float volume = 1.0f;
			// The arguments are priority 100, loop 0 (play once) and rate 1 (normal speed).
			mSounds.play(mSoundMap.get(resource), volume, volume, 100, 0, 1f);
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBound = false;
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HopeAudioService.MusicBinder binder = (HopeAudioService.MusicBinder) service;
			mService = binder.getService();
			mBound = true;

			// The preference defaults to true, so the track starts on first connection.
			isHopeNeededToPlay = mPrefs.getBoolean("hope_playing", true);
			if (isHopeNeededToPlay && !isHopePlaying) {
				mService.createPlayer();
				mService.resumePlayer();
				isHopeNeededToPlay = true;
				isHopePlaying = true;
			}
		}
	};

	public boolean isHopePlaying() {
		// While unbound, a pending request counts as playing.
		return mBound ? mService.isPlaynig() : (isHopePlaying || isHopeNeededToPlay);
	}

}
