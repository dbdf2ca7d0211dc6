/*
 * Checks how files reach a note's attachment grid, starting from the main screen. The cases are a
 * sketch left empty or drawn, a sketch edited again, a recorded video, and picked files whose grid
 * entries open, play, share, print and delete. Each test presses a button or menu, then either
 * answers the started intent with receiveResult or drives the sketch screen by touch. It then
 * waits on the grid with ready or on the database with saved. The grid, the started intent,
 * dialogs, row clicks and the polling waitFor come from EditorAttachmentsTest and EditorMoreTest.
 */
package com.obsavan.android;

import static com.obsavan.android.EditorAttachmentsTest.grid;
import static com.obsavan.android.EditorAttachmentsTest.handler;
import static com.obsavan.android.EditorAttachmentsTest.started;
import static com.obsavan.android.EditorMoreTest.clickItem;
import static com.obsavan.android.EditorMoreTest.dialog;
import static com.obsavan.android.EditorMoreTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.Note;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Files arriving in the editor: a sketch, a picked file, a video, and an audio file's grid actions. */
@RunWith(AndroidRunner.class)
public class EditorFilesTest {

  @Before
  public void grant() {
    // Grants the camera and storage permissions, so capture and file copying are not held up by a
    // permission request.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    ObsaVan.getSharedPreferences().edit().putBoolean("pref_ai_assist_intro_shown", true).commit();
  }

  /** The sketch screen once it shows. */
  static SketchFragment sketch(MainActivity activity) {
    // Waits for the fragment and also for its view, because draw needs the view and a fragment is
    // added before its view is created.
    waitFor("the sketch screen", () -> activity.checkFragmentInstance(R.id.fragment_container, SketchFragment.class) != null
        && activity.checkFragmentInstance(R.id.fragment_container, SketchFragment.class).getView() != null);
    return (SketchFragment) activity.checkFragmentInstance(R.id.fragment_container, SketchFragment.class);
  }

  /** Draws a stroke with the finger across the view. */
  static void draw(View view) {
    long now = SystemClock.uptimeMillis();
    // DOWN at (10, 10), a MOVE to (60, 80) 50 ms later, then UP at the same point: one stroke with
    // some length in it.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 60, 80, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 60, 80, 0));
  }

  /** Whether the grid shows the number of attachments, none still the placeholder shown while its file is copied. */
  static boolean ready(MainActivity activity, int count) {
    List<View> items = grid(activity);
    // Both the count must match exactly and every item's picture must be visible; with 2 expected
    // and one picture still hidden during copying, it returns false.
    return items.size() == count && items.stream()
        .allMatch(item -> item.findViewById(R.id.gridview_item_picture).getVisibility() == View.VISIBLE);
  }

  /** Writes a file of the given size into the cache folder, as a file another app offers. */
  static Uri file(String name, int size) throws Exception {
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    try (OutputStream out = new FileOutputStream(file)) {
      // Writes size zero bytes; file("plan.pdf", 256) gives a 256-byte file.
      out.write(new byte[size]);
    }
    return Uri.fromFile(file);
  }

  /** The attachments of the only stored note, once it has been saved with some. */
  static List<Attachment> saved() {
    // A one-element array, because the lambda cannot assign a local variable but can fill the
    // array.
    Note[] note = new Note[1];
    waitFor("the saved note", () -> {
      List<Note> notes = DbHelper.getInstance().getAllNotes(false);
      // Only a database with exactly one note counts; anything else stores null, and the wait goes
      // on.
      note[0] = notes.size() == 1 ? notes.get(0) : null;
      return note[0] != null && !note[0].getAttachmentsList().isEmpty();
    });
    // Returns the attachment list seen on the poll that ended the wait.
    return note[0].getAttachmentsList();
  }

  @Test
  public void anEmptySketchIsDroppedADrawnOneAttachedAndEditingReplacesIt() {
    MainActivity activity = MainScreenTest.start();
    activity.findViewById(R.id.fab_handwriting).performClick();
    // The sketch screen opens and is left without a stroke; the grid stays empty, so an empty
    // sketch adds no attachment.
    sketch(activity);
    activity.onBackPressed();
    waitFor("the editor", () -> activity.checkFragmentInstance(R.id.fragment_container, DetailFragment.class) != null);
    assertEquals(0, grid(activity).size());

    EditorMoreTest.menu(activity, R.id.menu_attachment);
    // The attachment menu shows a popup window; its sketch row opens the sketch screen.
    View options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    options.findViewById(R.id.layout_sketch).performClick();
    SketchFragment sketch = sketch(activity);
    // Keeps the uri the first sketch is written to, to compare with the edit's base below.
    Uri first = SketchFragmentArgs.fromBundle(sketch.requireArguments()).getNewUri();
    draw(sketch.requireView());
    activity.onBackPressed();
    waitFor("the sketch in the grid", () -> grid(activity).size() == 1);

    grid(activity).get(0).performLongClick();
    // Row 5 of the long-press dialog opens the attachment in the sketch screen for editing.
    clickItem(dialog(), 5);
    SketchFragment edit = sketch(activity);
    SketchFragmentArgs args = SketchFragmentArgs.fromBundle(edit.requireArguments());
    // The edit starts from the first sketch's uri as its base.
    assertEquals(first, args.getBase());
    draw(edit.requireView());
    activity.onBackPressed();
    waitFor("the edited sketch", () -> activity.checkFragmentInstance(R.id.fragment_container, SketchFragment.class) == null);
    // Still one item after editing, so the edited sketch replaced the first one rather than being
    // added.
    assertEquals(1, grid(activity).size());
    activity.onBackPressed();
    List<Attachment> attachments = saved();
    assertEquals(1, attachments.size());
    // The saved attachment points at the edit's new uri, not at the first sketch.
    assertEquals(args.getNewUri(), attachments.get(0).getUri());
  }

  @Test
  public void typedTitleAndTextAreKeptAfterASketch() {
    MainActivity activity = MainScreenTest.start();
    EditorTest.openNew(activity);
    ((EditText) activity.findViewById(R.id.detail_title)).setText("Plan");
    EditorMoreTest.editor(activity).setText("paint the door");
    // The toolbar title is read before the sketch, so the check below shows the round trip leaves
    // it unchanged.
    String toolbar = String.valueOf(activity.getToolbar().getTitle());
    EditorMoreTest.menu(activity, R.id.menu_attachment);
    shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
        .findViewById(R.id.layout_sketch).performClick();
    draw(sketch(activity).requireView());
    activity.onBackPressed();
    waitFor("the sketch in the grid", () -> grid(activity).size() == 1);
    assertEquals("Plan", ((EditText) activity.findViewById(R.id.detail_title)).getText().toString());
    // toFormattedHtmlNow returns the typed text as is, with no markup added by the sketch round
    // trip.
    assertEquals("paint the door", EditorMoreTest.editor(activity).toFormattedHtmlNow());
    assertEquals(toolbar, String.valueOf(activity.getToolbar().getTitle()));
    activity.onBackPressed();
    saved();
    // The typed title also reaches the stored note.
    assertEquals("Plan", DbHelper.getInstance().getAllNotes(false).get(0).getTitle());
  }

  @Test
  public void aRecordedVideoIsAttached() throws Exception {
    MainActivity activity = MainScreenTest.start();
    activity.findViewById(R.id.fab_video).performClick();
    Intent camera = started(activity);
    assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
    // Plays the camera's part by writing 2048 bytes to the uri the program passed in EXTRA_OUTPUT.
    try (OutputStream out = activity.getContentResolver().openOutputStream(
        camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
      out.write(new byte[2048]);
    }
    // No result data is passed, since the video was written to the output uri.
    shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    waitFor("the video", () -> ready(activity, 1));
    activity.onBackPressed();
    List<Attachment> attachments = saved();
    assertEquals("video/mp4", attachments.get(0).getMime_type());
    // The attachment is a file of the same 2048 bytes, stored as video/mp4.
    assertEquals(2048, new File(attachments.get(0).getUri().getPath()).length());
  }

  @Test
  public void pickedFilesOpenAndTheAudioPlaysSharesPrintsAndDeletes() throws Exception {
    handler(Intent.ACTION_SEND);
    handler(Intent.ACTION_VIEW);
    // Every media source reports a 3000 ms duration and a 0 ms preparation delay, so the player
    // shows 00:03 as its length.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    // Two picked files in one ClipData: a 512-byte audio file and a 256-byte PDF.
    ClipData files = ClipData.newRawUri("files", file("memo.amr", 512));
    files.addItem(new ClipData.Item(file("plan.pdf", 256)));
    MainActivity activity = MainScreenTest.start();
    activity.findViewById(R.id.fab_attachment).performClick();
    Intent picker = started(activity);
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    Intent picked = new Intent();
    picked.setClipData(files);
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
    waitFor("the files", () -> ready(activity, 2));

    // Item 1 is the PDF. Clicking it opens it with ACTION_VIEW and the application/pdf type, while
    // item 0, the audio file, starts AudioPlayerActivity.
    grid(activity).get(1).performClick();
    Intent view = started(activity);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("application/pdf", view.getType());
    grid(activity).get(0).performClick();
    Intent play = started(activity);
    assertEquals(AudioPlayerActivity.class.getName(), play.getComponent().getClassName());
    // Builds the player with the program's own intent, so it gets the same extras the grid passed.
    AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, play).setup().get();
    // Advances the clock one second: the position reads 00:01 against the 00:03 duration.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    String shown = MainScreenTest.texts(player.findViewById(R.id.player_layout));
    assertTrue(shown, shown.contains("00:01") && shown.contains("00:03"));
    player.finish();

    grid(activity).get(0).performLongClick();
    // Row 0 of the long-press dialog shares the file as an ACTION_SEND stream.
    clickItem(dialog(), 0);
    Intent share = started(activity);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    grid(activity).get(0).performLongClick();
    // Row 1, print, opens an ACTION_VIEW of an audio type for this file.
    clickItem(dialog(), 1);
    Intent print = started(activity);
    assertEquals(Intent.ACTION_VIEW, print.getAction());
    assertTrue(print.getType(), print.getType().startsWith("audio/"));
    grid(activity).get(0).performLongClick();
    // Row 3 deletes it, leaving the PDF as the only grid item.
    clickItem(dialog(), 3);
    assertEquals(1, grid(activity).size());
  }
}
