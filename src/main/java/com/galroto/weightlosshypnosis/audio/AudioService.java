/*
 * Plays one audio track at a time inside a service that clients start and bind. createPlayer
 * prepares a MediaPlayer from a URI string, resumePlayer starts it, and pausePlayer and stopPlayer
 * halt it while also cancelling any fade. hideMusic runs a VolumeUpdater task that lowers the
 * volume linearly to zero over a given number of milliseconds. isBound is set in onStartCommand
 * and cleared in onDestroy, not tied to binding. Unbinding stops playback unless "setting2" is
 * true, and completion stops it and may stop the service.
 */
package com.galroto.weightlosshypnosis.audio;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.galroto.weightlosshypnosis.util.AsyncTask;
import com.galroto.weightlosshypnosis.util.Util;

public class AudioService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnErrorListener {
	private MediaPlayer mPlayer;
	private String mResource;

	private VolumeUpdater mVolumeUpdater;

	private IBinder mBinder = new MusicBinder();
	/**
	 * True from onStartCommand until onDestroy; onBind and onUnbind leave it unchanged.
	 */
	private boolean isBound = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Util.info("Service started");
		isBound = true;
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Util.info("Service destroed");
		isBound = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		// This is the same "setting2" preference AudioPlayer.stop checks, letting music continue
		// after the client unbinds.
		if (!sp.getBoolean("setting2", false)) {
			stopPlayer();
		}
		return super.onUnbind(intent);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// force to stop
		stopPlayer();

		// Only a service that was never started, or has been destroyed, stops itself here.
		if (!isBound) {
			stopSelf();
		}
	}

	public class MusicBinder extends Binder {
		public AudioService getService() {
			return AudioService.this;
		}
	}

	public void createPlayer(String resource) {
		// Asking for the track already playing is a no-op, so it does not restart. The stored name
		// may have ".mp3" appended below.
		if (isPlaynig() && (resource.equalsIgnoreCase(mResource) || (resource + ".mp3").equalsIgnoreCase(mResource))) {
			return;
		}

		// The name is stored before preparing, so resumePlayer can retry it even if preparation
		// fails.
		mResource = resource;

		if (mPlayer != null) {
			stopPlayer();
		}

		mPlayer = new MediaPlayer();

		mPlayer.setOnCompletionListener(this);
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			// For example, "track" becomes "track.mp3", while "file.obb" is kept as is.
			if (!mResource.endsWith(".mp3") && !mResource.endsWith(".obb")) {
				mResource += ".mp3";
			}
			mPlayer.setDataSource(this, Uri.parse(mResource));
			mPlayer.prepare();
		} catch (Exception e) {
			// After a failure mPlayer stays null, so isPlaynig returns false and resumePlayer will
			// try to create it again.
			mPlayer.release();
			mPlayer = null;
			e.printStackTrace();
			return;
		}

		mPlayer.setOnInfoListener(this);
		mPlayer.setOnErrorListener(this);
	}

	public void resumePlayer() {
		if (mPlayer == null) {
			// This recreates the player after stopPlayer or completion released it.
			createPlayer(mResource);
		}
		if (mPlayer != null) {
			mPlayer.start();
		}
	}

	public void pausePlayer() {
		if (mVolumeUpdater != null) {
			mVolumeUpdater.cancel(true);
			mVolumeUpdater = null;
		}

		if (mPlayer != null) {
			mPlayer.pause();
		}
	}

	public void stopPlayer() {
		if (mVolumeUpdater != null) {
			mVolumeUpdater.cancel(true);
			mVolumeUpdater = null;
		}

		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			mPlayer.release();

			mPlayer = null;
		}
	}

	public int getDuration() {
		return mPlayer == null ? 0 : mPlayer.getDuration();
	}

	public int getCurrentPosition() {
		return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
	}

	public boolean isPlaynig() {
		try {
			// A player in an illegal state is reported as not playing instead of throwing.
			return mPlayer == null ? false : mPlayer.isPlaying();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	private class VolumeUpdater extends AsyncTask<Void, Float, Void> {
		private boolean needCancel = false;
		private long timeStart;
		private long timeFading;

		private VolumeUpdater(int time) {
			// Fade length in milliseconds.
			timeFading = time;
		}

		@Override
		protected void onCancelled() {
			// The flag makes the loop in doInBackground exit on its next check.
			needCancel = true;
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Void... params) {
			timeStart = System.currentTimeMillis();

			float volume = 1.0f;

			// isPlaynig, since stopPlayer may release the player while this runs.
			while (!isCancelled() && !needCancel && isBound && isPlaynig()) {
				if (volume <= 0) {
					break;
				}

				long dt = System.currentTimeMillis() - timeStart;

				// Once the elapsed time reaches the fade length, a final 0 is sent and the loop
				// ends.
				if (dt >= timeFading) {
					publishProgress(0f);
					break;
				}
				// The volume falls linearly: with timeFading 2000, dt 500 gives 0.75 and dt 1500
				// gives 0.25.
				volume = 1f - (float) dt / (float) timeFading;
				publishProgress(volume);

				try {
					// With about 100 ms per step, a 2000 ms fade takes roughly 20 volume updates.
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Float... values) {
			float volume = values[0];
			// Progress queued before stopPlayer cancelled this fade is dropped.
			if (!isCancelled()) {
				mPlayer.setVolume(volume, volume);
			}
		}
	}

	public void hideMusic(int time) {
		if (mVolumeUpdater != null) {
			mVolumeUpdater.cancel(true);
			mVolumeUpdater = null;
		}
		// Nothing in this class sets the volume back to 1, so a faded track stays quiet until
		// createPlayer makes a new player.
		mVolumeUpdater = new VolumeUpdater(time);
		mVolumeUpdater.execute();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Util.info("Error: wat: " + what + " extra: " + extra);
		// Returning false makes MediaPlayer call onCompletion, so an error ends in stopPlayer.
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Util.info("Info: wat: " + what + " extra: " + extra);
		// Info events are only logged; false marks them as unhandled.
		return false;
	}
}
