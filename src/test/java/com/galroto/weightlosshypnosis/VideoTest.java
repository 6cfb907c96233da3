/*
 * Checks, through AppHost's player lookups, which raw videos the app plays, in what order and
 * whether each one loops. On the main screen the logo plays once and then the water background
 * loops. In a session the stone's start video loops until the control menu is clicked. It then
 * finishes its current pass, the end video plays once, and the app goes back to MainScreen with
 * the water background playing.
 */
package com.galroto.weightlosshypnosis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galroto.weightlosshypnosis.models.Stone;
import com.galroto.weightlosshypnosis.ui.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

  /**
   * JUnit 4 builds a new test-class instance for each test method, so every test gets its own
   * AppHost.
   */
  private AppHost host = new AppHost();

  @Test
  public void mainScreenPlaysLogoOnceThenLoopingWaterBackground() throws Exception {
    host.launchToMain();
    host.waitFor(() -> host.playing("raw/logo"));
    assertFalse(host.player("raw/logo").isLooping());
    host.waitFor(() -> host.playing("raw/water_bg"));
    assertTrue(host.player("raw/water_bg").isLooping());
  }

  @Test
  public void sessionLoopsStartVideoThenPlaysEndVideoAndReturnsToMain() throws Exception {
    MainActivity activity = host.launchToMain();
    // The free stone's entry in stone_videos is 0: track1start, then track1end.
    Stone free = activity.getStonesManager().getStones().get(1);
    activity.startVideo(free);
    host.waitFor(() -> host.playing("raw/track1start"));
    assertTrue(host.player("raw/track1start").isLooping());
    host.waitFor(() -> host.playing("raw/intrigue_end"));

    activity.findViewById(R.id.control_menu).performClick();
    host.pump();
    // The start video ends its pass before the end video starts.
    assertNull(host.player("raw/track1end"));
    assertTrue(host.playing("raw/track1start"));
    host.waitFor(() -> host.playing("raw/track1end"));
    assertFalse(host.player("raw/track1end").isLooping());
    host.waitFor(() -> host.screen() instanceof MainScreen);
    assertTrue(host.playing("raw/water_bg"));
  }
}
