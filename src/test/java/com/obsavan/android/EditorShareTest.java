/*
 * Robolectric tests that drive the note editor in MainActivity through five features: in-note
 * search, an AI request answered by a local backend, the next and previous arrows, an
 * ACTION_SEND_MULTIPLE share and sharing to a newly made group. Setup and waiting go mostly
 * through static helpers of sibling test classes such as EditorMoreTest, MainScreenTest and
 * EditorAttachmentsTest. Each test seeds notes or groups, opens the editor, acts on views and then
 * polls with waitFor until the asynchronous result shows. The sign-in and the cached engine are
 * reset after every test, and the backend server is stopped once after the class.
 */
package com.obsavan.android;

import static com.obsavan.android.EditorMoreTest.dialog;
import static com.obsavan.android.EditorMoreTest.editor;
import static com.obsavan.android.EditorMoreTest.open;
import static com.obsavan.android.EditorMoreTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import backend.BackendServer;

import com.google.firebase.auth.FirebaseAuth;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Group;
import com.obsavan.android.models.Note;

import io.flutter.embedding.engine.FlutterEngineCache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.wordpress.aztec.AztecText;

/** The editor's AI assist, in-note search, next/previous note and shares. */
@RunWith(AndroidRunner.class)
public class EditorShareTest {

  /** The Firebase stand-in and the engine cache outlive a test: the AI test's sign-in and Dart side end here. */
  @After
  public void signOut() {
    // Sign-out runs after every test, so a test that needs an account signs in itself, as the AI
    // and group tests do.
    FirebaseAuth.getInstance().signOut();
    // Putting null under the key removes the cached engine, so the channel handler registered in
    // the AI test does not reach later tests.
    FlutterEngineCache.getInstance().put("cached_engine_flutter", null);
  }

  /**
   * JUnit runs this once after all tests of the class, even after a failure, so the server the AI
   * test started is always stopped.
   */
  @AfterClass
  public static void stopBackend() {
    BackendServer.stop();
  }

  // ---- Search in the note

  @Test
  public void searchInTheNoteHighlightsTheMatches() {
    MainScreenTest.note("Trip", "<p>pack the tent, then the Tent pegs</p>", 1000L);
    MainActivity activity = open("Trip");
    MenuItem item = activity.getToolbar().getMenu().findItem(R.id.menu_search);
    item.expandActionView();
    SearchView search = (SearchView) item.getActionView();
    // The partial query comes first, as typing would send it; the two-second idle then runs any
    // pending search work before the spans are counted.
    search.setQuery("te", false);
    search.setQuery("tent", false);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    AztecText editor = editor(activity);
    // waitFor polls until exactly two ForegroundColorSpans cover the editor's text; the loop then
    // reads the characters under each span.
    waitFor("highlights", () -> editor.getText().getSpans(0, editor.length(), ForegroundColorSpan.class).length == 2);
    for (ForegroundColorSpan span : editor.getText().getSpans(0, editor.length(), ForegroundColorSpan.class)) {
      assertEquals("tent", editor.getText().subSequence(editor.getText().getSpanStart(span),
          editor.getText().getSpanEnd(span)).toString());
    }
  }

  // ---- AI assist

  @Test
  public void aiAssistAnswersFromTheBackendIntoTheNote() throws Exception {
    // The local backend answers the AI request; lastAIRequest later returns what was sent, and
    // AI_NOTE is text that the answer puts into the note.
    BackendServer.start(new File("target/backend"));
    AccountTest.loggedIn();
    // The Dart side of the app's engine: a paid balance of 100 coins; deductions are recorded.
    ObsaVan.getInstance().createFlutterEngine();
    // Every channel call other than GET_COINS_BALANCE is recorded here, and the test expects
    // exactly one for one answered request.
    List<Object> deducted = new ArrayList<>();
    FlutterEngineCache.getInstance().get("cached_engine_flutter").getDartExecutor()
        .setDartHandler("cmn_method_channel", (call, result) -> {
          if ("GET_COINS_BALANCE".equals(call.method)) {
            result.success("100");
          } else {
            deducted.add(call.arguments);
          }
        });
    // askAI from EditorMoreTest opens the editor and sends the prompt; the answer then arrives in
    // a dialog.
    MainActivity activity = EditorMoreTest.askAI("Summarise my draft");

    // Each null check guards the next call, and the wait ends only when the insert button is
    // enabled, that is, once the answer is in.
    waitFor("the answer", () -> ShadowDialog.getLatestDialog() != null
        && ShadowDialog.getLatestDialog().findViewById(R.id.insert) != null
        && ShadowDialog.getLatestDialog().findViewById(R.id.insert).isEnabled());
    // The recorded request is passed as the message, so a failure prints what was sent.
    assertTrue(BackendServer.lastAIRequest(), BackendServer.lastAIRequest().contains("Summarise my draft"));
    ShadowDialog.getLatestDialog().findViewById(R.id.insert).performClick();
    // Idling runs the insertion queued on the main looper before the editor's text is read.
    EditorMoreTest.idle();
    String text = editor(activity).getText().toString();
    // The note must keep its earlier text, which contains "draft", next to the inserted answer.
    assertTrue(text, text.contains("draft") && text.contains(BackendServer.AI_NOTE));
    assertEquals(1, deducted.size());
  }

  // ---- Next and previous note, shared files and group shares

  @Test
  public void theArrowsOpenTheNextAndPreviousNoteOfTheList() {
    // The modification times 3000, 2000 and 1000 give the list order Monday, Tuesday, Wednesday,
    // so from Tuesday the next arrow leads to Wednesday and the previous one leads back.
    MainScreenTest.note("Monday", "<p>gym</p>", 3000L);
    MainScreenTest.note("Tuesday", "<p>swim</p>", 2000L);
    MainScreenTest.note("Wednesday", "<p>run</p>", 1000L);
    MainActivity activity = open("Tuesday");
    View next = activity.findViewById(R.id.iv_next);
    assertTrue(next.isShown());
    next.performClick();
    // The null check covers the moment between one editor closing and the next one opening.
    waitFor("the next note", () -> editor(activity) != null && title(activity).equals("Wednesday"));
    activity.findViewById(R.id.iv_prev).performClick();
    waitFor("the previous note", () -> editor(activity) != null && title(activity).equals("Tuesday"));
  }

  /**
   * Returns an empty string while the title view is missing, so the waits can compare titles with
   * equals and need no null check.
   */
  static String title(MainActivity activity) {
    TextView title = activity.findViewById(R.id.detail_title);
    return title == null ? "" : title.getText().toString();
  }

  @Test
  public void sharedFilesArriveAsAttachmentsOfANewNote() throws Exception {
    // The permission is granted before the activity is built, because its setup already handles
    // the share intent.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ArrayList<Uri> files = new ArrayList<>();
    // Two small text files are written to the app's cache directory, and their file Uris go into
    // EXTRA_STREAM.
    for (String name : new String[] {"plan.txt", "list.txt"}) {
      File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
      Files.write(file.toPath(), ("contents of " + name).getBytes(StandardCharsets.UTF_8));
      files.add(Uri.fromFile(file));
    }
    Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, "Shared files").putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
    // The activity is built with the send intent, so the share is handled during setup.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, send).setup().get();
    // Each file shows its loading placeholder first, then the copied file that replaces it
    waitFor("the attachments", () -> EditorAttachmentsTest.grid(activity).size() == 2
        && EditorAttachmentsTest.grid(activity).stream().allMatch(View::hasOnClickListeners));
    // The save finishes asynchronously, so the database is polled until it holds the single new
    // note.
    EditorMoreTest.menu(activity, R.id.menu_save);
    waitFor("saved", () -> DbHelper.getInstance().getAllNotes().size() == 1);
    // The note is reread by id with getNote before its title and attachments are checked.
    Note saved = DbHelper.getInstance().getNote(DbHelper.getInstance().getAllNotes().get(0).get_id());
    assertEquals("Shared files", saved.getTitle());
    assertEquals(2, saved.getAttachmentsList().size());
  }

  @Test
  public void aNoteIsSharedToANewGroupMadeFromTheOwnersGroups() {
    NotebooksTest.signedIn("u1", "owner@mail.example");
    Group family = new Group();
    family.setName("Family");
    family.setColor("-769226");
    // The group is stored first, so the share dialog can list "Family" among the signed-in owner's
    // groups.
    DbHelper.getInstance().updateGroup(family);
    Note note = MainScreenTest.note("Budget", "<p>rent and food</p>", 1000L);
    MainActivity activity = open("Budget");
    EditorMoreTest.menu(activity, R.id.menu_share_obsavan);
    waitFor("the owner's groups", () -> ShadowDialog.getLatestDialog() != null
        && EditorMoreTest.texts(ShadowDialog.getLatestDialog()).contains("Family"));
    // The positive button asks for a new group; started() returns the intent the activity launched
    // for a result.
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Intent create = EditorAttachmentsTest.started(activity);
    // GroupActivity is built from that intent, and naming and saving it sets the result that
    // receiveResult hands back to MainActivity.
    GroupActivity groups = Robolectric.buildActivity(GroupActivity.class, create).setup().get();
    ((EditText) groups.findViewById(R.id.group_title)).setText("Team");
    groups.findViewById(R.id.save).performClick();
    shadowOf(activity).receiveResult(create, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
    EditorMoreTest.idle();
    // The new group's name shows in the editor before the note is saved.
    assertEquals("Team", ((TextView) activity.findViewById(R.id.tv_group)).getText().toString());
    EditorMoreTest.menu(activity, R.id.menu_save);
    // The stored note's group is null until the save reaches the database.
    waitFor("saved to the group", () -> EditorMoreTest.stored(note.get_id()).getGroup() != null);
    assertEquals("Team", EditorMoreTest.stored(note.get_id()).getGroup().getName());
  }
}
