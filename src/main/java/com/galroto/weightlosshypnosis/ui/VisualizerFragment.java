/*
 * Plays a chosen audio track through a bound AudioService while showing a start video, a countdown
 * of the remaining time and controls that hide themselves, then switches to an end video when the
 * track nears its end or the user backs out. onCreateView picks a video index from the arguments
 * or at random and inflates the controls; onActivityCreated starts and binds the service, loads
 * animations and wires the clicks; onServiceConnected then creates and resumes the player. A
 * TimeUpdater task polls the service once a second, updates the time text, hides idle controls and
 * starts the end sequence when under 4000 ms remain. A settings dialog and two agreement dialogs
 * share one container and hand over to each other through onAnimationEnd, steered by boolean flags
 * that record which transition is pending.
 */
package com.galroto.weightlosshypnosis.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galroto.weightlosshypnosis.MainActivity;
import com.galroto.weightlosshypnosis.R;
import com.galroto.weightlosshypnosis.audio.AudioService;
import com.galroto.weightlosshypnosis.ui.view.DialogView;
import com.galroto.weightlosshypnosis.util.AsyncTask;
import com.galroto.weightlosshypnosis.util.Fonts;

public class VisualizerFragment extends BaseFragment implements Animation.AnimationListener {

    /**
     * Argument keys: VIDEO_RESOURCE_EXTRA holds an index into START_VIDEOS and END_VIDEOS,
     * MUSIC_RESOURCE_EXTRA the name passed to AudioService.createPlayer, and MUSIC_BUYID_EXTRA the
     * id compared in createPlayer.
     */
    public static final String VIDEO_RESOURCE_EXTRA = "video_resource";
    public static final String MUSIC_RESOURCE_EXTRA = "music_resource";
    public static final String MUSIC_BUYID_EXTRA = "buy_id";
    
    /**
     * Start and end videos are paired by index, since mVideoChoise selects both, so the two arrays
     * must keep the same length and order.
     */
    private static final String[] START_VIDEOS = { "track1start", "track2start", "track3start" };
    private static final String[] END_VIDEOS = { "track1end", "track2end", "track3end" };

    private TextView mMenuControl;
    private TextView mPauseControl;
    private TextView mTimeControl;
    private View mSettingControl;
    private View mMenuController;
    private View mCancelButton;

    /**
     * Loaded once in onActivityCreated and reused for every show and hide of the side menu and the
     * bottom time view.
     */
    private Animation showController;
    private Animation hideController;
    private Animation showBottomController;
    private Animation hideBottomController;

    /**
     * A new lock is created and acquired in each onResume and released in each onPause, so acquire
     * and release stay paired per resume cycle.
     */
    private PowerManager.WakeLock mWakeLock;
    private SharedPreferences mPrefs;
    /**
     * Replaced by a new task on every resumePlayer; pausePlayer cancels only the latest one.
     */
    private TimeUpdater mTimer;
    private String mVideoName;
    private AudioService mService;
    private DialogView mDialogSettings;
    private DialogView mDialogAgreement1;
    private DialogView mDialogAgreement2;
    
    /**
     * mBound is true only from onServiceConnected until onServiceDisconnected or the unbind in
     * stopPlayer, and mService is usable only while it is true.
     */
    private boolean mBound = false;
    /**
     * Index into START_VIDEOS and END_VIDEOS, fixed once onCreateView has run.
     */
    private int mVideoChoise = 0;
    /**
     * Flipped by showControllers and hideControllers; read by the content tap handler and by
     * TimeUpdater.closeMenus.
     */
    private boolean mControllersVisible = true;
    /**
     * Time of the last show or resume; closeMenus hides the controls once more than 5000 ms have
     * passed since it.
     */
    private long menuClickTime = 0;
    /**
     * Set once by onBackPressed; it blocks a second end sequence, stops showControllers and makes
     * onPause pause whatever the background setting says.
     */
    private boolean isFinishing = false;
    /**
     * Tells onAnimationEnd whether a closing settings dialog leads to another dialog (true) or is
     * dismissed for good (false); the agreement flags below pick which dialog comes next.
     */
    private boolean settingsAnimation = false;
    private boolean agreement1ShowAnimation = false;
    private boolean agreement1HideAnimation = false;
    private boolean agreement2ShowAnimation = false;
    private boolean agreement2HideAnimation = false;
    /**
     * Blocks the settings button from stacking a second dialog until the closing branch of
     * onAnimationEnd clears it.
     */
    private boolean dialogShown = false;
    /**
     * Lets videoPrepared play the intro sound only for the first prepared video.
     */
    private boolean isFirstLaunch = true;
    private boolean mAudioFinished = false;
    
    /**
     * Set by createPlayer from the buy id and passed on to MainActivity.showMainScreen.
     */
    private boolean mIsFreeAudio = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The argument wins; without it the index is random in 0..length-1, e.g. Math.random() of
        // 0.7 times 3 gives 2.1, cast to 2, selecting "track3start".
        if (getArguments() != null && getArguments().containsKey(VIDEO_RESOURCE_EXTRA)) {
            mVideoChoise = getArguments().getInt(VIDEO_RESOURCE_EXTRA);
        } else {
            // Generate random video
            mVideoChoise = (int)(Math.random() * START_VIDEOS.length);
        }
        mVideoName = START_VIDEOS[mVideoChoise];

        // The visualizer layout is attached to the base view (attachToRoot true), so inflate
        // returns root itself and that is what is returned.
        ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        View content = inflater.inflate(R.layout.visualizer_screen, root, true);
        mMenuController = content.findViewById(R.id.controller_menu);
        mMenuControl = (TextView) content.findViewById(R.id.control_menu);
        mPauseControl = (TextView) content.findViewById(R.id.control_pause);
        mTimeControl = (TextView) content.findViewById(R.id.control_time);
        mSettingControl = content.findViewById(R.id.control_settings);
        
        // One typeface is fetched and shared by all three text controls.
        final Typeface tf = Fonts.getTfFont(getActivity());
        mMenuControl.setTypeface(tf);
        mPauseControl.setTypeface(tf);
        mTimeControl.setTypeface(tf);
        return content;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        
        // Start and bind to the Service
        Intent intent = new Intent(getActivity(), AudioService.class);
        // Starting before binding keeps the service running after stopPlayer unbinds it; binding
        // completes later, so mService is not usable yet here.
        getActivity().startService(intent);
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        setVideo(mVideoName, true, true);

        // Preferences file named after the package; it holds setting2 (play in background),
        // agreement1, agreement2 and the playing flags reset in videoFinished.
        mPrefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        
        // Runs before createPlayer, so mIsFreeAudio is still false when passed here.
        if (getArguments() == null) {
            ((MainActivity) getActivity()).showMainScreen(false, mIsFreeAudio);
        }
        
        showController = AnimationUtils.loadAnimation(getActivity(), R.anim.controller_left_in);
        hideController = AnimationUtils.loadAnimation(getActivity(), R.anim.controller_left_out);
        showBottomController = AnimationUtils.loadAnimation(getActivity(), R.anim.controller_bottom_in);
        hideBottomController = AnimationUtils.loadAnimation(getActivity(), R.anim.controller_bottom_out);

        // Called here and again in onServiceConnected; unless the service is already bound, this
        // call only sets mIsFreeAudio.
        createPlayer();
        
        mMenuControl.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // A tap anywhere on the content toggles the controllers.
        getView().findViewById(R.id.content).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mControllersVisible) {
                    hideControllers();
                } else {
                    showControllers();
                }
            }
        });
        
        mPauseControl.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // While unbound the playing state cannot be read, so the tap always resumes.
                if (!mBound || !mService.isPlaynig()) {
                    resumePlayer();
                } else {
                    pausePlayer();
                }
            }
        });
        
        mSettingControl.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The container is emptied before opening so views left from earlier dialogs do
                // not pile up.
                if (!dialogShown) {
                    ((RelativeLayout)getView().findViewById(R.id.settings_content)).removeAllViews();
                    dialogShown = true;
                    showSettingsDialog();
                }
            }
        });
        
       
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Runs on every resume, even before the service is bound; the TimeUpdater it starts then
        // exits at once because its loop requires mBound.
        resumePlayer();
        // Make wake lock
        PowerManager manager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, while this fragment is resumed.
        mWakeLock = manager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Galroto app wakelock");
        mWakeLock.acquire();
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Keep playing in background only if enabled in settings
        if (isFinishing || !mPrefs.getBoolean("setting2", false)) {
            // isFinishing overrides the setting, so once the end sequence has begun, leaving the
            // screen pauses the audio.
            pausePlayer();
        }
        // Balances the acquire made in onResume.
        mWakeLock.release();
    }

    @Override
    public void onDetach() {
        // Unbinds before the base detach, while getActivity() is still available to stopPlayer.
        stopPlayer();
        super.onDetach();
    }

    @Override
    protected void videoPrepared() {
        super.videoPrepared();
        // The intro sound is played once, for the first video prepared after creation.
        if (isFirstLaunch) {
            ((MainActivity) getActivity()).play(getString(R.string.sound_intrigue_end), false);
            isFirstLaunch = false;
        }
    }

    @Override
    protected void videoFinished() {
        super.videoFinished();
        Activity activity = getActivity();
        // Skipped while the activity is closing; otherwise both playing flags are reset before the
        // main screen is shown.
        if (activity != null && !activity.isFinishing()) {
            mPrefs.edit().putBoolean("water_sound_playing", false).commit();
            mPrefs.edit().putBoolean("hope_playing", false).commit();
            ((MainActivity) getActivity()).showMainScreen(false, mIsFreeAudio);
        }
    }

    /**
     * Connecting stores the service, sets mBound, then creates and resumes the player, so playback
     * starts only once the binder arrives.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; every use of mService in this class checks mBound first.
            mBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioService.MusicBinder binder = (AudioService.MusicBinder) service;
            mService = binder.getService();
            mBound = true;
            createPlayer();
            resumePlayer();
        }
    };

    /**
     * Polls the service while the task is not cancelled, the service is bound and it is playing;
     * each second it publishes the remaining milliseconds (duration minus position) to
     * onProgressUpdate, which drives the display, auto-hide and finish checks.
     */
    private class TimeUpdater extends AsyncTask<Void, Integer, Void> {

        /**
         * Starts false in each new TimeUpdater, so water_bg is prepared at most once per task.
         */
        private boolean isPrepared;

        @Override
        protected Void doInBackground(Void... params) {
            // The loop ends as soon as playback stops, so pausing leaves no live poller;
            // resumePlayer starts a fresh one.
            while (!isCancelled() && mBound && mService.isPlaynig()) {
                publishProgress(mService.getDuration() - mService.getCurrentPosition());
                try {
                    // The loop condition is checked again after every wake-up, so a cancel or
                    // pause ends the task within about a second.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (mTimeControl != null) {
                mTimeControl.setText(format(values[0]));
            }
            // Checks run on each tick, so hiding and finishing happen at most about one second
            // after their thresholds.
            closeMenus();
            finishVideo(values[0]);

            // Prepares the water background once, only while more than 2000 ms remain.
            if (!isPrepared && values[0] > 2000) {
                prepareVideo("water_bg");
                isPrepared = true;
            }
        }

        /**
         * Turns milliseconds into [h:]mm:ss with hours only when nonzero: 3725000 ms gives 3725 s,
         * hour 1, minute (3725-3600)/60 = 2, sec 5, so "1:02:05"; 65000 ms gives "01:05".
         */
        private String format(int time) {
            int seconds = time / 1000;
            int hour = seconds / 60 / 60;
            int minute = (seconds - hour * 60 * 60) / 60;
            int sec = seconds - hour * 60 * 60 - minute * 60;
            return (hour == 0 ? "" : hour + ":") + (minute < 10 ? "0" + minute : minute) + ":" + (sec < 10 ? "0" + sec : sec);
        }

        private void closeMenus() {
            // Example: with menuClickTime at 10000 and the clock at 15001, the gap 5001 is over
            // 5000, so the controls hide on that tick.
            if (mControllersVisible && System.currentTimeMillis() - menuClickTime > 5000) {
                hideControllers();
            }
        }

        private void finishVideo(int timeLeft) {
            // Under 4000 ms left starts the same end sequence as the back button, with
            // mAudioFinished marking that the track ran out; isFinishing keeps later ticks from
            // repeating it.
            if (!isFinishing && timeLeft < 4000) {
                mAudioFinished = true;
                onBackPressed();
            }

        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // settingsAnimation true means a move between dialogs, chosen by the pending flag below;
        // false means the settings dialog was cancelled and is just removed.
        if (settingsAnimation) {
            // The settings view, if still present, is dropped before any next dialog is chosen.
            if (mDialogSettings != null) {
                RelativeLayout layout = (RelativeLayout)getView().findViewById(R.id.settings_content);
                layout.removeView(mDialogSettings);
                mDialogSettings = null;
            }
            // The two show flags are set by the agreement links in settings; the two hide flags
            // are set when an agreement dialog is built, so its closing leads back to settings.
            if (agreement1ShowAnimation) {
                RelativeLayout layout = (RelativeLayout)getView().findViewById(R.id.settings_content);
                layout.removeView(mDialogSettings);
                agreement1ShowAnimation = false;
                mDialogSettings = null;
                showAgreement1Dialog();
            } else if (agreement1HideAnimation) {
                RelativeLayout layout = (RelativeLayout)getView().findViewById(R.id.settings_content);
                layout.removeView(mDialogAgreement1);
                agreement1HideAnimation = false;
                mDialogAgreement1 = null;
                showSettingsDialog();
            } else if (agreement2ShowAnimation) {
                RelativeLayout layout = (RelativeLayout)getView().findViewById(R.id.settings_content);
                layout.removeView(mDialogSettings);
                agreement2ShowAnimation = false;
                mDialogSettings = null;
                showAgreement2Dialog();
            } else if (agreement2HideAnimation) {
                RelativeLayout layout = (RelativeLayout)getView().findViewById(R.id.settings_content);
                layout.removeView(mDialogAgreement2);
                agreement2HideAnimation = false;
                mDialogAgreement2 = null;
                showSettingsDialog();
            }else {
                // No transition pending, so the controls come back.
                showControllers();
            }
        } else {
            if (mDialogSettings != null) {
                RelativeLayout layout = (RelativeLayout)getView().findViewById(R.id.settings_content);
                layout.removeView(mDialogSettings);
                mDialogSettings = null;
            }
            // Clearing dialogShown lets the settings button open the dialog again.
            dialogShown = false;
        }
        
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    public void onBackPressed() {
        // Each cancel helper returns true and handles its dialog when that dialog is visible, so
        // back closes the open dialog first, settings before the agreements; only with none open
        // and not yet finishing does the end sequence start.
        if (!cancellSettingDialog() && !cancellAgreement1Dialog() && !cancellAgreement2Dialog() && !isFinishing) {
            if (mBound) {
                mService.hideMusic(4000);
            }
            // Switches to the end video paired with the start one and prepares the water
            // background; setting isFinishing then stops showControllers from bringing the
            // controls back.
            setVideo(END_VIDEOS[mVideoChoise], false, false);
            prepareVideo("water_bg");
            isFinishing = true;
            hideControllers();
        }
    }
    
    private void showSettingsDialog() {
        // Built only when no settings dialog exists; mCancelButton is pointed at this dialog's
        // cancel button.
        if (mDialogSettings == null) {
            LayoutInflater inflater = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            View content = inflater.inflate(R.layout.settings_dialog, null);
            mCancelButton = content.findViewById(R.id.button_cancel);
            mDialogSettings = (DialogView)content.findViewById(R.id.dialog_stone_view);
            RelativeLayout layout = (RelativeLayout)getView().findViewById(R.id.settings_content);
            layout.addView(content);

            ((MainActivity) getActivity()).playSound(R.raw.swipe);
            mDialogSettings.setVisibility(View.VISIBLE);
            Fonts.applyStyle(getActivity(), mDialogSettings, R.id.settings_title, R.id.setting2_text, R.id.setting2_button_no, R.id.setting2_button_yes, R.id.setting_agreement1,
                    R.id.setting_agreement2, R.id.setting_copyright);
           
            // Set on opening so a later agreement link leads to a dialog switch; the cancel button
            // sets it false.
            settingsAnimation = true;
                        
            final TextView no2 = (TextView)mDialogSettings.findViewById(R.id.setting2_button_no);
            final TextView yes2 = (TextView)mDialogSettings.findViewById(R.id.setting2_button_yes);
            
            // Blue marks the stored choice and gray the other; with setting2 unset, "no" is shown
            // as chosen.
            if (!mPrefs.getBoolean("setting2", false)) {
                yes2.setTextColor(getResources().getColor(R.color.gray));
                no2.setTextColor(getResources().getColor(R.color.blue));
            } else {
                yes2.setTextColor(getResources().getColor(R.color.blue));
                no2.setTextColor(getResources().getColor(R.color.gray));
            }
            
            no2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // commit writes synchronously, so onPause reads the new value at once.
                    mPrefs.edit().putBoolean("setting2", false).commit();
                    yes2.setTextColor(getResources().getColor(R.color.gray));
                    no2.setTextColor(getResources().getColor(R.color.blue));
                }
            });
            
            yes2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPrefs.edit().putBoolean("setting2", true).commit();
                    yes2.setTextColor(getResources().getColor(R.color.blue));
                    no2.setTextColor(getResources().getColor(R.color.gray));
                }
            });
            
            mDialogSettings.findViewById(R.id.setting_agreement1).setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // The flag makes onAnimationEnd drop the settings dialog and open agreement 1
                    // once this hide completes.
                    mDialogSettings.setVisibility(View.GONE);
                    mDialogSettings.setAnimationListener(VisualizerFragment.this);
                    agreement1ShowAnimation = true;
                }
            });
            
            mDialogSettings.findViewById(R.id.setting_agreement2).setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    mDialogSettings.setVisibility(View.GONE);
                    mDialogSettings.setAnimationListener(VisualizerFragment.this);
                    agreement2ShowAnimation = true;
                }
            });
            
            mCancelButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clearing settingsAnimation makes onAnimationEnd remove the dialog and clear
                    // dialogShown instead of opening another.
                    mDialogSettings.setVisibility(View.GONE);
                    mDialogSettings.setAnimationListener(VisualizerFragment.this);
                    settingsAnimation = false;
                }
            });
        }
    }
    
    public void showAgreement1Dialog() {
        if (mDialogAgreement1 == null) {
            // Clears the show flag and sets agreement1HideAnimation, so the next animation end
            // returns to settings; mCancelButton now refers to this dialog's cancel button.
            agreement1ShowAnimation = false;
            LayoutInflater inflater = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            View content = inflater.inflate(R.layout.agreement1_dialog, null);
            mCancelButton = content.findViewById(R.id.button_cancel);
            mDialogAgreement1 = (DialogView)content.findViewById(R.id.dialog_stone_view);
            RelativeLayout layout = (RelativeLayout)getView().findViewById(R.id.settings_content);
            layout.addView(content);

            ((MainActivity) getActivity()).playSound(R.raw.swipe);
            mDialogAgreement1.setVisibility(View.VISIBLE);
            Fonts.applyStyle(getActivity(), mDialogAgreement1, R.id.agr_text, R.id.agr_title, R.id.button_confirm);
           
            agreement1HideAnimation = true;
            
            mDialogAgreement1.findViewById(R.id.button_confirm).setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // A stored acceptance later lets cancel close this dialog instead of finishing
                    // the activity.
                    mPrefs.edit().putBoolean("agreement1", true).commit();
                    mDialogAgreement1.setVisibility(View.GONE);
                    mDialogAgreement1.setAnimationListener(VisualizerFragment.this);
                }
            });
            
            mCancelButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mCancelButton.setVisibility(View.GONE);
                    // Without a stored acceptance, cancel finishes the whole activity; with one,
                    // it hides the dialog and returns to settings.
                    if (!mPrefs.getBoolean("agreement1", false)) {
                        getActivity().finish();
                    }else {
                        mDialogAgreement1.setVisibility(View.GONE);
                        mDialogAgreement1.setAnimationListener(VisualizerFragment.this);
                    }
                    
                }
            });
        }
    }
    
    public void showAgreement2Dialog() {
        if (mDialogAgreement2 == null) {
            // Same flow as agreement 1, using the agreement2 key and flags.
            agreement2ShowAnimation = false;
            LayoutInflater inflater = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            View content = inflater.inflate(R.layout.agreement2_dialog, null);
            mCancelButton = content.findViewById(R.id.button_cancel);
            mDialogAgreement2 = (DialogView)content.findViewById(R.id.dialog_stone_view);
            RelativeLayout layout = (RelativeLayout)getView().findViewById(R.id.settings_content);
            layout.addView(content);

            ((MainActivity) getActivity()).playSound(R.raw.swipe);
            mDialogAgreement2.setVisibility(View.VISIBLE);
            Fonts.applyStyle(getActivity(), mDialogAgreement2, R.id.agr_text, R.id.agr_title, R.id.button_confirm);
           
            agreement2HideAnimation = true;
            
            mDialogAgreement2.findViewById(R.id.button_confirm).setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    mPrefs.edit().putBoolean("agreement2", true).commit();
                    mDialogAgreement2.setVisibility(View.GONE);
                    mDialogAgreement2.setAnimationListener(VisualizerFragment.this);
                }
            });
            
            mCancelButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mCancelButton.setVisibility(View.GONE);
                    // As for agreement 1, cancelling without acceptance finishes the activity.
                    if (!mPrefs.getBoolean("agreement2", false)) {
                        getActivity().finish();
                    }else {
                        mDialogAgreement2.setVisibility(View.GONE);
                        mDialogAgreement2.setAnimationListener(VisualizerFragment.this);
                    }
                    
                }
            });
        }
    }

    private void createPlayer() {
        // Reads the music name and buy id from the arguments; a buy id equal to the fixed one
        // marks the audio as free, and no code sets the flag back to false.
        String resource = getArguments().getString(MUSIC_RESOURCE_EXTRA);
        if (getArguments().getString(MUSIC_BUYID_EXTRA).equals("com.rosberry.galroto.stone.google.weight_loss")) {
            mIsFreeAudio = true;
        }
        // Before binding only the flag is set; onServiceConnected calls this again to create the
        // player.
        if (mBound) {
            mService.createPlayer(resource);
        }
    }

    private void resumePlayer() {
        // The rest runs even when unbound: the button shows pause, the idle timer restarts and a
        // new TimeUpdater is launched.
        if (mBound) {
            mService.resumePlayer();
        }
        mPauseControl.setText(R.string.text_control_pause);
        mTimer = new TimeUpdater();
        menuClickTime = System.currentTimeMillis();
        mTimer.execute();

    }

    private void pausePlayer() {
        // The timer is cancelled even when unbound, but the button text changes only when the
        // service is bound.
        mTimer.cancel(true);
        if (mBound) {
            mService.pausePlayer();
            mPauseControl.setText(R.string.text_control_resume);
        }
    }

    private void stopPlayer() {
        if (mBound) {
            // Cleared as well, so the timer stops driving the service.
            mBound = false;
            // Because the service was also started, unbinding leaves it running.
            getActivity().unbindService(mConnection);
        }
    }

    private void showControllers() {
        // Refused once finishing, so the end video plays without controls; showing restarts the
        // idle timer.
        if (!isFinishing) {
            mMenuController.setVisibility(View.VISIBLE);
            mTimeControl.setVisibility(View.VISIBLE);
            mMenuController.startAnimation(showController);
            mTimeControl.startAnimation(showBottomController);
            mControllersVisible = true;
            menuClickTime = System.currentTimeMillis();
        }
    }

    private void hideControllers() {
        // The views are hidden and their exit animations started; clearing the flag lets the next
        // content tap show them again.
        mMenuController.setVisibility(View.GONE);
        mTimeControl.setVisibility(View.GONE);
        mMenuController.startAnimation(hideController);
        mTimeControl.startAnimation(hideBottomController);
        mControllersVisible = false;
    }
    
    private boolean cancellSettingDialog() {
        // Returns true whenever the dialog is visible, even mid-animation, so back is consumed but
        // does nothing until the animation ends.
        if (mDialogSettings != null && mDialogSettings.getVisibility() == View.VISIBLE) {
            if (!mDialogSettings.isAnimating()) {
                mDialogSettings.setVisibility(View.GONE);
                mDialogSettings.setAnimationListener(VisualizerFragment.this);
                settingsAnimation = false;
            }
            return true;
        }
        return false;
    }
    
    private boolean cancellAgreement1Dialog() {
        // Mirrors the agreement 1 cancel button: without agreement1 stored, back finishes the
        // activity.
        if (mDialogAgreement1 != null && mDialogAgreement1.getVisibility() == View.VISIBLE) {
            if (!mDialogAgreement1.isAnimating()) {
                mCancelButton.setVisibility(View.GONE);
                if (!mPrefs.getBoolean("agreement1", false)) {
                    getActivity().finish();
                }else {
                    mDialogAgreement1.setVisibility(View.GONE);
                    mDialogAgreement1.setAnimationListener(VisualizerFragment.this);
                }
            }
            return true;
        }
        return false;
    }
    
    private boolean cancellAgreement2Dialog() {
        // Same as for agreement 1, with the agreement2 key.
        if (mDialogAgreement2 != null && mDialogAgreement2.getVisibility() == View.VISIBLE) {
            if (!mDialogAgreement2.isAnimating()) {
                mCancelButton.setVisibility(View.GONE);
                if (!mPrefs.getBoolean("agreement2", false)) {
                    getActivity().finish();
                }else {
                    mDialogAgreement2.setVisibility(View.GONE);
                    mDialogAgreement2.setAnimationListener(VisualizerFragment.this);
                }
            }
            return true;
        }
        return false;
    }
}
