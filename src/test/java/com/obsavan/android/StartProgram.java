/*
 * Starts the stub backend, finds the app's launcher activity through the package manager, builds
 * it in Robolectric with an intent made from system properties, then reports what the screen
 * shows. The launcher name is resolved first and then loaded by reflection, and when that class
 * cannot be loaded the run prints a notice and returns before anything is drawn. The recursive
 * text dump is used twice, once for the whole window and once for the navigation drawer after it
 * has been opened.
 */
package com.obsavan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program in its host, Robolectric, as Android would: the Application class of the manifest, then its
 * launcher activity, with an optional intent (-Dstart.action, -Dstart.extras=key=value,key=value). It lets the
 * main looper run, prints the texts on the screen and saves a screenshot (-Dstart.screenshot, by default
 * target/screen.png). The app's server is the replacement in stubs/backend, started first. Not part of the test run:
 * the README's start command runs it by name.
 */
@RunWith(AndroidRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

  @Test
  public void start() throws Exception {
    // Started before any activity is built, so it is already running when the activity's setup and
    // first idle run.
    BackendServer.start(new File("target/backend"));
    Context context = RuntimeEnvironment.getApplication();
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(context.getPackageName());
    List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
    // Takes the first match the package manager returns; an empty list ends the run with an
    // IndexOutOfBoundsException.
    String name = found.get(0).activityInfo.name;
    Intent intent = new Intent(System.getProperty("start.action", Intent.ACTION_MAIN));
    String extras = System.getProperty("start.extras", "");
    // Each pair splits at its first '=', so "a=1,b=x=y" gives a="1" and b="x=y". Pairs without '='
    // are skipped, including the single empty piece the empty default yields. Every extra is put
    // as a String.
    for (String pair : extras.split(",")) {
      if (pair.contains("=")) {
        intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
      }
    }
    Class<? extends Activity> type;
    try {
      // asSubclass throws ClassCastException when the named class is not an Activity; only a
      // missing class is handled.
      type = Class.forName(name).asSubclass(Activity.class);
    } catch (ClassNotFoundException e) {
      System.out.println("The launcher activity " + name + " is not in the build yet (README: excluded files).");
      return;
    }
    intent.setClassName(context, name);
    Activity activity = Robolectric.buildActivity(type, intent).setup().get();
    // Advances the main looper's clock by two seconds, running every message posted for that
    // window.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    View root = activity.getWindow().getDecorView();
    System.out.println("Screen of " + name + ":");
    printTexts(root);
    // createBitmap rejects a zero width or height, so an unlaid-out decor view still gets a 1x1
    // bitmap.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
        Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File file = new File(System.getProperty("start.screenshot", "target/screen.png"));
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality argument has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    DrawerLayout drawer = root.findViewById(R.id.drawer_layout);
    // findViewById returns null when the layout has no drawer, and the drawer steps are then
    // skipped.
    if (drawer != null) {
      drawer.openDrawer(GravityCompat.START, false);
      // Twenty rounds give two seconds of looper time for the opening, with 50 ms of real sleep
      // per round for other threads.
      for (int i = 0; i < 20; i++) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(50);
      }
      System.out.println("Drawer, opened:");
      printTexts(root.findViewById(R.id.nav_drawer_layout));
    }
    System.out.println("Screenshot: " + file.getAbsolutePath());
  }

  /**
   * Walks the tree depth first and skips INVISIBLE and GONE subtrees whole. It prints each
   * non-empty TextView, and so also buttons and edit fields, indented by two spaces.
   */
  private static void printTexts(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
