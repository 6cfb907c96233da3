/*
 * Each test clears IabHelper's paid list and builds a fresh AppHost, whose shared backend serves
 * 20 KiB tracks, then drives the real MainScreen dialog and MusicDownloaderServer. The cases are a
 * paid stone downloading with notification progress until it is active, a refused token and a
 * failing download, a purchase.php answer that is not JSON, and the bundle SKU activating every
 * tracked stone and leaving the carousel. A further case retries missing tracks after a
 * connectivity broadcast and after a restart with a saved queue. stone looks a stone up by buy id,
 * and openDialog taps through MainScreen.onClick and returns the dialog's last button.
 */
package com.galroto.weightlosshypnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galroto.weightlosshypnosis.emanazon.server.MusicDownloaderServer;
import com.galroto.weightlosshypnosis.models.Stone;
import com.galroto.weightlosshypnosis.models.StonesManager;
import com.galroto.weightlosshypnosis.storage.Preferences;
import com.galroto.weightlosshypnosis.ui.MainScreen;
import com.galroto.weightlosshypnosis.util.iap.IabHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Confirmation with the audio backend and track downloads into the music folder. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

  /**
   * The common start of the stone buy ids used in these tests.
   */
  private static final String PREFIX = "com.rosberry.galroto.stone.google.";

  private AppHost host;
  private MainActivity activity;
  private Preferences prefs;

  @Before
  public void setUp() {
    // The paid list is cleared through a static call, so it is reset before each test.
    IabHelper.clearPaid();
    host = new AppHost();
    prefs = new Preferences(host.app);
  }

  @Test
  public void boughtStoneDownloadsWithProgressAndTurnsActive() throws Exception {
    activity = host.launchToMain();
    IabHelper.setPaid(PREFIX + "jump");
    Stone jump = stone(PREFIX + "jump");
    TextView button = openDialog(jump);
    ShadowNotificationManager notes = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    Set<String> shown = new TreeSet<>();
    // the notification is gone by the end of the pump that finishes the download
    host.afterTask = () -> {
      for (Notification n : notes.getAllNotifications()) {
        shown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
      }
    };
    // No confirmation is stored, so MainScreen.buy sends this tap to the purchase helper.
    button.performClick();
    host.waitFor(jump::isActive);
    // The set keeps everything seen, so the 100% text can be checked even though the notification
    // is already gone.
    assertTrue(shown.toString(), shown.contains(jump.getTitle() + " downloading... Downloaded: 100%"));
    assertTrue(notes.getAllNotifications().isEmpty());
    assertTrue(prefs.getConfirmation(PREFIX + "jump"));
    // The same size as the file that AppHost wrote to the backend.
    assertEquals(20 * 1024, track(PREFIX + "jump").length());
    assertEquals(R.drawable.jump, jump.getDrawable());
    assertEquals("Enter", button.getText().toString());
  }

  @Test
  public void refusedTokenAndForbiddenDownloadLeaveStoneLocked() throws Exception {
    // A stored confirmation makes the dialog's tap download directly; this test expects the
    // download with this hash to fail.
    prefs.putConfirmation(PREFIX + "master", true);
    prefs.putHash(PREFIX + "master", "wrong");
    activity = host.launchToMain();

    // Token text that is not a purchase, which this test expects to be refused.
    host.service(MusicDownloaderServer.class).confirmToken(PREFIX + "sing", "signature", "not a purchase");
    host.waitFor(() -> ShadowToast.getLatestToast() != null);
    assertEquals("Error: cannot confirm token", ShadowToast.getTextOfLatestToast());
    assertFalse(prefs.getConfirmation(PREFIX + "sing"));

    Stone master = stone(PREFIX + "master");
    TextView button = openDialog(master);
    button.performClick();
    // Any negative progress already reads Buy in updateButton, so the test waits for a value under
    // -1 to tell that the download has ended.
    host.waitFor(() -> master.getProgress() < -1);
    assertFalse(track(PREFIX + "master").exists());
    assertFalse(master.isActive());
    assertEquals("Buy", button.getText().toString());
  }

  @Test
  public void confirmationAnsweredWithoutJsonShowsNoInternet() throws Exception {
    // The backend is shared across the sandbox, so the override on its HttpServer is removed in
    // the finally block.
    HttpServer server = ReflectionHelpers.getField(AppHost.backend, "mServer");
    server.createContext("/purchase.php", exchange -> {
      // A 200 answer whose body is HTML instead of JSON.
      byte[] body = "<html>busy</html>".getBytes();
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    try {
      activity = host.launchToMain();
      host.service(MusicDownloaderServer.class).confirmToken(PREFIX + "sing", "signature", "token");
      host.waitFor(() -> ShadowToast.getLatestToast() != null);
      assertEquals("No internet", ShadowToast.getTextOfLatestToast());
      assertFalse(prefs.getConfirmation(PREFIX + "sing"));
    } finally {
      server.removeContext("/purchase.php");
    }
  }

  @Test
  public void bundleLeavesCarouselAndEveryTrackDownloads() throws Exception {
    activity = host.launchToMain();
    // The bundle SKU is both paid and tapped as a carousel stone.
    IabHelper.setPaid(StonesManager.ALL_11_SKU);
    openDialog(stone(StonesManager.ALL_11_SKU)).performClick();
    String[] ids = activity.getResources().getStringArray(R.array.stone_ids);
    host.waitFor(() -> {
      // From index 2 on are the stones that have tracks on the backend.
      for (int i = 2; i < ids.length; i++) {
        if (!stone(ids[i]).isActive()) {
          return false;
        }
      }
      return true;
    });
    assertTrue(prefs.getConfirmation(StonesManager.ALL_11_SKU));
    // Twelve stones at launch, as AppStartTest checks, become 11 once the bundle stone is removed.
    assertEquals(11, activity.getStonesManager().getStones().size());
    // The carousel's private list of entries must no longer hold the bundle SKU.
    List<String> carousel = ReflectionHelpers.getField(activity.findViewById(R.id.scroll_view), "mPositions");
    assertFalse(carousel.contains(StonesManager.ALL_11_SKU));
    assertEquals(11, carousel.size());
    for (int i = 2; i < ids.length; i++) {
      assertEquals(20 * 1024, track(ids[i]).length());
      // Each track from the bundle is expected to have an empty stored hash.
      assertEquals("", prefs.getHash(ids[i]));
    }
  }

  @Test
  public void reconnectAndSavedQueueRestartMissingTracks() throws Exception {
    String lower = PREFIX + "lower";
    String move = PREFIX + "move";
    // With the backend files removed, the first downloads find nothing; the finally block writes
    // the files back for later tests.
    new File(AppHost.TRACKS, lower + ".mp3").delete();
    new File(AppHost.TRACKS, move + ".mp3").delete();
    try {
      IabHelper.setPaid(lower);
      IabHelper.setPaid(move);
      activity = host.launchToMain();
      // restored and confirmed, but the backend has neither file: 404
      host.waitFor(() -> prefs.getConfirmation(lower) && prefs.getConfirmation(move) && prefs.getDownloads().isEmpty());
      assertFalse(track(lower).exists());
      assertFalse(stone(lower).isActive());

      AppHost.writeTrack(lower);
      // Only lower has a file now, so after the broadcast only it is expected to turn active.
      activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
      host.waitFor(() -> stone(lower).isActive() && prefs.getDownloads().isEmpty());
      assertEquals(20 * 1024, track(lower).length());
      assertFalse(stone(move).isActive());

      AppHost.writeTrack(move);
      HashMap<String, String> queue = new HashMap<>();
      queue.put(move, "");
      // The saved queue maps move's buy id to an empty value.
      prefs.putDownloads(queue);
      // the activity comes back and starts the download service again
      host.controller.pause().stop();
      // Delivers the stop before the activity starts again.
      host.pump();
      host.controller.start().resume();
      host.pump();
      host.waitFor(() -> stone(move).isActive());
      assertEquals(20 * 1024, track(move).length());
    } finally {
      AppHost.writeTrack(lower);
      AppHost.writeTrack(move);
    }
  }

  private Stone stone(String id) {
    for (Stone stone : activity.getStonesManager().getStones()) {
      if (stone.getBuyId().equals(id)) {
        return stone;
      }
    }
    throw new AssertionError(id);
  }

  /** Taps the stone on the carousel and returns its dialog's button. */
  private TextView openDialog(Stone stone) {
    ((MainScreen) host.screen()).onClick(activity.getStonesManager().getStones().indexOf(stone));
    host.pump();
    ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.bottom_buttons);
    // The state button is added last to bottom_buttons, so it is the last child.
    return (TextView) buttons.getChildAt(buttons.getChildCount() - 1);
  }

  private File track(String id) {
    return new File(activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC), ".audio/" + id + ".mp3");
  }
}
