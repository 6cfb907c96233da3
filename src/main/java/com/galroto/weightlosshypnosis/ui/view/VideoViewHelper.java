/*
 * Keeps one current MediaPlayer and at most one preloaded player, each reading a raw resource by
 * name and preparing asynchronously. setVideo either switches at once or queues the next video
 * behind a current one that is still preparing or playing. Prepare and completion callbacks from
 * any player other than the current or preloaded one are ignored. The surface holder arrives
 * through the SurfaceHolder callbacks and is attached whenever both it and a prepared player
 * exist, while mPaused, set by onPause and onResume, gates starting.
 */
package com.galroto.weightlosshypnosis.ui.view;

import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galroto.weightlosshypnosis.MainActivity;

/**
 * Plays the screens' raw videos on MainActivity's surface, one at a time, and tells the listener
 * when a video is prepared and when one that does not loop has finished.
 */
public class VideoViewHelper implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener {

	public interface VideoFinishListener {
		void onVideoFinished();

		void onPrepared();
	}

	private MainActivity mActivity;
	private SurfaceView mSurface;
	private SurfaceHolder mHolder;
	private VideoFinishListener mListener;

	private MediaPlayer mPlayer;
	private boolean mPrepared = false;
	private boolean mLoop = false;
	private boolean mPaused = false;
	/**
	 * Set by setVideo without autoplay; it starts when the current video ends its pass.
	 */
	private String mNextVideo;
	private boolean mNextLoop;

	private MediaPlayer mPreloaded;
	private String mPreloadedName;
	private boolean mPreloadedReady = false;

	public VideoViewHelper(MainActivity activity, SurfaceView surface) {
		mActivity = activity;
		mSurface = surface;
		mSurface.getHolder().addCallback(this);
	}

	public void setVideoFinishListener(VideoFinishListener listener) {
		mListener = listener;
	}

	public void setVideo(String name, boolean loop, boolean autoplay) {
		// Queuing happens only without autoplay, and only while the current player is preparing or
		// playing; a prepared player that is paused or has finished is replaced at once.
		if (!autoplay && mPlayer != null && (!mPrepared || mPlayer.isPlaying())) {
			// The current video stops looping, and its completion starts this one.
			mNextVideo = name;
			mNextLoop = loop;
			if (mPrepared) {
				// An unprepared player has its looping turned off in onPrepared instead, since
				// mNextVideo is already set by then.
				mPlayer.setLooping(false);
			}
			return;
		}
		play(name, loop);
	}

	/**
	 * Prepares a video ahead, so that a later setVideo of the same name starts without waiting.
	 */
	public void preloadVideo(String name) {
		// A repeated preload of the same name keeps the player that is already preparing.
		if (name.equals(mPreloadedName)) {
			return;
		}
		if (mPreloaded != null) {
			mPreloaded.release();
		}
		mPreloadedReady = false;
		mPreloadedName = name;
		mPreloaded = create(name);
	}

	public void onResume(SurfaceView surface) {
		if (surface != mSurface) {
			mSurface.getHolder().removeCallback(this);
			mSurface = surface;
			mSurface.getHolder().addCallback(this);
		}
		mPaused = false;
		if (mPlayer != null && mPrepared && !mPlayer.isPlaying()) {
			mPlayer.start();
		}
	}

	public void onPause() {
		mPaused = true;
		if (mPlayer != null && mPrepared && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
	}

	private void play(String name, boolean loop) {
		if (mPlayer != null) {
			mPlayer.release();
		}
		mNextVideo = null;
		mLoop = loop;
		if (name.equals(mPreloadedName)) {
			mPlayer = mPreloaded;
			// A preloaded player that is still preparing later reaches onPrepared as mPlayer,
			// because it is no longer mPreloaded.
			mPrepared = mPreloadedReady;
			mPreloaded = null;
			mPreloadedName = null;
			// Its prepare callback fired while it was preloaded, so it is replayed here to attach
			// the display and start.
			if (mPrepared) {
				onPrepared(mPlayer);
			}
		} else {
			mPrepared = false;
			mPlayer = create(name);
		}
	}

	private MediaPlayer create(String name) {
		MediaPlayer player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		try {
			player.setDataSource(mActivity, Uri.parse("android.resource://" + mActivity.getPackageName() + "/raw/" + name));
			player.prepareAsync();
		} catch (Exception e) {
			Log.i("TAG", "Video failed: " + name, e);
		}
		return player;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp == mPreloaded) {
			mPreloadedReady = true;
			return;
		}
		if (mp != mPlayer) {
			return;
		}
		mPrepared = true;
		if (mHolder != null) {
			mp.setDisplay(mHolder);
		}
		// Example: setVideo("water_bg", true, false) while the logo prepares sets mNextVideo, so
		// the logo starts with looping off and its completion plays water_bg.
		mp.setLooping(mLoop && mNextVideo == null);
		if (!mPaused) {
			mp.start();
		}
		if (mListener != null) {
			mListener.onPrepared();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != mPlayer) {
			return;
		}
		// A queued video takes priority over the finish callback, so the listener hears only of a
		// non-looping video ending with nothing queued.
		if (mNextVideo != null) {
			play(mNextVideo, mNextLoop);
		} else if (!mLoop && mListener != null) {
			mListener.onVideoFinished();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		if (mPlayer != null && mPrepared) {
			mPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The player is detached from the destroyed surface; surfaceCreated reattaches it if it is
		// prepared.
		mHolder = null;
		if (mPlayer != null) {
			mPlayer.setDisplay(null);
		}
	}
}
