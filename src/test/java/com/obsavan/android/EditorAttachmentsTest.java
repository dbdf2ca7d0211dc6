/*
 * Drives attachments and text recognition from the main screen through simulated external apps.
 * handler registers a catch-all activity for an action, started waits for the next started intent,
 * and the test answers it with receiveResult after writing the file the other app would have
 * written. grid lays out the attachment RecyclerView to read its items, stepUntil runs the main
 * looper one task at a time for the audio recorder, and writeText renders text with AWT so the
 * recognizer has something to read. Permissions are granted and the assist intro is marked seen
 * before each test, so the editor opens straight away.
 */
package com.obsavan.android;

import static com.obsavan.android.EditorMoreTest.dialog;
import static com.obsavan.android.EditorMoreTest.editor;
import static com.obsavan.android.EditorMoreTest.idle;
import static com.obsavan.android.EditorMoreTest.texts;
import static com.obsavan.android.EditorMoreTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Note;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The editor's attachments, started from the main screen's FAB, and the grid's actions. */
@RunWith(AndroidRunner.class)
public class EditorAttachmentsTest {

  @Before
  public void grant() {
    Application app = RuntimeEnvironment.getApplication();
    // Camera, audio and storage permissions are granted up front, so no permission request
    // interrupts a test.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    // The AI assist's intro has been seen, so the editor opens without it
    ObsaVan.getSharedPreferences().edit().putBoolean("pref_ai_assist_intro_shown", true).commit();
  }

  /** An app on the device that takes the intents of the action, of any type. */
  static void handler(String action) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The class name is built from the action's hash, so each action gets its own activity; for
    // the same action a second time, addActivityIfNotPresent keeps the existing one.
    ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer." + action.hashCode());
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
    IntentFilter filter = new IntentFilter(action);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // The wildcard type lets the filter match intents of any MIME type, such as the shared or
    // viewed photo.
    filter.addDataType("*/*");
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
  }

  /** The next activity started, waiting for it up to 5 s. */
  static Intent started(Activity activity) {
    // A one-element array lets the lambda keep the intent it found, since captured locals must be
    // effectively final; polling consumes the intent, so it is returned rather than fetched again.
    Intent[] next = new Intent[1];
    waitFor("a started activity", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
    return next[0];
  }

  /** The items of the attachment grid. */
  static List<View> grid(Activity activity) {
    RecyclerView grid = activity.findViewById(R.id.gridview);
    List<View> items = new ArrayList<>();
    // A null grid yields an empty list, so size-based waits keep polling.
    if (grid == null) {
      return items;
    }
    // The width is exactly 480 and the height spec is 0 (unspecified), and layout gets 3000 pixels
    // of height, so every item is attached as a child.
    grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
    grid.layout(0, 0, 480, 3000);
    for (int i = 0; i < grid.getChildCount(); i++) {
      // Each item's layout_attachment view is the one the tests click and long-click.
      items.add(grid.getChildAt(i).findViewById(R.id.layout_attachment));
    }
    return items;
  }

  /** Writes a picture into the file behind the app's FileProvider Uri, as a camera app does. */
  static void writeImage(Uri uri) throws Exception {
    // A 40 by 30 bitmap filled with one opaque color is enough for a valid JPEG.
    Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xFF2196F3);
    // The Uri's last segment names the file inside the cache's EasyImage folder, where the app
    // reads the capture back.
    File photo = new File(new File(RuntimeEnvironment.getApplication().getCacheDir(), "EasyImage"),
        uri.getLastPathSegment());
    try (OutputStream out = new FileOutputStream(photo)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
  }

  /** Runs main looper tasks one by one (the recording timer reposts itself) until the condition holds. */
  static void stepUntil(String what, BooleanSupplier condition) throws InterruptedException {
    // There is a wall-clock deadline of 5 s. Tasks run one at a time so the condition is checked
    // between ticks, and when the looper is empty a 10 ms sleep lets background work post more.
    long end = System.currentTimeMillis() + 5000;
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      if (!looper.isIdle()) {
        looper.runOneTask();
      } else {
        Thread.sleep(10);
      }
    }
  }

  @Test
  public void aPhotoInTheGridOpensSharesAndDeletes() throws Exception {
    // Share and view handlers let those intents resolve to an app instead of finding none.
    handler(Intent.ACTION_SEND);
    handler(Intent.ACTION_VIEW);
    MainActivity activity = MainScreenTest.start();
    activity.findViewById(R.id.fab_camera).performClick();
    Intent camera = started(activity);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    // The app's output Uri is in EXTRA_OUTPUT; the photo is written there before RESULT_OK is
    // delivered, so the result carries no intent.
    writeImage(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    waitFor("the photo", () -> grid(activity).size() == 1);

    // A tap on the item opens the gallery activity; long-click menu item 0 shares the file as a
    // stream, and item 3 deletes it, emptying the grid.
    grid(activity).get(0).performClick();
    Intent shown = started(activity);
    assertEquals(GalleryActivity.class.getName(), shown.getComponent().getClassName());
    grid(activity).get(0).performLongClick();
    EditorMoreTest.clickItem(dialog(), 0);
    Intent share = started(activity);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    grid(activity).get(0).performLongClick();
    EditorMoreTest.clickItem(dialog(), 3);
    assertEquals(0, grid(activity).size());
  }

  @Test
  public void recordedAudioIsSavedAsAnAttachment() throws Exception {
    MainActivity activity = MainScreenTest.start();
    activity.findViewById(R.id.fab_audio).performClick();
    // The recording dialog is found by its text while the looper is stepped, since its timer keeps
    // the queue busy.
    stepUntil("recording", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        && texts(ShadowDialog.getLatestDialog()).contains("Recording"));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Stopping the recording opens a second dialog asking to save it; confirming adds the audio to
    // the grid asynchronously.
    AlertDialog save = dialog();
    assertTrue(texts(save), texts(save).contains(activity.getString(R.string.save_recording)));
    save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor("the recording", () -> grid(activity).size() == 1);

  }

  /** Writes a PNG of a line of text, black on white, rendered with the JVM's own fonts. */
  static void writeText(File file, String line) throws Exception {
    // The image is 400 by 60 with a white background, and 32 pt sans serif is drawn with its
    // baseline at y 42, so the line fits inside it.
    BufferedImage image = new BufferedImage(400, 60, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = image.createGraphics();
    graphics.setColor(Color.WHITE);
    graphics.fillRect(0, 0, 400, 60);
    graphics.setColor(Color.BLACK);
    graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 32));
    graphics.drawString(line, 10, 42);
    graphics.dispose();
    ImageIO.write(image, "png", file);
  }

  /** The main screen's text from image FAB, with its camera (0) or gallery (1) option picked. */
  static Intent textFromImage(MainActivity activity, int option) {
    // The FAB's option dialog appears asynchronously; the chosen item then starts the camera or
    // gallery intent that is returned.
    activity.findViewById(R.id.fab_textfromimage).performClick();
    waitFor("the options", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    EditorMoreTest.clickItem(dialog(), option);
    return started(activity);
  }

  @Test
  public void textFromACameraPhotoIsAddedToTheNote() throws Exception {
    MainActivity scan = MainScreenTest.start();
    Intent camera = textFromImage(scan, 0);
    // TakeTextFromCamera is built from the intent the main screen started; it starts the capture
    // for a result, whose EXTRA_OUTPUT Uri names the file to write.
    TakeTextFromCamera taker = Robolectric.buildActivity(TakeTextFromCamera.class, camera).setup().get();
    Intent capture = shadowOf(taker).getNextStartedActivityForResult().intent;
    Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // The image goes into the cache's text_from_camera folder under the Uri's last segment.
    writeText(new File(new File(taker.getCacheDir(), "text_from_camera"), photo.getLastPathSegment()), "Gate code 7781");
    shadowOf(taker).receiveResult(capture, Activity.RESULT_OK, null);
    // The taker's result is passed back to the main screen under the main screen's own request,
    // completing the camera, taker and main screen chain.
    shadowOf(scan).receiveResult(camera, shadowOf(taker).getResultCode(), shadowOf(taker).getResultIntent());
    idle();
    assertTrue(editor(scan).getText().toString(), editor(scan).getText().toString().contains("Gate code 7781"));
  }

  @Test
  public void textFromAGalleryImageIsAddedToTheTypedText() throws Exception {
    MainActivity scan = MainScreenTest.start();
    Intent chooser = textFromImage(scan, 1);
    // Text typed before the result arrives must be kept, with the recognized line added to it.
    editor(scan).setText("Call the plumber");
    File picked = new File(scan.getCacheDir(), "picked.png");
    writeText(picked, "Gate code 7781");
    // The gallery's answer is just a file Uri in the result's data.
    shadowOf(scan).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    idle();
    String text = editor(scan).getText().toString();
    assertTrue(text, text.contains("Call the plumber") && text.contains("Gate code 7781"));
  }

  @Test
  public void textFromAGalleryImageIsAddedToAChecklistAsAnItem() throws Exception {
    // A checklist with one unchecked item, stored directly so the main screen lists it and the
    // editor opens it.
    Note errands = new Note();
    errands.setTitle("Errands");
    errands.setContent("[ ] Buy milk");
    errands.setChecklist(true);
    String id = DbHelper.getInstance().createNote(errands, false, false).get_id();
    MainActivity activity = MainScreenTest.start();
    EditorMoreTest.openRow(activity, "Errands");
    EditorMoreTest.menu(activity, R.id.menu_attachment);
    // The attachment menu is a popup window; its OCR entry opens the same camera or gallery
    // choice, and item 1 picks the gallery.
    shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
        .findViewById(R.id.layout_ocr).performClick();
    EditorMoreTest.clickItem(dialog(), 1);
    Intent chooser = started(activity);
    File picked = new File(activity.getCacheDir(), "picked.png");
    writeText(picked, "Gate code 7781");
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    idle();
    // Going back saves the note, and the save finishes asynchronously, so the stored content is
    // polled.
    activity.onBackPressed();
    waitFor("the saved item", () -> EditorMoreTest.stored(id).getContent().contains("Gate code 7781"));
    // The recognized line becomes a second unchecked item after the existing one.
    assertTrue(EditorMoreTest.stored(id).getContent(), EditorMoreTest.stored(id).getContent().startsWith("[ ] Buy milk\n[ ] Gate code 7781"));
  }
}
