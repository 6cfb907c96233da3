/*
 * Exercises the billing flow, using IabHelper's static paid set as the fake store. setPaid marks a
 * product as owned before a buy or an inventory query. Results are read back through Preferences
 * (token, location, confirmation and hash) and through the signature_song_ key in the package
 * preferences. CRAVING and FREEDOM are the two stone product ids the tests buy or restore.
 */
package com.galroto.weightlosshypnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.galroto.weightlosshypnosis.models.Stone;
import com.galroto.weightlosshypnosis.storage.Preferences;
import com.galroto.weightlosshypnosis.util.iap.IabHelper;
import com.galroto.weightlosshypnosis.util.iap.PurchaseHelper;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Billing answers reach StonesManager and MusicDownloaderServer through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

  private static final String CRAVING = "com.rosberry.galroto.stone.google.craving_buster";
  private static final String FREEDOM = "com.rosberry.galroto.stone.google.freedom";

  private AppHost host;

  @Before
  public void setUp() {
    // The paid set is static, so it is cleared before each test to keep one test's purchases out
    // of the next.
    IabHelper.clearPaid();
    host = new AppHost();
  }

  @Test
  public void buyStoresAndConfirmsTokenOnlyWhenPaid() throws Exception {
    MainActivity activity = host.launchToMain();
    Preferences prefs = new Preferences(activity);
    activity.getPurchaseHelper().buy(activity, CRAVING, activity);
    // The host is advanced 500 ms. By then an unpaid buy must have stored no token and shown no
    // toast.
    host.advance(500);
    assertNull(prefs.getToken(CRAVING));
    assertNull(ShadowToast.getLatestToast());

    IabHelper.setPaid(CRAVING);
    activity.getPurchaseHelper().buy(activity, CRAVING, activity);
    // The test treats a stored location as the end of the purchase chain and checks the other
    // records only after it appears.
    host.waitFor(() -> prefs.getLocation(CRAVING) != null);
    // The stored token is the purchase JSON, whose productId must be the stone just bought.
    assertEquals(CRAVING, new JSONObject(prefs.getToken(CRAVING)).getString("productId"));
    assertFalse(activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
        .getString("signature_song_" + CRAVING, "").isEmpty());
    assertTrue(prefs.getConfirmation(CRAVING));
    assertFalse(prefs.getHash(CRAVING).isEmpty());
  }

  @Test
  public void firstInventoryRestoresOwnedStoneAndLaterOneIsIgnored() throws Exception {
    IabHelper.setPaid(CRAVING);
    MainActivity activity = host.launchToMain();
    Preferences prefs = new Preferences(activity);
    // Restoring also places the track in the hidden .audio folder under the app's music directory,
    // named after the product id with .mp3 added.
    File track = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC), ".audio/" + CRAVING + ".mp3");
    host.waitFor(() -> track.isFile() && prefs.getLocation(CRAVING) != null);
    assertEquals(CRAVING, new JSONObject(prefs.getToken(CRAVING)).getString("productId"));
    assertTrue(prefs.getConfirmation(CRAVING));
    for (Stone stone : activity.getStonesManager().getStones()) {
      if (stone.getBuyId().equals(CRAVING)) {
        assertTrue(stone.isActive());
      }
    }

    // a later inventory, which also owns FREEDOM, restores nothing
    IabHelper.setPaid(FREEDOM);
    // A fresh PurchaseHelper, given the activity as listener, triggers the later inventory.
    new PurchaseHelper(activity).setListener(activity);
    host.advance(500);
    assertNull(prefs.getToken(FREEDOM));
  }
}
