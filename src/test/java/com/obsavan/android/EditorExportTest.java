/*
 * Drives the editor from the main screen to check two things: that an internal note link opens its
 * target, and that share, export and print hand the right intents, files and print adapters to the
 * system. Notes are stored with MainScreenTest.note and opened with the helpers of EditorMoreTest.
 * After each menu step, the test reads the intent the activity started or the dialog it showed.
 * Printing goes to ShadowPrinting, whose static adapters list collects every adapter passed to
 * print. Before a print step a test clears that list, then waits for it to fill or checks that it
 * stays empty.
 */
package com.obsavan.android;

import static com.obsavan.android.EditorMoreTest.clickItem;
import static com.obsavan.android.EditorMoreTest.dialog;
import static com.obsavan.android.EditorMoreTest.editor;
import static com.obsavan.android.EditorMoreTest.menu;
import static com.obsavan.android.EditorMoreTest.open;
import static com.obsavan.android.EditorMoreTest.texts;
import static com.obsavan.android.EditorMoreTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.Note;
import com.obsavan.android.utils.StorageHelper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.wordpress.aztec.AztecText;

/**
 * The editor's internal note links and its share, export and print. The device's
 * print service, which Robolectric lacks, is stood in for by the shadow below.
 */
@RunWith(AndroidRunner.class)
@Config(shadows = EditorExportTest.ShadowPrinting.class)
public class EditorExportTest {

  /** Records what the program hands to the system's print service. */
  @Implements(PrintManager.class)
  public static class ShadowPrinting {
    /**
     * Static, so it outlives a single test and is shared by all of them; a test that checks it
     * must clear it first, as both print steps do.
     */
    static final List<PrintDocumentAdapter> adapters = new ArrayList<>();

    /**
     * Replaces PrintManager.print. It only records the adapter and returns no job, so no pages are
     * ever laid out or written.
     */
    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      adapters.add(adapter);
      return null;
    }
  }

  @Before
  public void grant() {
    // Grants the storage permissions up front, so permission checks in the share and export code
    // find them granted.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE);
    // commit writes the flag synchronously, so it is stored before any activity of the test reads
    // preferences.
    ObsaVan.getSharedPreferences().edit().putBoolean("pref_ai_assist_intro_shown", true).commit();
  }

  /** Taps the middle of the word in the editor's text, as a finger does. */
  static void tap(AztecText editor, String word) {
    // Needs a laid-out editor, which is why callers wait for getLayout to be non-null first; the
    // word must occur in the text, or indexOf gives -1.
    Layout layout = editor.getLayout();
    int start = editor.getText().toString().indexOf(word);
    int line = layout.getLineForOffset(start);
    // x is the left padding plus the midpoint of the word's two horizontal edges; with padding 16
    // and edges at 100 and 160 it is 16 + 130 = 146.
    float x = editor.getTotalPaddingLeft()
        + (layout.getPrimaryHorizontal(start) + layout.getPrimaryHorizontal(start + word.length())) / 2;
    // y is the top padding plus the middle of the word's line, between that line's top and bottom.
    float y = editor.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
    long now = SystemClock.uptimeMillis();
    // A DOWN and an UP at the same point 20 ms apart form a tap rather than a drag or a long
    // press.
    editor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    editor.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
  }

  /** The id of the note the editor shows, null when no editor is showing. */
  static String shown(MainActivity activity) {
    DetailFragment detail = EditorTest.editor(activity);
    // Null either when there is no detail fragment or when the fragment holds no note yet, so
    // callers can poll it safely during transitions.
    return detail == null || detail.getCurrentNote() == null ? null : detail.getCurrentNote().get_id();
  }

  /** The link previews of the shown editor, laid out. */
  static RecyclerView links(MainActivity activity) {
    RecyclerView links = EditorTest.editor(activity).getView().findViewById(R.id.listviewLinks);
    // Measures and lays the list out in a fixed 480 by 2000 box so the RecyclerView creates its
    // child rows even without a real screen pass.
    links.measure(0, 0);
    links.layout(0, 0, 480, 2000);
    return links;
  }

  // ---- Note links

  @Test
  public void aNoteLinkOpensTheLinkedNoteFromTheTextAndFromItsPreview() {
    Note target = MainScreenTest.note("Recipes", "<p>soup</p>", 1000L);
    // The anchor's href is the note-link form built from the target's id, which makes the word
    // Recipes an internal link to the first note.
    Note plans = MainScreenTest.note("Plans", "<p>cook <a href=\"http://www.app.example/note/shared/"
        + target.get_id() + "\">Recipes</a></p>", 2000L);
    MainActivity activity = open("Plans");
    AztecText text = editor(activity);
    // tap reads the text layout, so it waits until the editor has been laid out.
    waitFor("layout", () -> text.getLayout() != null);
    tap(text, "Recipes");
    waitFor("the linked note", () -> target.get_id().equals(shown(activity)));
    // Waits until the window no longer carries FLAG_NOT_TOUCHABLE before pressing back, so the
    // next step acts on a touchable screen.
    waitFor("touches", () -> (activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);

    activity.onBackPressed();
    waitFor("the linking note", () -> plans.get_id().equals(shown(activity)));
    // Back from the linked note, the view made again shows the link's preview: tapping it opens the note too
    waitFor("the preview", () -> MainScreenTest.texts(links(activity)).contains("soup"));
    // Clicks the first preview row's layout_link, the second route to the linked note besides
    // tapping the text.
    links(activity).getChildAt(0).findViewById(R.id.layout_link).performClick();
    waitFor("the linked note", () -> target.get_id().equals(shown(activity)));
  }

  // ---- Share, export and print

  /** A note with a text file and a picture attached. */
  static Note noteWithAttachments() throws Exception {
    Note note = MainScreenTest.note("Trip", "<p>tickets and map</p>", 1000L);
    // Creates the files through StorageHelper, so they sit where the program keeps attachments.
    File text = StorageHelper.createNewAttachmentFile(RuntimeEnvironment.getApplication(), ".txt");
    Files.write(text.toPath(), "gate 4".getBytes(StandardCharsets.UTF_8));
    File image = StorageHelper.createNewAttachmentFile(RuntimeEnvironment.getApplication(), ".jpg");
    // Three arbitrary bytes: only the file and its jpeg mime type matter here, not a decodable
    // picture.
    Files.write(image.toPath(), new byte[] {1, 2, 3});
    note.addAttachment(new Attachment(Uri.fromFile(text), "text/plain"));
    note.addAttachment(new Attachment(Uri.fromFile(image), "image/jpeg"));
    // Writes the note's attachment list to the database, so the editor opened later shows both
    // files.
    DbHelper.getInstance().updateNoteAttachments(note, true);
    return note;
  }

  @Test
  public void shareWithTheAttachmentsAndAsPdf() throws Exception {
    noteWithAttachments();
    MainActivity activity = open("Trip");
    menu(activity, R.id.menu_share);
    // The positive button shares the note together with its files: one ACTION_SEND_MULTIPLE inside
    // a chooser.
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Intent chooser = EditorAttachmentsTest.started(activity);
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
    // Two streams, one for the text file and one for the picture.
    assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("tickets and map"));

    menu(activity, R.id.menu_share);
    // The neutral button leads to the PDF path. Its dialog lists the parts to include, and the
    // first two rows are clicked before confirming.
    dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    AlertDialog parts = dialog();
    clickItem(parts, 0);
    clickItem(parts, 1);
    parts.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Intent pdf = EditorAttachmentsTest.started(activity);
    assertEquals(Intent.ACTION_SEND, pdf.getAction());
    assertEquals("application/pdf", pdf.getType());
    Uri stream = pdf.getParcelableExtra(Intent.EXTRA_STREAM);
    // The file the program converted, as the FileProvider serves it, read back
    PdfReader read = new PdfReader(activity.getContentResolver().openInputStream(stream));
    assertTrue(new PdfTextExtractor(read).getTextFromPage(1).contains("tickets and map"));
  }

  @Test
  public void exportToAPickedFolderAsPdfThenHtmlAndPrint() throws Exception {
    EditorAttachmentsTest.handler(Intent.ACTION_SEND);
    MainScreenTest.note("Minutes", "<p>budget approved</p>", 1000L);
    MainActivity activity = open("Minutes");
    menu(activity, R.id.menu_export);
    AlertDialog formats = dialog();
    // Row 0 of the formats dialog is the PDF format, as the .pdf name checked below shows.
    clickItem(formats, 0);
    formats.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Intent picker = EditorAttachmentsTest.started(activity);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
    // Answers the folder picker with the tree uri from FolderProvider.pick, standing for the
    // folder the user chose.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(FolderProvider.pick()));
    Intent view = EditorAttachmentsTest.started(activity);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The file is then opened with ACTION_VIEW on a uri served by FolderProvider; exactly one
    // file, the PDF, is in the folder.
    assertEquals(FolderProvider.AUTHORITY, view.getData().getAuthority());
    assertEquals(1, FolderProvider.files().length);
    assertTrue(FolderProvider.files()[0].getName().endsWith(".pdf"));

    // The folder is kept: the HTML goes there without asking again
    menu(activity, R.id.menu_export);
    formats = dialog();
    // Row 1 is HTML. No picker intent comes before the share this time, so the folder chosen above
    // was reused.
    clickItem(formats, 1);
    formats.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Intent share = EditorAttachmentsTest.started(activity);
    assertEquals("text/html", share.getType());
    // get throws if no .html file was written, which fails the test.
    File html = Arrays.stream(FolderProvider.files()).filter(f -> f.getName().endsWith(".html")).findFirst().get();
    assertTrue(new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8).contains("budget approved"));

    // Cleared first, so only an adapter from this print request can satisfy the wait.
    ShadowPrinting.adapters.clear();
    menu(activity, R.id.menu_print);
    // Polls rather than asserting at once, because the print call may happen in a task run after
    // the menu action.
    waitFor("the pages handed to the print service", () -> !ShadowPrinting.adapters.isEmpty());
  }

  @Test
  public void offlineAPdfIsMadeOnlyOfANoteWithoutAttachments() throws Exception {
    ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    // With no active network info, the ConnectivityManager reports the device as offline for the
    // rest of the test.
    shadowOf(network).setActiveNetworkInfo(null);
    noteWithAttachments();
    // Minutes has no attachments and the later time, 2000 against the 1000 of Trip.
    MainScreenTest.note("Minutes", "<p>budget approved</p>", 2000L);
    MainActivity activity = open("Minutes");
    menu(activity, R.id.menu_share);
    dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    // Confirms the parts dialog as it stands; for a note without attachments a PDF share is still
    // started while offline.
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertEquals("application/pdf", EditorAttachmentsTest.started(activity).getType());

    activity.onBackPressed();
    // Back leaves the editor; the list is shown again once no detail fragment remains.
    waitFor("the list", () -> EditorTest.editor(activity) == null);
    EditorMoreTest.openRow(activity, "Trip");
    menu(activity, R.id.menu_share);
    dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // For Trip, which has attachments, the same PDF request ends in a dialog carrying the
    // device_offline message.
    AlertDialog offline = dialog();
    assertTrue(texts(offline), texts(offline).contains(activity.getString(R.string.device_offline)));
    ShadowPrinting.adapters.clear();
    menu(activity, R.id.menu_print);
    // Requires a newer dialog than the share one, so the offline message counted here comes from
    // the print request.
    waitFor("the offline message", () -> dialog() != offline
        && texts(dialog()).contains(activity.getString(R.string.device_offline)));
    // Nothing reached the print service while offline.
    assertTrue(ShadowPrinting.adapters.isEmpty());
  }
}
