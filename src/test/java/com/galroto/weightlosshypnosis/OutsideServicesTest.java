/*
 * Checks the app's hooks into outside services: push registration and messages, a push that
 * launched the app, the ad strip, back handling around the stone dialog, and the crash handler.
 * Push handling is observed only through log lines under TAG_PUSH, which pushLog gathers in order.
 * Launching installs the app's own default uncaught-exception handler. setUp therefore saves the
 * handler in force and tearDown puts it back, so later tests are unaffected.
 */
package com.galroto.weightlosshypnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galroto.weightlosshypnosis.ui.MainScreen;
import com.galroto.weightlosshypnosis.ui.view.DialogView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OutsideServicesTest {

  private AppHost host;
  private Thread.UncaughtExceptionHandler original;

  @Before
  public void setUp() {
    original = Thread.getDefaultUncaughtExceptionHandler();
    host = new AppHost();
  }

  @After
  public void tearDown() {
    Thread.setDefaultUncaughtExceptionHandler(original);
  }

  private List<String> pushLog() {
    List<String> messages = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG_PUSH")) {
      messages.add(item.msg);
    }
    return messages;
  }

  @Test
  public void registrationAndPushMessageAreLogged() throws Exception {
    MainActivity activity = host.launchToMain();
    assertTrue(pushLog().contains("Push: register"));
    // The broadcast action is built from the package name and carries its payload in
    // pw_data_json_string. The log line must repeat that payload verbatim.
    activity.sendBroadcast(new Intent(activity.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE")
        .putExtra("pw_data_json_string", "{\"m\":1}"));
    host.pump();
    assertTrue(pushLog().contains("Push: push message is {\"m\":1}"));
  }

  @Test
  public void launchingPushExtraIsHandledOnceAndRemoved() throws Exception {
    // With the expansion file in place, the launch reaches the main screen without a download.
    host.placeExpansionFile();
    // The launching intent carries the push in PUSH_RECEIVE_EVENT. It must be logged exactly once
    // across splash and main, and the extra must then be gone from the activity's intent.
    MainActivity activity = host.launch(new Intent().putExtra("PUSH_RECEIVE_EVENT", "hello"));
    host.waitFor(() -> host.screen() instanceof MainScreen);
    assertEquals(1, Collections.frequency(pushLog(), "Push: push message is hello"));
    assertFalse(activity.getIntent().hasExtra("PUSH_RECEIVE_EVENT"));
  }

  @Test
  public void displayAdShowsInTheStrip() throws Exception {
    MainActivity activity = host.launchToMain();
    ViewGroup strip = activity.findViewById(R.id.spam);
    assertEquals(1, strip.getChildCount());
    assertEquals("Ad", ((TextView) strip.getChildAt(0)).getText().toString());
  }

  @Test
  public void backClosesTheStoneDialogThenFinishes() throws Exception {
    MainActivity activity = host.launchToMain();
    ViewGroup dialogs = activity.findViewById(R.id.dialog_view);
    ((MainScreen) host.screen()).onClick(1);
    DialogView dialog = activity.findViewById(R.id.dialog_stone_view);
    // Back is tried only after the dialog has finished animating in.
    host.waitFor(() -> !dialog.isAnimating());
    assertEquals(1, dialogs.getChildCount());
    // The first back only closes the dialog. A second back, with no dialog open, finishes the
    // activity.
    activity.onBackPressed();
    host.waitFor(() -> dialogs.getChildCount() == 0);
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void uncaughtExceptionIsLoggedAndHandedOn() throws Exception {
    List<Throwable> handedOn = new ArrayList<>();
    // The test's handler stands in for the one in force before launch. Launching then puts the
    // app's handler on top of it.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
    host.launchToMain();
    RuntimeException crash = new RuntimeException("crash");
    // The handler now installed is called directly. It must log this same Throwable object under
    // TAG and pass it, exactly once, to the handler set before launch.
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
    boolean logged = false;
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG")) {
      logged |= item.throwable == crash;
    }
    assertTrue(logged);
    assertEquals(Collections.singletonList(crash), handedOn);
  }
}
