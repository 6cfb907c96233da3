/*
 * Launches with the expansion file in place and checks that MainScreen is shown and that
 * StonesManager then holds twelve stones.
 */
package com.galroto.weightlosshypnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galroto.weightlosshypnosis.ui.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Test
  public void launcherIntentReachesMainScreenWithStones() throws Exception {
    AppHost host = new AppHost();
    MainActivity activity = host.launchToMain();
    assertTrue(host.screen() instanceof MainScreen);
    assertEquals(12, activity.getStonesManager().getStones().size());
  }
}
