/*
 * Drives the main screen's stone carousel, its stone dialog and its sound toggle through real
 * touch events and clicks under Robolectric. Taps go through the carousel's dispatchTouchEvent as
 * a down/up pair at y 50, so the view's own hit-testing picks the stone. Reflection reads private
 * carousel and player fields to check scrolling, drawing and the water sounds. Each test builds
 * its own AppHost in a field initializer. Several set AppHost.trackDuration or stored preferences
 * before launching, because these must be in place when the activity starts.
 */
package com.galroto.weightlosshypnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galroto.weightlosshypnosis.audio.AudioService;
import com.galroto.weightlosshypnosis.audio.HopeAudioService;
import com.galroto.weightlosshypnosis.models.StonesManager;
import com.galroto.weightlosshypnosis.storage.Preferences;
import com.galroto.weightlosshypnosis.ui.MainScreen;
import com.galroto.weightlosshypnosis.ui.VisualizerFragment;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

  private AppHost host = new AppHost();

  /** Taps the carousel at x, as a finger would. */
  private void tap(MainActivity activity, float x) {
    View carousel = activity.findViewById(R.id.scroll_view);
    long now = SystemClock.uptimeMillis();
    // Both events share one timestamp and one position, so the pair reads as a tap with no
    // movement.
    carousel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 50, 0));
    carousel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 50, 0));
    // The host is pumped so the caller sees whatever the tap opened.
    host.pump();
  }

  /** The stone dialog's one button, after its time text. */
  private TextView dialogButton(MainActivity activity) {
    ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.bottom_buttons);
    // Index 1 skips the time text at index 0, so the helper depends on this child order inside
    // bottom_buttons.
    return (TextView) buttons.getChildAt(1);
  }

  @Test
  public void tapOpensStoneDialogAndEnterStartsItsSession() throws Exception {
    MainActivity activity = host.launchToMain();
    // Stones are 133 px wide here: the bundle at x 0..133, the free stone next to it.
    tap(activity, 60);
    assertEquals("All 11 Stones", ((TextView) activity.findViewById(R.id.stone_title)).getText().toString());
    assertEquals("Buy", dialogButton(activity).getText().toString());
    host.waitFor(() -> activity.findViewById(R.id.button_cancel).isShown());
    activity.findViewById(R.id.button_cancel).performClick();
    // The dialog counts as closed only once stone_title has left the view tree, not merely when it
    // is hidden.
    host.waitFor(() -> activity.findViewById(R.id.stone_title) == null);

    // x 200 falls in 133..266, the second stone. That is the free stone, whose button reads Enter
    // instead of Buy.
    tap(activity, 200);
    assertEquals("Weight Loss", ((TextView) activity.findViewById(R.id.stone_title)).getText().toString());
    host.waitFor(() -> dialogButton(activity).isShown());
    assertEquals("Enter", dialogButton(activity).getText().toString());
    dialogButton(activity).performClick();
    // Enter first plays the intro sound from raw resources. The screen then swaps to the
    // visualizer, with the expansion file's path as its music_resource argument.
    assertTrue(host.playing("raw/intrigue_start"));
    host.waitFor(() -> host.screen() instanceof VisualizerFragment);
    // Here placeExpansionFile only supplies the expected path to compare against.
    assertEquals(host.placeExpansionFile().getAbsolutePath(),
        host.screen().getArguments().getString("music_resource"));
    host.waitFor(() -> host.service(AudioService.class).isPlaynig());
    assertTrue(host.playing(".obb"));
  }

  @Test
  public void confirmedBundleLeavesCarouselAndIsNotOfferedAfterFreeStone() throws Exception {
    // Storing the bundle's confirmation before launch makes it count as owned, so it leaves the
    // carousel. Only 11 stones remain, and x 60 now lands on Weight Loss.
    new Preferences(host.app).putConfirmation(StonesManager.ALL_11_SKU, true);
    // A short 8000 ms track lets the session end on its own within the test.
    AppHost.trackDuration = 8000;
    MainActivity activity = host.launchToMain();
    assertEquals(11, activity.getStonesManager().getStones().size());
    tap(activity, 60);
    assertEquals("Weight Loss", ((TextView) activity.findViewById(R.id.stone_title)).getText().toString());

    // Stone 0 is now the free stone. After its session ends the main screen returns, and no All 11
    // stones offer may have appeared.
    activity.startVideo(activity.getStonesManager().getStones().get(0));
    host.waitFor(() -> host.screen() instanceof VisualizerFragment);
    host.waitFor(() -> host.screen() instanceof MainScreen);
    // Every dialog ever shown is checked, not only the latest, since an offer might already have
    // been dismissed.
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      assertFalse(dialog instanceof AlertDialog && "All 11 stones".equals(
          String.valueOf(shadowOf((AlertDialog) dialog).getTitle())));
    }
  }

  @Test
  public void dragPlaysWaterSoundsAndFlingKeepsScrolling() throws Exception {
    MainActivity activity = host.launchToMain();
    View carousel = activity.findViewById(R.id.scroll_view);
    // The SoundPool lives inside the activity's player object, reached by reflection through
    // mPlayer and then mSounds.
    Object pool = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mPlayer"), "mSounds");
    long now = SystemClock.uptimeMillis();
    // The drag starts at x 250 and moves left in ten 20 px steps down to x 50, 200 px in all. The
    // 12 ms sleeps let wall time pass between moves, even though every event carries the same
    // timestamp.
    carousel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250, 50, 0));
    for (int x = 230; x >= 50; x -= 20) {
      Thread.sleep(12);
      carousel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 50, 0));
    }
    float dragged = ReflectionHelpers.getField(carousel, "mCurrentScroll");
    // A leftward drag must push mCurrentScroll above zero.
    assertTrue(dragged > 0);
    boolean played = false;
    // Any one of the four bathtub sounds counts, because the test does not fix which one plays.
    for (int sound : new int[] {R.raw.bathtub1, R.raw.bathtub2, R.raw.bathtub3, R.raw.bathtub4}) {
      played |= shadowOf((SoundPool) pool).wasResourcePlayed(sound);
    }
    assertTrue(played);

    // Lifting right after the moves is a fling, so the scroll must keep growing past the value
    // captured before lift-off.
    carousel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 50, 0));
    host.waitFor(() -> (float) ReflectionHelpers.getField(carousel, "mCurrentScroll") > dragged);
  }

  @Test
  @Config(qualifiers = "w3200dp-h480dp")
  public void carouselWiderThanTwiceItsStonesDrawsThemAll() throws Exception {
    MainActivity activity = host.launchToMain();
    View carousel = activity.findViewById(R.id.scroll_view);
    // Drawing once onto an off-screen bitmap of the carousel's own size runs its drawing pass,
    // after which mMaxViews must exceed twice the stone count.
    carousel.draw(new Canvas(Bitmap.createBitmap(carousel.getWidth(), carousel.getHeight(), Bitmap.Config.ARGB_8888)));
    assertTrue((int) ReflectionHelpers.getField(carousel, "mMaxViews") > 2 * activity.getStonesManager().getStones().size());
  }

  @Test
  public void hopeMusicThatFailsToLoadLeavesTheAppRunning() throws Exception {
    // The media player shadow throws IOException for the hope track's resource URI, so loading it
    // fails. Neither the launch nor the sound switch may then start the music, and the app must
    // keep running.
    ShadowMediaPlayer.addException(DataSource.toDataSource(host.app,
        Uri.parse("android.resource://com.galroto.weightlosshypnosis/raw/hope")), new IOException("unreadable"));
    MainActivity activity = host.launchToMain();
    assertFalse(host.service(HopeAudioService.class).isPlaynig());
    activity.findViewById(R.id.audio_switch).performClick();
    assertFalse(host.service(HopeAudioService.class).isPlaynig());
  }

  @Test
  public void soundSwitchTurnsHopeMusicAndWaterSoundsOffAndOn() throws Exception {
    MainActivity activity = host.launchToMain();
    HopeAudioService hope = host.service(HopeAudioService.class);
    host.waitFor(hope::isPlaynig);
    // The settings live in the preferences file named after the package, opened with mode 0
    // (private).
    SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
    ImageView toggle = (ImageView) activity.findViewById(R.id.audio_switch);

    // One click turns both the hope music and the water sounds off, stores false for both and
    // shows sound_off. The reads default to true, so a key that was never written fails the check.
    toggle.performClick();
    assertFalse(hope.isPlaynig());
    assertFalse(prefs.getBoolean(MainActivity.SETTING_HOPE_PLAY, true));
    assertFalse(prefs.getBoolean(MainActivity.SETTING_WATER_SOUND, true));
    assertEquals(R.drawable.sound_off, shadowOf(toggle.getDrawable()).getCreatedFromResId());

    toggle.performClick();
    assertTrue(hope.isPlaynig());
    // Here the defaults are false, so each setting must really have been written back as true.
    assertTrue(prefs.getBoolean(MainActivity.SETTING_HOPE_PLAY, false));
    assertTrue(prefs.getBoolean(MainActivity.SETTING_WATER_SOUND, false));
    assertEquals(R.drawable.sound_on, shadowOf(toggle.getDrawable()).getCreatedFromResId());
  }
}
