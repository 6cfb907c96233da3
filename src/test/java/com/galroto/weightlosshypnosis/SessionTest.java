/*
 * Follows a listening session from the main screen into the visualizer and back again. It covers
 * playback and its controls, the time-left text, background play, the end sequence, settings and
 * agreements, and how long the hope music lives. startFreeSession starts stone 1 and waits until
 * AudioService reports playing, so each test begins with the track running. clickInDialog waits
 * until the newest dialog in the settings area is visible and done animating before it clicks.
 * Several tests set AppHost.trackDuration first, so that a track ends within the test or shows a
 * known length.
 */
package com.galroto.weightlosshypnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galroto.weightlosshypnosis.audio.AudioService;
import com.galroto.weightlosshypnosis.audio.HopeAudioService;
import com.galroto.weightlosshypnosis.models.Stone;
import com.galroto.weightlosshypnosis.models.StonesManager;
import com.galroto.weightlosshypnosis.storage.Preferences;
import com.galroto.weightlosshypnosis.ui.MainScreen;
import com.galroto.weightlosshypnosis.ui.VisualizerFragment;
import com.galroto.weightlosshypnosis.ui.view.DialogView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

  private AppHost host = new AppHost();

  /** Launches to the main screen and starts the free stone's session. */
  private MainActivity startFreeSession() throws Exception {
    MainActivity activity = host.launchToMain();
    // Index 1 is the free stone, with the bundle at index 0.
    activity.startVideo(activity.getStonesManager().getStones().get(1));
    host.waitFor(() -> host.service(AudioService.class).isPlaynig());
    return activity;
  }

  private String text(MainActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** The dialog the session added last to its dialog area. */
  private View dialog(MainActivity activity) {
    ViewGroup area = (ViewGroup) activity.findViewById(R.id.settings_content);
    // Returns null for an empty area, so callers can wait on it.
    return area.getChildCount() == 0 ? null : area.getChildAt(area.getChildCount() - 1);
  }

  /** Waits for the session's last dialog to hold the view and finish growing, then clicks it. */
  private void clickInDialog(MainActivity activity, int id) throws Exception {
    host.waitFor(() -> dialog(activity) != null && dialog(activity).findViewById(id) != null
        && dialog(activity).findViewById(R.id.dialog_stone_view).getVisibility() == View.VISIBLE
        && !((DialogView) dialog(activity).findViewById(R.id.dialog_stone_view)).isAnimating());
    dialog(activity).findViewById(id).performClick();
    host.pump();
  }

  private SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
  }

  @Test
  public void sessionPlaysTrackWithTimeLeftPauseAndAutoHidingControls() throws Exception {
    // 3723500 ms is 1 h 2 min 3.5 s, so the time left starts at 1:02:03. It may drop as play runs,
    // hence the pattern 1:0[0-2]:ss.
    AppHost.trackDuration = 3723500;
    MainActivity activity = startFreeSession();
    assertTrue(host.player(".obb") != null);
    // The session must hold a wake lock while it plays.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    host.waitFor(() -> text(activity, R.id.control_time).length() > 0);
    assertTrue(text(activity, R.id.control_time), text(activity, R.id.control_time).matches("1:0[0-2]:\\d\\d"));
    // The time left shows above the ad strip, which holds an ad.
    View time = activity.findViewById(R.id.control_time);
    View ads = activity.findViewById(R.id.spam);
    int[] timeAt = new int[2];
    int[] adsAt = new int[2];
    time.getLocationOnScreen(timeAt);
    ads.getLocationOnScreen(adsAt);
    assertTrue(ads.getHeight() > 0);
    // The bottom edge of the time text, in screen y, must not pass the top of the ad strip. The
    // failure message shows both values.
    assertTrue(timeAt[1] + time.getHeight() + " > " + adsAt[1], timeAt[1] + time.getHeight() <= adsAt[1]);

    // Pause toggles: the button reads Resume while paused and Pause again after the second click,
    // in step with AudioService.
    activity.findViewById(R.id.control_pause).performClick();
    assertFalse(host.service(AudioService.class).isPlaynig());
    assertEquals("Resume", text(activity, R.id.control_pause));
    activity.findViewById(R.id.control_pause).performClick();
    assertTrue(host.service(AudioService.class).isPlaynig());
    assertEquals("Pause", text(activity, R.id.control_pause));

    // The controls hide by themselves after a while. A tap on the content brings them back at
    // once.
    host.waitFor(() -> activity.findViewById(R.id.controller_menu).getVisibility() == View.GONE);
    host.screen().getView().findViewById(R.id.content).performClick();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.controller_menu).getVisibility());
  }

  @Test
  public void pauseTappedBeforeTheServiceConnectsLeavesTheSessionPlaying() throws Exception {
    MainActivity activity = host.launchToMain();
    boolean[] tapped = {false};
    // The tapped flag limits the hook to a single tap. The tap lands once the visualizer has a
    // view but the service is not yet playing, which is the window before the service connects.
    host.afterTask = () -> {
      if (!tapped[0] && host.screen() instanceof VisualizerFragment && host.screen().getView() != null
          && !host.service(AudioService.class).isPlaynig()) {
        tapped[0] = true;
        activity.findViewById(R.id.control_pause).performClick();
      }
    };
    activity.startVideo(activity.getStonesManager().getStones().get(1));
    // A pause from that window must not stick, so the session still reaches playing. tapped proves
    // the window was actually hit.
    host.waitFor(() -> host.service(AudioService.class).isPlaynig());
    assertTrue(tapped[0]);
  }

  @Test
  public void sessionClosedWhilePlayingInTheBackgroundStopsItsTimer() throws Exception {
    AppHost.trackDuration = 60000;
    // Background play is stored before launch, so closing the activity leaves the track playing.
    prefs(host.app).edit().putBoolean(MainActivity.SETTING_BACKGROUND_PLAY, true).commit();
    MainActivity activity = startFreeSession();
    TextView time = (TextView) activity.findViewById(R.id.control_time);
    host.waitFor(() -> time.length() > 0);
    // Pausing, stopping and destroying the activity ends the session screen while the service
    // plays on.
    host.controller.pause().stop().destroy();
    host.pump();
    // The track plays on, but the closed session's time no longer changes.
    assertTrue(host.service(AudioService.class).isPlaynig());
    String left = time.getText().toString();
    // For 2.5 s of wall time the host is advanced 20 ms every 10 ms. This gives a timer that
    // should be dead many chances to tick.
    for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; Thread.sleep(10)) {
      host.advance(20);
    }
    assertEquals(left, time.getText().toString());
  }

  @Test
  public void endVideoFinishingAfterTheAppClosedChangesNothing() throws Exception {
    MainActivity activity = startFreeSession();
    // control_menu ends the session early, which plays the track1end sound.
    activity.findViewById(R.id.control_menu).performClick();
    host.waitFor(() -> host.playing("raw/track1end"));
    MediaPlayer end = host.player("raw/track1end");
    host.controller.pause().stop().destroy();
    // The end sound completes only after the app is gone. The water-sound setting must then still
    // read its default, true.
    shadowOf(end).invokeCompletionListener();
    host.pump();
    assertTrue(prefs(host.app).getBoolean(MainActivity.SETTING_WATER_SOUND, true));
  }

  @Test
  public void trackEndingDuringTheMusicFadeStopsIt() throws Exception {
    MainActivity activity = startFreeSession();
    AudioService audio = host.service(AudioService.class);
    activity.findViewById(R.id.control_menu).performClick();
    // the fade has queued volume steps when the track ends
    Thread.sleep(300);
    // The main track completes while the fade's volume steps are still queued, and AudioService
    // must end up stopped.
    shadowOf(host.player(".obb")).invokeCompletionListener();
    host.pump();
    assertFalse(audio.isPlaynig());
  }

  @Test
  public void downloadedStonePlaysItsFile() throws Exception {
    // The third id in stone_ids names the track. The stored location omits the .mp3 that the file
    // carries, and playback must still find the .mp3 file.
    String id = host.app.getResources().getStringArray(R.array.stone_ids)[2];
    File track = new File(host.app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), ".audio/" + id);
    track.getParentFile().mkdirs();
    new FileOutputStream(track.getPath() + ".mp3").close();
    // Storing confirmation and location before launch makes stone 2 active without any billing.
    new Preferences(host.app).putConfirmation(id, true);
    new Preferences(host.app).putLocation(id, track.getPath());

    MainActivity activity = host.launchToMain();
    Stone stone = activity.getStonesManager().getStones().get(2);
    assertTrue(stone.isActive());
    activity.startVideo(stone);
    host.waitFor(() -> host.service(AudioService.class).isPlaynig());
    assertTrue(host.playing(id + ".mp3"));
  }

  @Test
  public void settingsStoreBackgroundPlayAndAgreements() throws Exception {
    MainActivity activity = startFreeSession();
    // The yes/no choice shows by colour: the chosen button takes R.color.blue and the other does
    // not.
    int blue = activity.getResources().getColor(R.color.blue);
    activity.findViewById(R.id.control_settings).performClick();
    clickInDialog(activity, R.id.setting2_button_yes);
    assertTrue(prefs(activity).getBoolean(MainActivity.SETTING_BACKGROUND_PLAY, false));
    assertEquals(blue, ((TextView) dialog(activity).findViewById(R.id.setting2_button_yes)).getCurrentTextColor());
    assertFalse(blue == ((TextView) dialog(activity).findViewById(R.id.setting2_button_no)).getCurrentTextColor());

    // Agreement 1 opens in place of the settings, and its confirm leads back to them.
    clickInDialog(activity, R.id.setting_agreement1);
    clickInDialog(activity, R.id.button_confirm);
    assertTrue(prefs(activity).getBoolean(MainActivity.AGREEMENT1, false));

    // Cancelling agreement 2, never confirmed, closes the app.
    clickInDialog(activity, R.id.setting_agreement2);
    // Going through clickInDialog on the title makes the test wait for agreement 2's dialog to
    // settle before its title is read.
    clickInDialog(activity, R.id.agr_title);
    assertEquals("Agreement 2", ((TextView) dialog(activity).findViewById(R.id.agr_title)).getText().toString());
    clickInDialog(activity, R.id.button_cancel);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void trackEndReturnsToMainOfferingBundleAndRating() throws Exception {
    // An 8000 ms track ends on its own, and track1end plays before main returns.
    AppHost.trackDuration = 8000;
    MainActivity activity = startFreeSession();
    host.waitFor(() -> host.playing("raw/track1end"));
    host.waitFor(() -> host.screen() instanceof MainScreen);

    // The bundle offer is the latest dialog, and the rating prompt is the one shown just before
    // it.
    AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("All 11 stones", shadowOf(offer).getTitle().toString());
    AlertDialog rate = (AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
    assertTrue(rate.isShowing());
    rate.getButton(Dialog.BUTTON_POSITIVE).performClick();
    host.pump();
    // The rating's positive button opens the app's store page, built from the package name, and
    // records that the rating was shown.
    Intent store = shadowOf(activity).getNextStartedActivity();
    assertEquals("http://play.google.com/store/apps/details?id=" + activity.getPackageName(), store.getDataString());
    assertTrue(new Preferences(activity).getRatingShown());

    // The offer's ok buys the bundle as the stone dialog's Buy does.
    offer.getButton(Dialog.BUTTON_POSITIVE).performClick();
    host.pump();
    boolean bought = false;
    // The bundle purchase is confirmed through the Buy line for its SKU in the TAG_IAP log.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG_IAP")) {
      bought |= item.msg.equals("Buy: " + StonesManager.ALL_11_SKU);
    }
    assertTrue(bought);
  }

  @Test
  public void hopeMusicPlaysInBackgroundOnlyWithSettingAndStopsOnFinish() throws Exception {
    host.launchToMain();
    HopeAudioService hope = host.service(HopeAudioService.class);
    host.waitFor(hope::isPlaynig);
    // Without the background setting, pausing the activity stops the hope music.
    host.controller.pause();
    assertFalse(hope.isPlaynig());

    host.controller.resume();
    host.waitFor(hope::isPlaynig);
    // Once the setting is stored, the next pause leaves the music playing.
    prefs(host.app).edit().putBoolean(MainActivity.SETTING_BACKGROUND_PLAY, true).commit();
    host.controller.pause();
    host.pump();
    assertTrue(hope.isPlaynig());

    // Finishing and then stopping the activity stops the music even with the setting on.
    host.controller.get().finish();
    host.controller.stop();
    host.pump();
    assertFalse(hope.isPlaynig());
  }
}
