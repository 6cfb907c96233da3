/*
 * Checks how the app handles its expansion file under Robolectric. With the file already in place,
 * launch goes straight to the main screen and the free stone plays from that file. Without it, the
 * splash shows a download message, the download service is started, and the app waits. Two helpers
 * read Robolectric's shadow records: shown finds a visible alert by its message text, and
 * downloadStarted looks for the service's licence-check log line under the Expansion tag. setUp
 * builds a fresh AppHost for every test, so no state carries over.
 */
package com.galroto.weightlosshypnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.galroto.weightlosshypnosis.expansion.ExpansionAlarmReceiver;
import com.galroto.weightlosshypnosis.expansion.ExpansionDownloaderServer;
import com.galroto.weightlosshypnosis.models.Stone;
import com.galroto.weightlosshypnosis.models.StonesManager;
import com.galroto.weightlosshypnosis.ui.MainScreen;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExpansionTest {

  private AppHost host;

  @Before
  public void setUp() {
    host = new AppHost();
  }

  /** The showing dialog with that message, or null. */
  private AlertDialog shown(int message) {
    // Dialogs are matched by their message text, since the shadow keeps the message rather than
    // its resource id. String.valueOf lets a dialog with no message be compared without a null
    // check.
    String text = host.app.getString(message);
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      // Dialogs that were shown and later dismissed stay in the shadow's list, so isShowing
      // filters them out.
      if (dialog.isShowing() && text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
        return (AlertDialog) dialog;
      }
    }
    return null;
  }

  /** True once a start reached the download service, which then checks the licence. */
  private boolean downloadStarted() {
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Expansion")) {
      if (item.msg.startsWith("licence check")) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void fileInPlaceNeedsNoDownloadAndIsTheFreeStonesAudio() throws Exception {
    File obb = host.placeExpansionFile();
    MainActivity activity = host.launchToMain();
    // No licence-check log line means the download service was never reached.
    assertFalse(downloadStarted());
    String audio = null;
    for (Stone stone : activity.getStonesManager().getStones()) {
      if (stone.getBuyId().equals(StonesManager.STONE_FREE_SKU)) {
        audio = stone.getAudio();
      }
    }
    // The free stone's audio is the absolute path of the placed file, so its session reads the
    // track from the expansion file itself.
    assertEquals(obb.getAbsolutePath(), audio);
  }

  @Test
  public void missingFileDownloadIsRefusedAndOkClosesTheApp() throws Exception {
    MainActivity activity = host.launch();
    host.waitFor(() -> shown(R.string.expansion_download_message) != null);
    assertTrue(downloadStarted());
    // While the download message is up, the refusal shows its own failure dialog, and that
    // dialog's OK must finish the activity.
    shown(R.string.expansion_download_message_fail).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    host.pump();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void fileDeliveredWhileAwayLetsTheSplashGoOnToMain() throws Exception {
    host.launch();
    host.waitFor(() -> shown(R.string.expansion_download_message) != null);
    // Placing the file between pause and resume stands for it arriving while the user was away.
    // The resume must notice it, move on to main and leave no download message showing.
    host.controller.pause();
    host.placeExpansionFile();
    host.controller.resume();
    host.waitFor(() -> host.screen() instanceof MainScreen);
    assertEquals(null, shown(R.string.expansion_download_message));
  }

  @Test
  public void alarmStartsTheDownloadServiceAgain() throws Exception {
    host.launch();
    host.waitFor(() -> shown(R.string.expansion_download_message) != null);
    // The receiver gets an empty Intent, so the service start comes from the receiver itself, not
    // from any extras.
    new ExpansionAlarmReceiver().onReceive(host.app, new Intent());
    Intent start = shadowOf(host.app).getNextStartedService();
    assertEquals(ExpansionDownloaderServer.class.getName(), start.getComponent().getClassName());
  }
}
