/*
 * Each test builds its own AppHost, which holds its own service map, start counter and list of
 * every MediaPlayer created. The backend server is static and shared by every host in a sandbox.
 * Tests launch through launch or launchToMain, then move time forward with pump, advance and
 * waitFor. pump is the only place recorded service starts are delivered, so the code under test
 * sees its starts between looper tasks. player and playing find media by the end of their data
 * source, newest first.
 */
package com.galroto.weightlosshypnosis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.galroto.weightlosshypnosis.audio.AudioService;
import com.galroto.weightlosshypnosis.audio.HopeAudioService;
import com.galroto.weightlosshypnosis.backend.AudioBackendServer;
import com.galroto.weightlosshypnosis.emanazon.server.MusicDownloaderServer;
import com.galroto.weightlosshypnosis.expansion.ExpansionDownloaderServer;
import com.galroto.weightlosshypnosis.expansion.ExpansionHelper;
import com.galroto.weightlosshypnosis.ui.MainScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Android would do: creates the app's services and registers their binders,
 * delivers each recorded start to onStartCommand before the looper runs the posted connections,
 * gives the app's media a duration, and launches MainActivity through the launcher intent.
 */
public class AppHost {

  /**
   * Name of the system property that startBackend sets to the backend's base URL.
   */
  public static final String BACKEND_PROPERTY = "weightlosshypnosis.backend";
  /**
   * A path relative to the working directory; the backend serves its track files from here.
   */
  public static final File TRACKS = new File("target/backend-tracks");
  /** Fake milliseconds of a stone's track; tests may shorten it before they launch. */
  public static int trackDuration = 60000;

  /**
   * Static, so every AppHost in the same sandbox reuses one started server; DownloadTest also
   * reaches into it.
   */
  static AudioBackendServer backend;

  public final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, Service> services = new HashMap<>();
  private int startId = 0;
  public ActivityController<MainActivity> controller;
  private final List<MediaPlayer> players = new ArrayList<>();
  /** When set, runs after each task pump() runs: for states that come and go within one pump. */
  public Runnable afterTask;

  public AppHost() {
    startBackend();
    // Durations come from durationOf applied to the source's private dataSource text, with no
    // preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationOf(
        (String) ReflectionHelpers.getField(source, "dataSource")), 0));
    // Records every player created from now on, including the app's own, so player() can search
    // them.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    // as on Android, unbinding does not call onServiceDisconnected
    shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    // Each service is created once, and its onBind binder is registered for an intent naming its
    // class, so binds reach this instance and deliverStarts finds it by class name.
    for (Class<? extends Service> type : new Class[] {AudioService.class, HopeAudioService.class,
        MusicDownloaderServer.class, ExpansionDownloaderServer.class}) {
      Service service = Robolectric.buildService(type).create().get();
      Intent intent = new Intent(app, type);
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
          new ComponentName(app, type), service.onBind(intent));
      services.put(type.getName(), service);
    }
  }

  /** One backend a sandbox, serving a track file for every stone after the free one. */
  private static synchronized void startBackend() {
    // Later AppHosts in the sandbox return here and reuse the running backend and track files.
    if (backend != null) {
      return;
    }
    try {
      TRACKS.mkdirs();
      String[] ids = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.stone_ids);
      // Indices 0 and 1 are skipped, so those two stones have no file on the backend.
      for (int i = 2; i < ids.length; i++) {
        writeTrack(ids[i]);
      }
      backend = AudioBackendServer.start(0, TRACKS);
      System.setProperty(BACKEND_PROPERTY, backend.getBaseUrl());
    } catch (IOException e) {
      // Wrapped unchecked, so the constructor does not have to declare IOException.
      throw new RuntimeException(e);
    }
  }

  public static void writeTrack(String id) throws IOException {
    try (FileOutputStream out = new FileOutputStream(new File(TRACKS, id + ".mp3"))) {
      // 20 KiB of zeros; the tests compare downloaded files against 20 * 1024 bytes.
      out.write(new byte[20 * 1024]);
    }
  }

  private static int durationOf(String source) {
    // Example: a source ending in /raw/logo gets 3000, one ending in .mp3 or .obb gets
    // trackDuration (60000 by default), and any other raw video gets 5000.
    if (source.endsWith(".mp3") || source.endsWith(".obb")) {
      return trackDuration;
    }
    if (source.contains("/raw/track") || source.endsWith("/raw/logo")) {
      return 3000;
    }
    return 5000;
  }

  /** The last media player whose source ends with the given text, or null. */
  public MediaPlayer player(String sourceEnd) {
    // Scans backwards, so the newest matching player wins when a source has been played more than
    // once.
    for (int i = players.size() - 1; i >= 0; i--) {
      Object source = shadowOf(players.get(i)).getDataSource();
      // Players with no data source set are skipped.
      if (source != null && ((String) ReflectionHelpers.getField(source, "dataSource")).endsWith(sourceEnd)) {
        return players.get(i);
      }
    }
    return null;
  }

  /** True when the last player of that source has been started and not paused or stopped. */
  public boolean playing(String sourceEnd) {
    MediaPlayer player = player(sourceEnd);
    // Only STARTED counts, so a prepared, paused or completed player is not playing.
    return player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
  }

  @SuppressWarnings("unchecked")
  public <T extends Service> T service(Class<T> type) {
    return (T) services.get(type.getName());
  }

  /** Plays that Play has delivered the main expansion file. */
  public File placeExpansionFile() throws IOException {
    // Uses the app's own path builder, so expansionFilesDelivered sees the file; an empty file is
    // enough, since that check only needs a regular file.
    File file = new File(ExpansionHelper.getExpansionLocation(app, "main.1.com.galroto.weightlosshypnosis.obb"));
    file.getParentFile().mkdirs();
    new FileOutputStream(file).close();
    return file;
  }

  public MainActivity launch() throws Exception {
    return launch(new Intent());
  }

  /** Launches with the extras of the given intent on the launcher intent. */
  @SuppressWarnings("unchecked")
  public MainActivity launch(Intent extras) throws Exception {
    // Resolved through the package manager as a launcher would, so the activity class comes from
    // the manifest.
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    launcher.putExtras(extras);
    Class<MainActivity> type = (Class<MainActivity>) Class.forName(launcher.getComponent().getClassName());
    controller = Robolectric.buildActivity(type, launcher);
    // Each lifecycle step is followed by pump, so that starts and posted work from that step are
    // delivered before the next step.
    controller.create();
    pump();
    controller.start();
    pump();
    controller.postCreate(null).resume();
    pump();
    controller.visible();
    pump();
    return controller.get();
  }

  /** Launches with the expansion file in place and waits for the main screen. */
  public MainActivity launchToMain() throws Exception {
    placeExpansionFile();
    MainActivity activity = launch();
    // The main screen can arrive after launch returns, so the clock is advanced until it does.
    waitFor(() -> screen() instanceof MainScreen);
    return activity;
  }

  public Fragment screen() {
    // The fragment currently held in R.id.content.
    return controller.get().getSupportFragmentManager().findFragmentById(R.id.content);
  }

  /** Runs the main looper until idle, delivering recorded service starts before each task. */
  public void pump() {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // Delivered before the first task too, so a start recorded while the looper is already idle is
    // not left waiting.
    deliverStarts();
    while (!looper.isIdle()) {
      looper.runOneTask();
      if (afterTask != null) {
        afterTask.run();
      }
      // A task can start services, so starts are delivered after each task, before the next one
      // runs.
      deliverStarts();
    }
  }

  private void deliverStarts() {
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      Service service = services.get(intent.getComponent().getClassName());
      if (service != null) {
        // startId counts across the whole host, starting at 1; starts for services not in the map
        // are dropped.
        service.onStartCommand(intent, 0, ++startId);
      }
    }
  }

  /** Advances the clock by ms in small steps, running what falls due, with real time passing. */
  public void advance(long ms) {
    // Moves in 20 ms steps with a pump after each, so timers fire close to when they are due; a
    // value that is not a multiple of 20 rounds up, so 30 advances 40.
    for (long done = 0; done < ms; done += 20) {
      ShadowSystemClock.advanceBy(Duration.ofMillis(20));
      pump();
    }
  }

  /** Waits up to 20 s of real time for the condition, advancing the clock meanwhile. */
  public void waitFor(Callable<Boolean> condition) throws Exception {
    // The 20 s limit, in nanoseconds.
    long end = System.nanoTime() + 20_000_000_000L;
    while (!condition.call()) {
      if (System.nanoTime() > end) {
        throw new AssertionError("condition not met in time");
      }
      advance(20);
      // A real sleep lets background threads, such as downloads from the backend, make progress
      // between checks.
      Thread.sleep(10);
    }
  }
}
