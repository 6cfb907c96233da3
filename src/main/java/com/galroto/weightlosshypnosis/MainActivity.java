/*
 * Hosts the app's only screen: it swaps splash, main and visualizer fragments into one content
 * container, owns the audio player, video helper, stones manager and purchase helper, and wires in
 * ads, analytics and push messages. Services start and stop in lifecycle pairs (onStart/onStop,
 * onResume/onPause), and the push receivers are dropped in onPause and registered again in
 * onResume. Fragments call back here to play sounds, switch screens and reach shared helpers.
 * Purchase results go from the helper through onPurchaseConfirmed and onInventoryGot into the
 * stones manager.
 */
package com.galroto.weightlosshypnosis;

import java.util.Set;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;
import com.flurry.android.FlurryAgent;
import com.galroto.weightlosshypnosis.audio.AudioPlayer;
import com.galroto.weightlosshypnosis.models.Stone;
import com.galroto.weightlosshypnosis.models.StonesManager;
import com.galroto.weightlosshypnosis.storage.Preferences;
import com.galroto.weightlosshypnosis.ui.MainScreen;
import com.galroto.weightlosshypnosis.ui.SplashScreen;
import com.galroto.weightlosshypnosis.ui.VisualizerFragment;
import com.galroto.weightlosshypnosis.ui.view.VideoViewHelper;
import com.galroto.weightlosshypnosis.util.ChartBoostAds;
import com.galroto.weightlosshypnosis.util.DebugHandler;
import com.galroto.weightlosshypnosis.util.iap.Inventory;
import com.galroto.weightlosshypnosis.util.iap.Purchase;
import com.galroto.weightlosshypnosis.util.iap.PurchaseHelper;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;

public class MainActivity extends FragmentActivity implements TapjoyDisplayAdNotifier, PurchaseHelper.PurchaseResponseListener {

  /**
   * Preference keys; SETTING_HOPE_PLAY (default true when absent) gates the looping background
   * sound and the main screen's restart_music argument.
   */
  public static final String SETTING_WATER_SOUND = "water_sound_playing";
  public static final String SETTING_HOPE_PLAY = "hope_playing";
  public static final String SETTING_BACKGROUND_PLAY = "setting2";
  public static final String AGREEMENT1 = "agreement1";
  public static final String AGREEMENT2 = "agreement2";   
  /**
   * What the content container shows now; back handling and onResume branch on its type, and it is
   * null while only the splash screen is up.
   */
  private Fragment currentFragment;
  private MainScreen mainFragment;
  /**
   * Pool for playRandomSound; its index range 0..3 must match the four entries here.
   */
  private int[] mSounds = {R.raw.bathtub1, R.raw.bathtub2, R.raw.bathtub3, R.raw.bathtub4};
  /**
   * Time in milliseconds of the last random sound; starting at 0 lets the first call always play.
   */
  private long mLastSound = 0;
  private FrameLayout mAdsView;
  private AudioPlayer mPlayer;
  private StonesManager mStonesManager;
  private VideoViewHelper mVideoHelper;
  private PurchaseHelper mPurchaseHelper;
  private Inventory mInventory;
  private String mUserId;
  /**
   * Set after the first inventory is applied, so later inventory callbacks are ignored for this
   * activity's lifetime.
   */
  private boolean mRestoredPurchases = false;
  private AlertDialog mRateDialog;


  
	/**
	 * Push registration events come through here and go through the same logging path as launch
	 * intents.
	 */
	BroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver() {
    @Override
    public void onRegisterActionReceive(Context context, Intent intent) {
      checkMessage(intent);
    }
  };
	
	private BroadcastReceiver mPushMessageReceiver = new BasePushMessageReceiver() {
    @Override
    protected void onMessageReceive(Intent intent) {
      showMessage("push message is " + intent.getExtras().getString("pw_data_json_string"));
    }
  };
  
  /**
   * Order matters: the layout must be set before the ad container and video surface are looked up.
   * The player must exist before showSplashScreen plays the sound. The launch intent is checked
   * last so a notification that opened the app gets logged.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    
    prepareRateDialog();
    
    //make call to connect to Tapjoy service. Pass in app id and secret key
    TapjoyConnect.requestTapjoyConnect(this, getString(R.string.FAPJOY_API_KEY), getString(R.string.FAPJOY_API_SECRET));
    
    // Replaces the process-wide handler for uncaught exceptions on every thread.
    Thread.setDefaultUncaughtExceptionHandler(new DebugHandler());
    mAdsView = (FrameLayout) findViewById(R.id.spam);
    // The ad service answers through getDisplayAdResponse, which fills the ad strip.
    TapjoyConnect.getTapjoyConnectInstance().getDisplayAd(this, this);

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    mPlayer = new AudioPlayer(this);
    
    initVideo();
    ChartBoostAds.init(this);

    showSplashScreen();
    mPurchaseHelper = new PurchaseHelper(this);
    mPurchaseHelper.setListener(this);
    
    registerReceivers();
    PushManager pushManager = new PushManager(this, getString(R.string.poh_wosh_app_id), getString(R.string.poh_wosh_sender_id));
    pushManager.onStartup(this);
    
    checkMessage(getIntent());
    
  }

  @Override
  protected void onDestroy() {
    // A failure while tearing down the purchase helper is only printed, so super.onDestroy always
    // runs.
    try {
      mPurchaseHelper.onDestroy();
    } catch(Exception e) {
      e.printStackTrace();
    }
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Pass on the activity result to the helper for handling
    if(mPurchaseHelper != null) {
      // The helper returns false for request codes it did not start; only those reach the
      // framework.
      if (!mPurchaseHelper.handleActivityResult(requestCode, resultCode, data)) {
        // not handled, so handle it ourselves
        super.onActivityResult(requestCode, resultCode, data);
      }
    }
  }
  

  @Override
  protected void onStart() {
      super.onStart();
      ChartBoostAds.onStart();
      FlurryAgent.onStartSession(this, getString(R.string.FLURRY_API_KEY));
      // Goes through the lazy getter because a fragment may already have created the manager.
      getStonesManager().start();
  }

  @Override
  protected void onStop() {
      super.onStop();
      // The broadcast fires only when the activity is really ending, not when it is merely hidden.
      if (isFinishing())
      {
          Intent finish = new Intent("com.galroto.weightloss.ACTIVITY_IS_FINISHING");
          sendBroadcast(finish);
      }
      mPlayer.release();
      ChartBoostAds.onStop();
      FlurryAgent.onEndSession(this);
      mStonesManager.stop();
  }
  
  @Override
  public void onBackPressed () 
  {    
    // The ad library gets first chance at the back press; if it reports true, nothing else
    // happens.
    if ( !ChartBoostAds.IsOnBackPressed() )
    {    
      // A MainScreen that returns true has handled back itself, so the activity is not closed.
      if ( (currentFragment instanceof MainScreen) && ((MainScreen)currentFragment).onBackPressed() )
        return;
      super.onBackPressed();
    }
  }

  @Override
  protected void onResume() 
  {
    super.onResume();
    
    // Storing false here makes the next showMainScreen pass restart_music=false.
    if ( currentFragment != null && currentFragment instanceof VisualizerFragment )
       getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putBoolean(SETTING_HOPE_PLAY, false).commit();
    
    // Undoes onPause's default stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    mPlayer.onResume();
    mVideoHelper.onResume((SurfaceView)findViewById(R.id.videoSucchkaNahui));
    registerReceivers();
  }
  
  @Override
  protected void onPause() 
  {
    super.onPause();
    // Sound is stopped whenever the screen leaves the foreground.
    mPlayer.stop(true);
    mPlayer.onPause();
    mVideoHelper.onPause();
    
    // Volume keys go back to default behaviour while paused.
    setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    unregisterReceivers();
  }
  
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    
    // Set first so that resetIntentValues, which reads getIntent, strips the extra from this new
    // intent.
    setIntent(intent);
    
    checkMessage(intent);
    
    // Afterwards an empty intent replaces it, so a later getIntent cannot log the same push again.
    setIntent(new Intent());
  }
  
  /**
   * Synchronized lazy creation, so callers on any thread share a single manager.
   */
  public synchronized StonesManager getStonesManager() 
  {
      if (mStonesManager == null) {
        mStonesManager = new StonesManager(this);
      }
      
      return mStonesManager;
  }
  
  /**
   * newFrag true adds the logo and skips the rate prompt; false hides the logo, forwards
   * needAll11Dialog and may show the rate dialog.
   */
  public void showMainScreen(boolean newFrag, boolean needAll11Dialog) 
  {
    mainFragment = new MainScreen();
    Bundle b = new Bundle();
    b.putBoolean("restart_music",getSharedPreferences(getPackageName(),Context.MODE_PRIVATE)
            .getBoolean(SETTING_HOPE_PLAY, true));
    if (!newFrag) {
      b.putBoolean("show_logo", false);
      b.putBoolean("need_all_11", needAll11Dialog);
      showRateDialog();
    }
    else
        b.putBoolean("show_logo", true);
    
    mainFragment.setArguments(b);
	  
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    ft.replace(R.id.content, mainFragment);
    ft.commit();
    currentFragment = mainFragment;        
  }
  
  public void startVideo(Stone stone)
  {
      VisualizerFragment video = new VisualizerFragment();
      Bundle args = new Bundle();
      args.putString("music_resource", stone.getAudio());
      args.putString("buy_id", stone.getBuyId());
      args.putInt("video_resource", getVideo(stone.getBuyId()));
      video.setArguments(args);
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.replace(R.id.content, video);
      ft.commit();
      currentFragment = video;
  }
  
  /**
   * Maps a purchase id to a video resource by position: ids[i] pairs with videos[i], compared
   * case-insensitively. For example, with ids {"a","b"} the id "B" returns videos[1]. A null id or
   * no match gives 0.
   */
  private int getVideo(String buyId)
  {
      if (buyId != null)
      {
          final int videos[] = getResources().getIntArray(R.array.stone_videos);
  
          final String ids[] = getResources().getStringArray(R.array.stone_ids);
          for (int i=0;i < ids.length;i++)
              if (buyId.equalsIgnoreCase(ids[i]))
                  return videos[i];
      }
      return 0;
  }
  
  private void initVideo()
  {
      mVideoHelper = new VideoViewHelper(this,(SurfaceView)findViewById(R.id.videoSucchkaNahui));
  }
  
	private void showSplashScreen()
	{
	  // currentFragment stays unset here until showMainScreen or startVideo runs.
	  play(getString(R.string.sound_hope), true);
		SplashScreen splashScreen = new SplashScreen();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.content, splashScreen);
		ft.commit();   
	}
	
	/**
	 * Throttled: a call within 300 ms of the previous played sound is dropped. For instance, a
	 * call 250 ms after the last one does nothing.
	 */
	public void playRandomSound()
  {
	  if (System.currentTimeMillis() - mLastSound > 300)
	  {
      // Math.random() is below 1, so num is 0 to 3 and always a valid index.
      int num = (int) (Math.random() * 4);
      mPlayer.playSound(mSounds[num]);
      mLastSound = System.currentTimeMillis();
	  }
  }
	
	public void playSound(int sound)
	{
	  mPlayer.playSound(sound);
	}

  public boolean isPlaying() {
		// Reports false if the player has not been created yet.
		return mPlayer == null ? false : mPlayer.isHopePlaying();
	}

  /**
   * Only the hope sound is gated by the preference (playing when the key is absent); every other
   * sound goes straight to the player.
   */
  public void play(String sound, boolean loop) 
  {
    if(sound.equals(getString(R.string.sound_hope)))
    {
      if(getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getBoolean(SETTING_HOPE_PLAY, true))
        mPlayer.play(sound, loop);
    }
    else
      mPlayer.play(sound, loop);
  }
  
  public void stop() {
    mPlayer.stop(false);
  }
  
	/**
	 * With the visualizer showing, back is passed to the fragment and reported as handled; other
	 * keys and screens get default handling.
	 */
	@Override
  public boolean onKeyDown(int keyCode, KeyEvent event) 
  {
    boolean res = false;
    
	  if(keyCode == KeyEvent.KEYCODE_BACK && (currentFragment instanceof VisualizerFragment))
	  {
	    ((VisualizerFragment)currentFragment).onBackPressed();
	    res = true;
	  }
	  else
	    res = super.onKeyDown(keyCode, event);
	  
	  return res;      
  }

  /**
   * Called by the ad library with a new ad view; any earlier ad is removed so the strip holds one
   * view. A failed request leaves the strip as it was.
   */
  @Override
  public void getDisplayAdResponse(View view) {
    mAdsView.removeAllViews();
    mAdsView.addView(view);
  }

  @Override
  public void getDisplayAdResponseFailed(String error) {
    //no ads to show
  }

  public void setUserID(String userId) {
    mUserId = userId;    
  }
  
  public String getUserID() {
    return mUserId;
  }
  
  /**
   * Lazy like the stones manager, though onCreate normally creates it first.
   */
  public PurchaseHelper getPurchaseHelper() {
    if(mPurchaseHelper == null) {
      mPurchaseHelper = new PurchaseHelper(this);
    }
    return mPurchaseHelper;
  }
  
  @Override
  public void onPurchaseConfirmed(Purchase purchase){
    getStonesManager().confirm(purchase);
  }

  @Override
  public void onInventoryGot(Inventory inv) {
    // Only the first inventory restores purchases into the stones manager; it is kept for
    // getInventory.
    if (!mRestoredPurchases)
    {
        mInventory = inv;
        getStonesManager().restoreAll(inv);
        mRestoredPurchases = true;
    }
  }
  
  public Inventory getInventory() {
    return mInventory;
  }

  public VideoViewHelper getVideoHelper() {
    return mVideoHelper;
  }
  
  public void registerReceivers() {
    // Unregistered first: onCreate and onResume both register, and a receiver registered twice
    // gets each broadcast twice.
    unregisterReceivers();
    // Push actions are prefixed with the package name, so only this app's broadcasts match.
    IntentFilter intentFilter = new IntentFilter(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");

    registerReceiver(mPushMessageReceiver, intentFilter);

    registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName() + "."
        + "com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
  }

  public void unregisterReceivers() {
    // Each unregister is guarded on its own because unregistering a receiver that is not
    // registered throws. This happens on the first call from registerReceivers, and the second
    // receiver must still be tried.
    try {
      if(mPushMessageReceiver != null) {
        unregisterReceiver(mPushMessageReceiver);
      }
    } catch (Exception e) {
         
    }

    try {
      if(mBroadcastReceiver != null) {
        unregisterReceiver(mBroadcastReceiver);
      }
    } catch (Exception e) {
        
    }
  }
  
  //checking for push messages
  private void checkMessage(Intent intent) {
    // Only the first matching extra is handled, in the same order resetIntentValues uses to remove
    // it. The outcome is written to the log only.
    if (null != intent) {
      //need to figure out which condition it is and show appropriate corresponding string
      if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
        showMessage("push message is " + intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
      } else if (intent.hasExtra("REGISTER_EVENT")) {
        showMessage("register");
      } else if (intent.hasExtra("UNREGISTER_EVENT")) {
        showMessage("unregister");
      } else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
        showMessage("register error");
        // On a registration error every extra is logged as a key and then its value; a value that
        // cannot be read as a string logs "not string" and the loop goes on.
        if (intent.getExtras() != null) {
          Set<String> keys = intent.getExtras().keySet();
          for(String key : keys) {
            showMessage(key);
            try {
              showMessage(intent.getExtras().getString(key));
            } catch (Exception e) {
              showMessage("not string");
            } 
          }
        } else {
          showMessage("extra == null");
        }
      } else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
        showMessage("unregister error");
      }
      resetIntentValues();
    }
  }

  /**
   * Will check if MainActivity was opened from a push notification.  If it was, this removes the push extra from the intent.
   */
  private void resetIntentValues() {
    Intent mainAppIntent = getIntent();
    // Removes only the first extra found, in the same priority order as checkMessage, so each call
    // clears exactly the event that was just handled.
    if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
      mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
    } else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
      mainAppIntent.removeExtra("REGISTER_EVENT");
    } else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
      mainAppIntent.removeExtra("UNREGISTER_EVENT");
    } else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
      mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
    } else if(mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
      mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
    }

    setIntent(mainAppIntent);
  }
  
  private void showMessage(String message) {
    Log.i("TAG_PUSH", "Push: " + message);
  }


	private void prepareRateDialog(){
		
		// The dialog is built only while the rating flag is unset; otherwise mRateDialog stays
		// null and showRateDialog shows nothing.
		boolean ratingShown = new Preferences(this).getRatingShown();
		if(!ratingShown){
		mRateDialog = new AlertDialog.Builder(this)
			   .setMessage(R.string.dialog_rate_title)
			   .setPositiveButton(R.string.dialog_rate_ok, new DialogInterface.OnClickListener() {
			         @Override
			         public void onClick(DialogInterface dialog, int which) {
			              // Opens this package's store page and sets the flag, so the prompt is
			              // never shown again.
			              String link = "http://play.google.com/store/apps/details?id=" + getPackageName();
			              Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

			              i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			              startActivity(i);
			              new Preferences(MainActivity.this).setRatingShown();
			         }
			     })
			   .setNegativeButton(R.string.dialog_rate_no, new DialogInterface.OnClickListener() {
			         @Override
			         public void onClick(DialogInterface dialog, int which) {
			         	// Declining does not set the flag, so the dialog comes back on the next
			         	// showMainScreen(false).
			         	dialog.dismiss();
			         }
			     })
			   .create();
		} 
	}
	
	public void showRateDialog(){
		// The flag is read again because it may have been set after the dialog was built.
		boolean ratingShown = new Preferences(this).getRatingShown();
		if(!ratingShown){
			if(mRateDialog != null){
				mRateDialog.show();
		}
		
		} 
		
	}
	
	

}
