/*
 * Drives notebooks (categories), tags and groups through the main screen's UI under Robolectric,
 * then checks both the rows on screen and what DbHelper stores. Fixtures go straight into the
 * database through helpers such as notebook, noteIn and tag. UI steps are simulated clicks
 * followed by idling the main looper, and waitFor polls for results that come from background
 * work. Screens started for a result are taken from the shadow's queue of started intents and
 * built by hand, and their result is fed back with receiveResult so the calling screen reacts as
 * it would on a device.
 */
package com.obsavan.android;

import static com.obsavan.android.EditorMoreTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melvora.presentation.cropper.CropImageActivity;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.Group;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.Tag;
import com.obsavan.android.models.User;
import com.obsavan.android.models.adapters.NavigationAdapter;
import com.obsavan.android.utils.NavigationViewItem;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Notebooks, tags and groups, driven from the main screen's drawer. */
@RunWith(AndroidRunner.class)
public class NotebooksTest {

  /**
   * Leaves no state for the next test, as a new process would: runs what is left on the main
   * looper (the event bus outlives a test, and its main-thread poster stays marked busy for good
   * if its message is dropped with the looper's queue), drops the app's static preferences and the
   * queue of messages (croutons) waiting their turn on screens of this test.
   */
  @After
  public void endProcess() {
    shadowOf(Looper.getMainLooper()).idle();
    ObsaVan.prefs = null;
    Crouton.cancelAllCroutons();
  }

  static Category notebook(String name, Category parent) {
    Category category = new Category();
    category.setName(name);
    // Colours are kept as the decimal string of an int, the same form the later assertions build
    // with String.valueOf.
    category.setColor("-769226");
    // A root notebook gets no parent id. A child takes its parent's id, so the parent must be
    // saved first, and the value updateCategory returns carries that id.
    if (parent != null) {
      category.setParentId(parent.getId());
    }
    return DbHelper.getInstance().updateCategory(category);
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Same polling as MainScreenTest.start: at most 250 rounds of idling plus a 20 ms sleep. The
    // final idle and assert make a timeout fail with "timed out" instead of letting the test go
    // on.
    for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue("timed out", condition.getAsBoolean());
  }

  static RecyclerView laidOut(RecyclerView list) {
    list.measure(0, 0);
    // An 8000 px height makes every row of these small lists bound, so
    // findViewHolderForAdapterPosition returns a holder. A row outside it would give null and end
    // in a NullPointerException at the caller.
    list.layout(0, 0, 480, 8000);
    return list;
  }

  /** The drawer row whose item matches, laid out. */
  static View drawerRow(MainActivity activity, Predicate<NavigationViewItem> match) {
    RecyclerView drawer = laidOut(activity.findViewById(R.id.drawer_list));
    // Navigation items and adapter positions share indexes, so item i is the row at adapter
    // position i.
    List<NavigationViewItem> items = ((NavigationAdapter) drawer.getAdapter()).getNavigationItems();
    for (int i = 0; i < items.size(); i++) {
      if (match.test(items.get(i))) {
        return drawer.findViewHolderForAdapterPosition(i).itemView;
      }
    }
    throw new AssertionError("no drawer row");
  }

  static void openDrawer(MainActivity activity) {
    ((DrawerLayout) activity.findViewById(R.id.drawer_layout))
        .openDrawer(GravityCompat.START, false);
    shadowOf(Looper.getMainLooper()).idle();
  }

  static List<String> notebookRows(MainActivity activity) {
    shadowOf(Looper.getMainLooper()).idle();
    RecyclerView list = laidOut(activity.findViewById(R.id.list));
    List<String> rows = new ArrayList<>();
    // The null check makes this return an empty list while the list has no adapter, which the wait
    // in openNotebookList relies on.
    for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
      rows.add(MainScreenTest.texts(list.findViewHolderForAdapterPosition(i).itemView).trim());
    }
    return rows;
  }

  /** Clicks item i of the list the showing dialog holds. */
  static void clickDialogItem(Dialog dialog, int i) {
    // The item list is looked up inside the dialog's window, because the dialog is not part of the
    // activity's view tree.
    RecyclerView list = find(dialog.getWindow().getDecorView(), RecyclerView.class);
    laidOut(list).findViewHolderForAdapterPosition(i).itemView.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The notebook list's row at position i. */
  static View notebookRow(MainActivity activity, int i) {
    return laidOut(activity.findViewById(R.id.list)).findViewHolderForAdapterPosition(i).itemView;
  }

  /** Starts the main screen and opens the notebook list from the drawer's notebooks header. */
  static MainActivity openNotebookList() throws InterruptedException {
    MainActivity activity = MainScreenTest.start();
    openDrawer(activity);
    waitFor(() -> ((RecyclerView) activity.findViewById(R.id.drawer_list)).getAdapter() != null);
    // The notebooks header is the Category item whose isLabel is true; clicking its iv_expand
    // opens the notebook list.
    drawerRow(activity, item -> item instanceof Category && ((Category) item).isLabel())
        .findViewById(R.id.iv_expand).performClick();
    // Waits for at least one row, so a test must create a notebook before calling this.
    waitFor(() -> activity.findViewById(R.id.list) != null && !notebookRows(activity).isEmpty());
    return activity;
  }

  @Test
  public void notebookListExpandsSortsAndFollowsTheDatabase() throws Exception {
    Category work = notebook("Work", null);
    notebook("Projects", work);
    noteIn("Rent", notebook("Home", null));
    MainActivity activity = openNotebookList();
    // name, sub-notebooks, notes
    assertEquals(List.of("Home 0 1", "Work 1 0"), notebookRows(activity));

    // Expanding Work at position 1 inserts its child right after it; the second click collapses it
    // again.
    notebookRow(activity, 1).findViewById(R.id.iv_expandcollapse).performClick();
    assertEquals(List.of("Home 0 1", "Work 1 0", "Projects 0 0"), notebookRows(activity));
    notebookRow(activity, 1).findViewById(R.id.iv_expandcollapse).performClick();
    assertEquals(List.of("Home 0 1", "Work 1 0"), notebookRows(activity));

    // The first choice of the sort dialog puts Work ahead of Home. The wait is needed because the
    // list reloads after the choice.
    shadowOf(activity).clickMenuItem(R.id.menu_sort);
    clickDialogItem(ShadowDialog.getLatestDialog(), 0);
    waitFor(() -> notebookRows(activity).get(0).startsWith("Work"));
    assertEquals(List.of("Work 1 0", "Home 0 1"), notebookRows(activity));
  }

  /** The TextView under view showing exactly text. */
  static TextView text(View view, String text) {
    // Searches depth first and returns the first TextView whose whole text equals text, or null
    // when none does.
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
      return (TextView) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        TextView found = text(((ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Clicks the row of the parent-notebook dialog that shows name. */
  static void pickParent(CategoryActivity screen, String name) throws InterruptedException {
    screen.findViewById(R.id.tv_parent_notebook).performClick();
    // dialogCategory is a field of CategoryActivity that is set and shown after the click, so the
    // test waits for it.
    waitFor(() -> screen.dialogCategory != null && screen.dialogCategory.isShowing());
    View dialogBody = screen.dialogCategory.getWindow().getDecorView();
    // Layout binds the dialog's rows so their TextViews exist before the search.
    laidOut(find(dialogBody, RecyclerView.class));
    View row = text(dialogBody, name);
    // Climbs from the matching TextView up to the row's root, layout_parent, because the click has
    // to land on that view to pick the notebook.
    while (row.getId() != R.id.layout_parent) {
      row = (View) row.getParent();
    }
    row.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static String shown(Dialog dialog) {
    return MainScreenTest.texts(dialog.getWindow().getDecorView());
  }

  static Category byName(String name) {
    // Returns the first category with that name, or null. Tests use null to check that a notebook
    // was renamed or deleted.
    for (Category category : DbHelper.getInstance().getCategories()) {
      if (name.equals(category.getName())) {
        return category;
      }
    }
    return null;
  }

  @Test
  public void createANotebookUnderTheDeepestAllowedParentThenEditIt() throws Exception {
    Category parent = null;
    // Builds five nested notebooks, L1 holding L2 and so on down to L5 at depth five.
    for (int level = 1; level <= 5; level++) {
      parent = notebook("L" + level, parent);
    }
    MainActivity activity = openNotebookList();
    activity.findViewById(R.id.fab_add).performClick();
    // The add button starts CategoryActivity for a result; the test takes that intent and builds
    // the screen from it.
    Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
    CategoryActivity screen = Robolectric.buildActivity(CategoryActivity.class, create).setup().get();

    // Saving with an empty title puts category_missing_title as the title field's error and keeps
    // the screen open.
    screen.findViewById(R.id.save).performClick();
    assertEquals(screen.getString(R.string.category_missing_title),
        String.valueOf(((EditText) screen.findViewById(R.id.category_title)).getError()));
    assertFalse(screen.isFinishing());

    ((EditText) screen.findViewById(R.id.category_title)).setText("Trips");
    ((EditText) screen.findViewById(R.id.category_description)).setText("holidays");
    screen.findViewById(R.id.color_chooser).performClick();
    android.widget.GridLayout swatches = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
        android.widget.GridLayout.class);
    swatches.getChildAt(9).performClick(); // 0xFF4CAF50
    // Choosing L5 would put the new notebook at a sixth level, so the notebook_nesting dialog
    // shows; after it is dismissed, L4 is chosen, placing Trips at level five.
    pickParent(screen, "L5"); // a sixth level is refused
    assertTrue(shown(ShadowDialog.getLatestDialog()).contains(screen.getString(R.string.notebook_nesting)));
    ShadowDialog.getLatestDialog().dismiss();
    pickParent(screen, "L4");
    screen.findViewById(R.id.save).performClick();
    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    Category trips = byName("Trips");
    assertEquals("holidays", trips.getDescription());
    // The colour int is compared as its String.valueOf form; 0xFF4CAF50 has its top bit set, so
    // the string is negative.
    assertEquals(String.valueOf(0xFF4CAF50), trips.getColor());
    assertEquals(byName("L4").getId(), trips.getParentId());

    // Feeding the result back makes the list reload. Trips is nested under L4, so the only root
    // row, position 0, is L1, and renaming it leaves no notebook called L1.
    shadowOf(activity).receiveResult(create, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
    notebookRow(activity, 0).findViewById(R.id.edit_button).performClick();
    Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
    CategoryActivity editor = Robolectric.buildActivity(CategoryActivity.class, edit).setup().get();
    ((EditText) editor.findViewById(R.id.category_title)).setText("Level one");
    editor.findViewById(R.id.save).performClick();
    // The renamed notebook is read again by id, which shows the change was stored on the existing
    // row rather than as a new one.
    assertEquals("Level one", DbHelper.getInstance().getCategory(byName("Level one").getId()).getName());
    assertEquals(null, byName("L1"));
  }

  /** Opens the editor of the notebook list's row i through its swipe edit button. */
  static CategoryActivity editRow(MainActivity activity, int i) {
    notebookRow(activity, i).findViewById(R.id.edit_button).performClick();
    Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
    return Robolectric.buildActivity(CategoryActivity.class, edit).setup().get();
  }

  static boolean showsBitmap(View image) {
    // Checks for a BitmapDrawable, which proves a decoded picture is shown rather than no drawable
    // or another drawable type.
    return ((ImageView) image).getDrawable() instanceof android.graphics.drawable.BitmapDrawable;
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void notebookImageIsPickedCroppedShownAndRemoved() throws Exception {
    notebook("Garden", null);
    // A 300 by 200 red PNG in the app's cache directory serves as the picture the user picks.
    File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rose.png");
    Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    MainActivity activity = openNotebookList();
    CategoryActivity editor = editRow(activity, 0);
    pickAndCrop(editor, picture);
    assertTrue(showsBitmap(editor.findViewById(R.id.btn_image)));
    editor.findViewById(R.id.save).performClick();
    assertTrue(byName("Garden").getCategoryImage() != null);
    waitFor(() -> showsBitmap(notebookRow(activity, 0).findViewById(R.id.attachmentThumbnail)));

    // Keeps the saved image's id. A second editor then picks and crops a new picture but closes
    // without saving, and the first image's document must still have is_deleted at 0.
    String kept = byName("Garden").getCategoryImage().getDbId();
    CategoryActivity unsaved = editRow(activity, 0);
    pickAndCrop(unsaved, picture);
    unsaved.findViewById(R.id.close).performClick();
    assertEquals(0, ObsaVan.getInstance().getDatabase().getDocument(kept).getInt("is_deleted"));

    CategoryActivity again = editRow(activity, 0);
    // Removing the image and saving leaves the notebook with no image.
    again.findViewById(R.id.iv_remove_image).performClick();
    again.findViewById(R.id.save).performClick();
    assertEquals(null, byName("Garden").getCategoryImage());
  }

  /** Picks the picture for the notebook's image and confirms the cropper. */
  static void pickAndCrop(CategoryActivity editor, File picture) throws Exception {
    editor.findViewById(R.id.btn_image).performClick();
    // The first started activity is the image picker; answering it with the file's URI makes the
    // editor go on to the cropper.
    shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent,
        Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    // The cropper is started after the editor has handled the picked file, so the test waits until
    // an intent is queued.
    waitFor(() -> shadowOf(editor).peekNextStartedActivityForResult() != null);
    Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
    assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
    CropImageActivity cropper =
        Robolectric.buildActivity(CropImageActivity.class, crop).setup().visible().get();
    shadowOf(cropper).clickMenuItem(1);
    // The cropper must finish with RESULT_OK before its result intent is handed to the editor.
    assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
    shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
    // The remove button becoming visible shows the editor has accepted the crop.
    waitFor(() -> editor.findViewById(R.id.iv_remove_image).getVisibility() == View.VISIBLE);
  }

  /** Types text into the showing password dialog and presses OK; returns the dialog. */
  static Dialog enterPassword(String password) {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.password_request)).setText(password);
    // Idling after the click lets the dialog's handler run before the caller checks the outcome.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return dialog;
  }

  static int destination(MainActivity activity) {
    // The current navigation destination tells which fragment is showing after a notebook is
    // opened.
    return androidx.navigation.Navigation.findNavController(activity, R.id.fragment_container)
        .getCurrentDestination().getId();
  }

  @Test
  public void aLockedNotebookAsksForThePasswordWhenOpened() throws Exception {
    notebook("Diary", null);
    // The stored value is the md5 of "1234", so the password dialogs compare it against the hash
    // of the typed text.
    ObsaVan.getSharedPreferences().edit()
        .putString("password", com.obsavan.android.utils.EncryptionUtils.md5("1234")).commit();
    MainActivity activity = openNotebookList();
    // The lock button asks for the password. After the right one, the notebook is stored as locked
    // and its lock icon is visible.
    notebookRow(activity, 0).findViewById(R.id.lock_button).performClick();
    enterPassword("1234");
    assertTrue(byName("Diary").isLocked());
    assertEquals(View.VISIBLE, notebookRow(activity, 0).findViewById(R.id.iv_lock).getVisibility());

    // Opening the locked notebook asks again. A wrong password keeps the prompt with the unlock
    // text and stays on CategoryListFragment. The right one closes it, navigates to ListFragment
    // and makes Diary the current category.
    notebookRow(activity, 0).findViewById(R.id.root).performClick();
    Dialog prompt = enterPassword("0000");
    assertTrue(prompt.isShowing());
    assertTrue(shown(prompt).contains(activity.getString(R.string.enter_password_unlock)));
    assertEquals(R.id.CategoryListFragment, destination(activity));
    enterPassword("1234");
    assertFalse(prompt.isShowing());
    assertEquals(R.id.ListFragment, destination(activity));
    assertEquals("Diary", ObsaVan.getInstance().getCurrentCategory().getName());
  }

  static Note noteIn(String title, Category category) {
    Note note = new Note();
    note.setTitle(title);
    note.setCategory(category);
    return DbHelper.getInstance().createNote(note, false, false);
  }

  static void confirm() {
    ((AlertDialog) ShadowDialog.getLatestDialog())
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static List<String> names() {
    List<String> names = new ArrayList<>();
    for (Category category : DbHelper.getInstance().getCategories()) {
      names.add(category.getName());
    }
    // Sorted so comparisons do not depend on the order the database returns.
    Collections.sort(names);
    return names;
  }

  @Test
  public void notebooksAreDeletedBySwipeAndBySelectionTheirNotesStay() throws Exception {
    Category work = notebook("Work", null);
    notebook("Projects", work);
    Note plan = noteIn("Plan", work);
    Note rent = noteIn("Rent", notebook("Home", null));
    notebook("Misc", null);
    MainActivity activity = openNotebookList();
    // Work now shows one sub-notebook and one note.
    assertEquals(List.of("Home 0 1", "Misc 0 0", "Work 1 1"), notebookRows(activity));

    // Deleting Work from its delete button and confirming keeps its child Projects, which loses
    // its parent id and becomes a root row.
    notebookRow(activity, 2).findViewById(R.id.delete_button).performClick();
    confirm();
    assertEquals(List.of("Home", "Misc", "Projects"), names());
    assertEquals(null, byName("Projects").getParentId());
    assertEquals(List.of("Home 0 1", "Misc 0 0", "Projects 0 0"), notebookRows(activity));

    // A long click starts selection with Home; a plain click on row 1 adds Misc.
    notebookRow(activity, 0).findViewById(R.id.root).performLongClick();
    notebookRow(activity, 1).findViewById(R.id.root).performClick();
    // The action mode is not exposed, so it is read by reflection from the AppCompat delegate's
    // private mActionMode field. Its delete entry is run on that menu, and the test breaks if the
    // field is renamed.
    Object delegate = activity.getDelegate();
    java.lang.reflect.Field mode = delegate.getClass().getDeclaredField("mActionMode");
    mode.setAccessible(true);
    ((androidx.appcompat.view.ActionMode) mode.get(delegate)).getMenu().performIdentifierAction(R.id.menu_delete, 0);
    confirm();
    assertEquals(List.of("Projects"), names());
    // Notes of deleted notebooks are still stored with their titles.
    assertEquals("Plan", DbHelper.getInstance().getNote(plan.get_id()).getTitle());
    assertEquals("Rent", DbHelper.getInstance().getNote(rent.get_id()).getTitle());
  }

  @Test
  public void aNotebookWithoutAColourIsListedWithItsNote() throws Exception {
    Category inbox = new Category();
    inbox.setName("Inbox");
    inbox.setColor(""); // as a backup without a colour restores it
    inbox = DbHelper.getInstance().updateCategory(inbox);
    noteIn("Plan", inbox);
    MainActivity activity = MainScreenTest.start();
    // By default the main list shows notes, so the first row starts with the note's title.
    assertTrue(notebookRows(activity).get(0).startsWith("Plan "));
    // Once another entry is selected, its drawer icon loses the selection's white.
    MainScreenJobsTest.drawer(activity, "Inbox");
    // Selects Inbox in the drawer and then the first navigation entry, so Inbox is no longer the
    // selection.
    MainScreenJobsTest.drawer(activity, activity.getResources().getStringArray(R.array.navigation_list)[0]);
    ImageView icon = drawerRow(activity, item -> item instanceof Category
        && "Inbox".equals(((Category) item).getName())).findViewById(R.id.icon);
    assertEquals(null, icon.getDrawable().getColorFilter());
    // With pref_notebooks_mode on, a fresh start lists notebooks instead: Inbox with 0
    // sub-notebooks and 1 note.
    ObsaVan.getSharedPreferences().edit().putBoolean("pref_notebooks_mode", true).commit();
    activity = MainScreenTest.start();
    assertEquals(List.of("Inbox 0 1"), notebookRows(activity));
  }

  static Tag tag(String text, String color) {
    Tag tag = new Tag();
    tag.setText(text);
    tag.setColor(color);
    // The tag is saved with a count of 1 so it is counted as used; updateTag returns the stored
    // tag, whose id the test uses later.
    tag.setCount(1L);
    return DbHelper.getInstance().updateTag(tag, null);
  }

  static List<String> tagTexts(Note note) {
    List<String> texts = new ArrayList<>();
    // The note is read again from the database so the list reflects the stored tags, not the
    // object in memory.
    for (Tag tag : DbHelper.getInstance().getNote(note.get_id()).getTags()) {
      texts.add(tag.getText());
    }
    return texts;
  }

  /** Long-presses the drawer row of the tag with this database id. */
  static void longPressTag(MainActivity activity, String dbId) {
    drawerRow(activity, item -> item instanceof Tag
        && dbId.equals(((Tag) item).getDbId()))
        .findViewById(R.id.layout_parent).performLongClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void tagsAreRenamedRecolouredAndDeletedFromTheDrawer() throws Exception {
    Tag work = tag("work", String.valueOf(Color.RED));
    Note note = MainScreenTest.note("Invoice", "send it", 1000L);
    note.setTags(List.of(work));
    // Tags are linked to an existing note through updateNoteTags, and the first assertion checks
    // the link was stored.
    DbHelper.getInstance().updateNoteTags(note, false, null);
    assertEquals(List.of("work"), tagTexts(note));
    MainActivity activity = MainScreenTest.start();
    openDrawer(activity);
    waitFor(() -> ((RecyclerView) activity.findViewById(R.id.drawer_list)).getAdapter() != null);
    // The tags header must be expanded before tag rows exist to be long-pressed.
    drawerRow(activity, item -> item instanceof Tag
        && ((Tag) item).isLabel()).findViewById(R.id.iv_expandcollapse).performClick();

    longPressTag(activity, work.getDbId());
    MaterialDialog edit = latest();
    edit.getCustomView().findViewById(R.id.color_chooser).performClick();
    Dialog picker = ShadowDialog.getLatestDialog();
    shadowOf(Looper.getMainLooper()).idle();
    // A touch at x 1 halfway down the hue bar picks the hue that the assertion below expects to be
    // saved as Color.CYAN.
    View hue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
    hue.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN,
        1f, hue.getMeasuredHeight() / 2f, 0));
    ((android.app.AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ((EditText) edit.getCustomView().findViewById(R.id.et_add_tag)).setText("Errands");
    edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(edit.isShowing());
    Tag saved = DbHelper.getInstance().getTag(work.getDbId());
    assertEquals("errands", saved.getText());
    assertEquals(String.valueOf(Color.CYAN), saved.getColor());

    longPressTag(activity, work.getDbId());
    // The neutral button of the edit dialog asks to delete the tag. Once confirmed, the tag is
    // gone from the tag list and from the note.
    latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    confirm();
    assertTrue(DbHelper.getInstance().getAllTags().isEmpty());
    assertEquals(List.of(), tagTexts(note));
  }

  /** The latest dialog, one of the dialogs replacement's. */
  static MaterialDialog latest() {
    return (MaterialDialog) ShadowDialog.getLatestDialog();
  }

  /** Signs a user in as the account screens leave it: the user object in the preferences. */
  static void signedIn(String id, String email) {
    User user = new User();
    user.setId(id);
    user.setEmail(email);
    user.setName("Owner");
    // The user is stored as Gson JSON under user_object, the key the app reads for the signed-in
    // user.
    ObsaVan.getSharedPreferences().edit().putString("user_object", new com.google.gson.Gson().toJson(user)).commit();
  }

  /** Test code only: the user has the paid plan that includes groups. */
  static void paid() {
    ObsaVan.getSharedPreferences().edit().putString("pref_user_subscription_level", "cmn_plus").commit();
  }

  /** Reopens the drawer so it rebuilds its menu, and returns the drawer row of the group named name. */
  static View groupRow(MainActivity activity, String name) throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idle();
    ((DrawerLayout) activity.findViewById(R.id.drawer_layout))
        .closeDrawer(GravityCompat.START, false);
    openDrawer(activity);
    Predicate<NavigationViewItem> match = item -> item instanceof Group
        && name.equals(((Group) item).getName());
    RecyclerView drawer = activity.findViewById(R.id.drawer_list);
    // Groups reach the drawer after it is reopened, so the wait lasts until an item matching the
    // name is in the adapter.
    waitFor(() -> drawer.getAdapter() != null
        && ((NavigationAdapter) drawer.getAdapter()).getNavigationItems().stream().anyMatch(match));
    return drawerRow(activity, match);
  }

  @Test
  public void groupsNeedThePaidPlanThenAreCreatedRenamedAndDeleted() throws Exception {
    signedIn("u1", "owner@mail.example");
    MainActivity activity = MainScreenTest.start();
    openDrawer(activity);
    waitFor(() -> ((RecyclerView) activity.findViewById(R.id.drawer_list)).getAdapter() != null);
    Predicate<NavigationViewItem> header = item -> item instanceof Group
        && ((Group) item).isLabel();
    // Without the paid plan, the groups header's manage button shows feature_not_available, and
    // its positive button starts SubscriptionPlansActivity.
    drawerRow(activity, header).findViewById(R.id.iv_manage).performClick();
    MaterialDialog upgrade = latest();
    assertTrue(shown(upgrade).contains(activity.getString(R.string.feature_not_available)));
    upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals(SubscriptionPlansActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

    paid();
    // After paid(), the same button starts GroupActivity for a result.
    drawerRow(activity, header).findViewById(R.id.iv_manage).performClick();
    Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
    GroupActivity screen = Robolectric.buildActivity(GroupActivity.class, create).setup().get();
    // Saving with an empty title keeps the screen open.
    screen.findViewById(R.id.save).performClick();
    assertFalse(screen.isFinishing());
    ((EditText) screen.findViewById(R.id.group_title)).setText("Family");
    screen.findViewById(R.id.save).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    Group family = DbHelper.getInstance().getGroups().get(0);
    assertEquals("Family", family.getName());
    // The group's owner is taken from the signed-in user's id.
    assertEquals("u1", family.getOwner());
    shadowOf(activity).receiveResult(create, Activity.RESULT_OK, shadowOf(screen).getResultIntent());

    // A long press on the group's row opens a rename dialog with an input field.
    groupRow(activity, "Family").findViewById(R.id.layout_parent).performLongClick();
    MaterialDialog rename = latest();
    rename.getInputEditText().setText("Clan");
    rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals("Clan", DbHelper.getInstance().getGroup(family.getId()).getName());

    groupRow(activity, "Clan").findViewById(R.id.layout_parent).performLongClick();
    // The neutral button asks to delete the group, and confirming removes it from the database.
    latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    confirm();
    assertTrue(DbHelper.getInstance().getGroups().isEmpty());
  }

  /** Makes an account on the backend replacement, as the sign-up screen does. */
  static void account(String email) throws java.io.IOException {
    java.net.HttpURLConnection post = (java.net.HttpURLConnection)
        new java.net.URL("https://www.app.example/api/user/create").openConnection();
    post.setDoOutput(true);
    // Sends the same form fields as the sign-up screen; the test fails unless the server answers
    // 200.
    post.getOutputStream().write(("email=" + email + "&password=secret1&name=x").getBytes());
    assertEquals(200, post.getResponseCode());
  }

  /** Opens the member manager of the group from its drawer row and asks to add email. */
  static void inviteMember(MainActivity activity, String email) throws InterruptedException {
    groupRow(activity, "Team").findViewById(R.id.iv_manage).performClick();
    String title = activity.getString(R.string.manage_group_members, "Team");
    // Iterates over a copy of the shown dialogs, since clicks can change that list. The manage
    // dialog is found by its title, and its neutral button opens the add-member input.
    for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
      if (dialog.isShowing() && shown(dialog).contains(title)) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
      }
    }
    MaterialDialog add = latest();
    add.getInputEditText().setText(email);
    add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  @Test
  public void groupMembersAreInvitedThroughTheBackend() throws Exception {
    // The server keeps its data under target/backend and is stopped in the finally block even when
    // an assertion fails.
    backend.BackendServer.start(new File("target/backend"));
    try {
      account("owner@mail.example");
      account("friend@mail.example");
      signedIn("u1", "owner@mail.example");
      paid();
      Group team = new Group();
      team.setName("Team");
      team.setColor("-769226");
      String id = DbHelper.getInstance().updateGroup(team).getId();
      MainActivity activity = MainScreenTest.start();

      // An email with no account shows an error text on screen and leaves the group with no
      // members.
      inviteMember(activity, "stranger@mail.example");
      waitFor(() -> MainScreenTest.texts(activity.getWindow().getDecorView())
          .contains("There is no account with the email stranger@mail.example."));
      assertEquals(List.of(), DbHelper.getInstance().getGroup(id).getMembers());

      // The address typed with a capital letter is stored lower-cased, as the assertion shows.
      inviteMember(activity, "Friend@mail.example");
      waitFor(() -> !DbHelper.getInstance().getGroup(id).getMembers().isEmpty());
      assertEquals(List.of("friend@mail.example"), DbHelper.getInstance().getGroup(id).getMembers());
      waitFor(() -> shown(ShadowDialog.getLatestDialog()).contains("Invited Successfully."));
    } finally {
      backend.BackendServer.stop();
    }
  }
}
