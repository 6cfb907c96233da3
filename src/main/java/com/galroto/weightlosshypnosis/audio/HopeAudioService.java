/*
 * Plays one bundled raw audio resource on a loop through a MediaPlayer held by a service that is
 * both started and bound. Clients bind, get the instance through MusicBinder, and call
 * resumePlayer, stopPlayer or isPlaynig. The player is torn down, and the service stopped, when
 * the finish broadcast arrives or when a client unbinds while the "setting2" preference is false.
 * isBound is set in onStartCommand and cleared in onDestroy, and it decides whether stopPlayer
 * also stops the service.
 */
package com.galroto.weightlosshypnosis.audio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.galroto.weightlosshypnosis.util.Util;

public class HopeAudioService extends Service implements MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener{

	private MediaPlayer mPlayer;
	private static final String HOPE_PATH = "android.resource://com.galroto.weightlosshypnosis/raw/hope";
	
	public static final String INTENT_ACTION_FINISH = "com.galroto.weightloss.ACTIVITY_IS_FINISHING";

	/**
	 * Registered in onStartCommand and unregistered by whichever of FinishReceiver or onUnbind
	 * runs first; unregistering an already unregistered receiver throws IllegalArgumentException,
	 * which the try/catch blocks absorb.
	 */
	private FinishReceiver mReceiver = new FinishReceiver();

	private class FinishReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			stopPlayer();
			try {
				unregisterReceiver(mReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			stopSelf();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Util.info("Service started");
		// Set on start rather than in onBind, so a service that is only bound and never started
		// stops itself as soon as stopPlayer releases the player.
		isBound = true;

		IntentFilter iF = new IntentFilter(INTENT_ACTION_FINISH);
		registerReceiver(mReceiver, iF);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Util.info("Service destroed");
		isBound = false;
		super.onDestroy();
	}

	private boolean isBound = false;

	private IBinder mBinder = new MusicBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// When "setting2" is true, playback keeps going after the client unbinds, and only the
		// finish broadcast ends it.
		boolean backgound = getSharedPreferences(getPackageName(),
				MODE_PRIVATE).getBoolean("setting2", false);
		if (!backgound) {
			stopPlayer();
			try {
				unregisterReceiver(mReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			stopSelf();
		}
		return super.onUnbind(intent);
	}


	public class MusicBinder extends Binder {
		public HopeAudioService getService() {
			return HopeAudioService.this;
		}
	}

	public void createPlayer() {
		// An already running loop is left alone rather than restarted from the beginning.
		if (isPlaynig()) {
			return;
		}
		if (mPlayer != null){
			stopPlayer();
		}
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			mPlayer.setDataSource(HopeAudioService.this,
					Uri.parse(HOPE_PATH));
			// prepare is synchronous, so the player can be started as soon as this method returns.
			mPlayer.prepare();
			mPlayer.setLooping(true);
		} catch (Exception e) {
			// On any setup failure the player is released and left null, so callers can see that
			// nothing was created.
			mPlayer.release();
			mPlayer = null;
			e.printStackTrace();
			return;
		}
		mPlayer.setOnInfoListener(this);
		mPlayer.setOnErrorListener(this);
	}

	public void resumePlayer(){
		if(mPlayer == null){
			createPlayer();
		}
		// Still null when createPlayer failed.
		if(mPlayer != null){
			mPlayer.start();
		}
	}

	public void stopPlayer(){
		if(mPlayer!=null){
			// stop is only valid while playing, but release works from any state, so the player is
			// always freed.
			if(mPlayer.isPlaying()){
				mPlayer.stop();
			}
			mPlayer.release();
			mPlayer = null;
			if(!isBound){
				stopSelf();
			}
		}
	}

	public boolean isPlaynig(){
		boolean playing = false;
		// isPlaying can throw IllegalStateException on a player in an invalid state; that case is
		// reported as not playing.
		try{
			if(mPlayer!=null && mPlayer.isPlaying()){
				playing = true;
			}
		}catch (IllegalStateException e){
		}
		return playing;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Util.info("Error: what: " + what + " extra: " + extra);
		return false;
	}
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Util.info("Info: what: "+ what + " extra: " + extra);
		return false;
	}
}
