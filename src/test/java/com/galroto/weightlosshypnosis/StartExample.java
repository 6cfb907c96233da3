/*
 * Drives the app under Robolectric through AppHost to MainActivity and calls
 * AppHost.advance(1000). It then prints the current screen's class, each stone's title with its
 * active or locked state, and the child count of the R.id.spam view group. Last, it draws the
 * window's decor view into an ARGB_8888 bitmap and saves it as a PNG. The NATIVE graphics mode is
 * what makes that drawing produce real pixels instead of Robolectric's shadowed canvas.
 */
package com.galroto.weightlosshypnosis;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.galroto.weightlosshypnosis.models.Stone;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: launches the app as a phone would, runs it to the main screen, prints what
 * it shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

  @Test
  public void start() throws Exception {
    AppHost host = new AppHost();
    MainActivity activity = host.launchToMain();
    host.advance(1000);
    System.out.println("Screen: " + host.screen().getClass().getSimpleName());
    for (Stone stone : activity.getStonesManager().getStones()) {
      System.out.println("Stone: " + stone.getTitle() + (stone.isActive() ? " (active)" : " (locked)"));
    }
    ViewGroup ads = (ViewGroup) activity.findViewById(R.id.spam);
    System.out.println("Ad strip: " + ads.getChildCount() + " view(s)");

    View root = activity.getWindow().getDecorView();
    // Bitmap.createBitmap throws IllegalArgumentException for a width or height of 0, so the decor
    // view must already be laid out when this runs.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The path is relative to the working directory, and FileOutputStream throws if the target
    // folder does not exist there.
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      // PNG is lossless, so the encoder ignores the quality argument 100.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/start.png");
  }
}
