package com.obsavan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Category;
import com.obsavan.android.utils.NavigationViewItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Notebooks, tags and groups, driven from the main screen's drawer. */
@RunWith(AndroidRunner.class)
public class NotebooksTest {

  static Category notebook(String name, Category parent) {
    Category category = new Category();
    category.setName(name);
    category.setColor("-769226");
    if (parent != null) {
      category.setParentId(parent.getId());
    }
    return DbHelper.getInstance().updateCategory(category);
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue("timed out", condition.getAsBoolean());
  }

  static RecyclerView laidOut(RecyclerView list) {
    list.measure(0, 0);
    list.layout(0, 0, 480, 8000);
    return list;
  }

  /** The drawer row whose item matches, laid out. */
  static View drawerRow(MainActivity activity, java.util.function.Predicate<NavigationViewItem> match) {
    RecyclerView drawer = laidOut(activity.findViewById(R.id.drawer_list));
    List<NavigationViewItem> items = ((com.obsavan.android.models.adapters.NavigationAdapter) drawer.getAdapter()).getNavigationItems();
    for (int i = 0; i < items.size(); i++) {
      if (match.test(items.get(i))) {
        return drawer.findViewHolderForAdapterPosition(i).itemView;
      }
    }
    throw new AssertionError("no drawer row");
  }

  static void openDrawer(MainActivity activity) {
    ((androidx.drawerlayout.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout))
        .openDrawer(androidx.core.view.GravityCompat.START, false);
    shadowOf(Looper.getMainLooper()).idle();
  }

  static List<String> notebookRows(MainActivity activity) {
    shadowOf(Looper.getMainLooper()).idle();
    RecyclerView list = laidOut(activity.findViewById(R.id.list));
    List<String> rows = new ArrayList<>();
    for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
      rows.add(MainScreenTest.texts(list.findViewHolderForAdapterPosition(i).itemView).trim());
    }
    return rows;
  }

  /** Clicks item i of the list the showing dialog holds. */
  static void clickDialogItem(android.app.Dialog dialog, int i) {
    RecyclerView list = find(dialog.getWindow().getDecorView(), RecyclerView.class);
    laidOut(list).findViewHolderForAdapterPosition(i).itemView.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof android.view.ViewGroup) {
      for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
        T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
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
    drawerRow(activity, item -> item instanceof Category && ((Category) item).isLabel())
        .findViewById(R.id.iv_expand).performClick();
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

    notebookRow(activity, 1).findViewById(R.id.iv_expandcollapse).performClick();
    assertEquals(List.of("Home 0 1", "Work 1 0", "Projects 0 0"), notebookRows(activity));
    notebookRow(activity, 1).findViewById(R.id.iv_expandcollapse).performClick();
    assertEquals(List.of("Home 0 1", "Work 1 0"), notebookRows(activity));

    shadowOf(activity).clickMenuItem(R.id.menu_sort);
    clickDialogItem(ShadowDialog.getLatestDialog(), 0);
    waitFor(() -> notebookRows(activity).get(0).startsWith("Work"));
    assertEquals(List.of("Work 1 0", "Home 0 1"), notebookRows(activity));
  }

  /** The TextView under view showing exactly text. */
  static android.widget.TextView text(View view, String text) {
    if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
      return (android.widget.TextView) view;
    }
    if (view instanceof android.view.ViewGroup) {
      for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
        android.widget.TextView found = text(((android.view.ViewGroup) view).getChildAt(i), text);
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
    waitFor(() -> screen.dialogCategory != null && screen.dialogCategory.isShowing());
    View dialogBody = screen.dialogCategory.getWindow().getDecorView();
    laidOut(find(dialogBody, RecyclerView.class));
    View row = text(dialogBody, name);
    while (row.getId() != R.id.layout_parent) {
      row = (View) row.getParent();
    }
    row.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static String shown(android.app.Dialog dialog) {
    return MainScreenTest.texts(dialog.getWindow().getDecorView());
  }

  static Category byName(String name) {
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
    for (int level = 1; level <= 5; level++) {
      parent = notebook("L" + level, parent);
    }
    MainActivity activity = openNotebookList();
    activity.findViewById(R.id.fab_add).performClick();
    android.content.Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
    CategoryActivity screen = Robolectric.buildActivity(CategoryActivity.class, create).setup().get();

    screen.findViewById(R.id.save).performClick();
    assertEquals(screen.getString(R.string.category_missing_title),
        String.valueOf(((android.widget.EditText) screen.findViewById(R.id.category_title)).getError()));
    assertFalse(screen.isFinishing());

    ((android.widget.EditText) screen.findViewById(R.id.category_title)).setText("Trips");
    ((android.widget.EditText) screen.findViewById(R.id.category_description)).setText("holidays");
    screen.findViewById(R.id.color_chooser).performClick();
    android.widget.GridLayout swatches = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
        android.widget.GridLayout.class);
    swatches.getChildAt(9).performClick(); // 0xFF4CAF50
    pickParent(screen, "L5"); // a sixth level is refused
    assertTrue(shown(ShadowDialog.getLatestDialog()).contains(screen.getString(R.string.notebook_nesting)));
    ShadowDialog.getLatestDialog().dismiss();
    pickParent(screen, "L4");
    screen.findViewById(R.id.save).performClick();
    assertTrue(screen.isFinishing());
    assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());
    Category trips = byName("Trips");
    assertEquals("holidays", trips.getDescription());
    assertEquals(String.valueOf(0xFF4CAF50), trips.getColor());
    assertEquals(byName("L4").getId(), trips.getParentId());

    shadowOf(activity).receiveResult(create, android.app.Activity.RESULT_OK, shadowOf(screen).getResultIntent());
    notebookRow(activity, 0).findViewById(R.id.edit_button).performClick();
    android.content.Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
    CategoryActivity editor = Robolectric.buildActivity(CategoryActivity.class, edit).setup().get();
    ((android.widget.EditText) editor.findViewById(R.id.category_title)).setText("Level one");
    editor.findViewById(R.id.save).performClick();
    assertEquals("Level one", DbHelper.getInstance().getCategory(byName("Level one").getId()).getName());
    assertEquals(null, byName("L1"));
  }

  /** Opens the editor of the notebook list's row i through its swipe edit button. */
  static CategoryActivity editRow(MainActivity activity, int i) {
    notebookRow(activity, i).findViewById(R.id.edit_button).performClick();
    android.content.Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
    return Robolectric.buildActivity(CategoryActivity.class, edit).setup().get();
  }

  static boolean showsBitmap(View image) {
    return ((android.widget.ImageView) image).getDrawable() instanceof android.graphics.drawable.BitmapDrawable;
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void notebookImageIsPickedCroppedShownAndRemoved() throws Exception {
    notebook("Garden", null);
    java.io.File picture = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "rose.png");
    android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(android.graphics.Color.RED);
    try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
      bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
    }
    MainActivity activity = openNotebookList();
    CategoryActivity editor = editRow(activity, 0);

    editor.findViewById(R.id.btn_image).performClick();
    shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent,
        android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(picture)));
    waitFor(() -> shadowOf(editor).peekNextStartedActivityForResult() != null);
    android.content.Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
    assertEquals(com.melvora.presentation.cropper.CropImageActivity.class.getName(), crop.getComponent().getClassName());
    com.melvora.presentation.cropper.CropImageActivity cropper =
        Robolectric.buildActivity(com.melvora.presentation.cropper.CropImageActivity.class, crop).setup().visible().get();
    shadowOf(cropper).clickMenuItem(1);
    assertEquals(android.app.Activity.RESULT_OK, shadowOf(cropper).getResultCode());
    shadowOf(editor).receiveResult(crop, android.app.Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
    waitFor(() -> editor.findViewById(R.id.iv_remove_image).getVisibility() == View.VISIBLE);
    assertTrue(showsBitmap(editor.findViewById(R.id.btn_image)));
    editor.findViewById(R.id.save).performClick();
    assertTrue(byName("Garden").getCategoryImage() != null);
    waitFor(() -> showsBitmap(notebookRow(activity, 0).findViewById(R.id.attachmentThumbnail)));

    CategoryActivity again = editRow(activity, 0);
    again.findViewById(R.id.iv_remove_image).performClick();
    again.findViewById(R.id.save).performClick();
    assertEquals(null, byName("Garden").getCategoryImage());
  }

  /** Types text into the showing password dialog and presses OK; returns the dialog. */
  static android.app.Dialog enterPassword(String password) {
    androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    ((android.widget.EditText) dialog.findViewById(R.id.password_request)).setText(password);
    dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return dialog;
  }

  static int destination(MainActivity activity) {
    return androidx.navigation.Navigation.findNavController(activity, R.id.fragment_container)
        .getCurrentDestination().getId();
  }

  @Test
  public void aLockedNotebookAsksForThePasswordWhenOpened() throws Exception {
    notebook("Diary", null);
    ObsaVan.getSharedPreferences().edit()
        .putString("password", com.obsavan.android.utils.EncryptionUtils.md5("1234")).commit();
    MainActivity activity = openNotebookList();
    notebookRow(activity, 0).findViewById(R.id.lock_button).performClick();
    enterPassword("1234");
    assertTrue(byName("Diary").isLocked());
    assertEquals(View.VISIBLE, notebookRow(activity, 0).findViewById(R.id.iv_lock).getVisibility());

    notebookRow(activity, 0).findViewById(R.id.root).performClick();
    android.app.Dialog prompt = enterPassword("0000");
    assertTrue(prompt.isShowing());
    assertTrue(shown(prompt).contains(activity.getString(R.string.enter_password_unlock)));
    assertEquals(R.id.CategoryListFragment, destination(activity));
    enterPassword("1234");
    assertFalse(prompt.isShowing());
    assertEquals(R.id.ListFragment, destination(activity));
    assertEquals("Diary", ObsaVan.getInstance().getCurrentCategory().getName());
  }

  static com.obsavan.android.models.Note noteIn(String title, Category category) {
    com.obsavan.android.models.Note note = new com.obsavan.android.models.Note();
    note.setTitle(title);
    note.setCategory(category);
    return DbHelper.getInstance().createNote(note, false, false);
  }

  static void confirm() {
    ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
        .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static List<String> names() {
    List<String> names = new ArrayList<>();
    for (Category category : DbHelper.getInstance().getCategories()) {
      names.add(category.getName());
    }
    java.util.Collections.sort(names);
    return names;
  }

  @Test
  public void notebooksAreDeletedBySwipeAndBySelectionTheirNotesStay() throws Exception {
    Category work = notebook("Work", null);
    notebook("Projects", work);
    com.obsavan.android.models.Note plan = noteIn("Plan", work);
    com.obsavan.android.models.Note rent = noteIn("Rent", notebook("Home", null));
    notebook("Misc", null);
    MainActivity activity = openNotebookList();
    assertEquals(List.of("Home 0 1", "Misc 0 0", "Work 1 1"), notebookRows(activity));

    notebookRow(activity, 2).findViewById(R.id.delete_button).performClick();
    confirm();
    assertEquals(List.of("Home", "Misc", "Projects"), names());
    assertEquals(null, byName("Projects").getParentId());
    assertEquals(List.of("Home 0 1", "Misc 0 0"), notebookRows(activity));

    notebookRow(activity, 0).findViewById(R.id.root).performLongClick();
    notebookRow(activity, 1).findViewById(R.id.root).performClick();
    Object delegate = activity.getDelegate();
    java.lang.reflect.Field mode = delegate.getClass().getDeclaredField("mActionMode");
    mode.setAccessible(true);
    ((androidx.appcompat.view.ActionMode) mode.get(delegate)).getMenu().performIdentifierAction(R.id.menu_delete, 0);
    confirm();
    assertEquals(List.of("Projects"), names());
    assertEquals("Plan", DbHelper.getInstance().getNote(plan.get_id()).getTitle());
    assertEquals("Rent", DbHelper.getInstance().getNote(rent.get_id()).getTitle());
  }

  static com.obsavan.android.models.Tag tag(String text, String color) {
    com.obsavan.android.models.Tag tag = new com.obsavan.android.models.Tag();
    tag.setText(text);
    tag.setColor(color);
    tag.setCount(1L);
    return DbHelper.getInstance().updateTag(tag, null);
  }

  static List<String> tagTexts(com.obsavan.android.models.Note note) {
    List<String> texts = new ArrayList<>();
    for (com.obsavan.android.models.Tag tag : DbHelper.getInstance().getNote(note.get_id()).getTags()) {
      texts.add(tag.getText());
    }
    return texts;
  }

  /** Long-presses the drawer row of the tag with this database id. */
  static void longPressTag(MainActivity activity, String dbId) {
    drawerRow(activity, item -> item instanceof com.obsavan.android.models.Tag
        && dbId.equals(((com.obsavan.android.models.Tag) item).getDbId()))
        .findViewById(R.id.layout_parent).performLongClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void tagsAreRenamedRecolouredAndDeletedFromTheDrawer() throws Exception {
    com.obsavan.android.models.Tag work = tag("work", String.valueOf(android.graphics.Color.RED));
    com.obsavan.android.models.Note note = MainScreenTest.note("Invoice", "send it", 1000L);
    note.setTags(List.of(work));
    DbHelper.getInstance().updateNoteTags(note, false, null);
    assertEquals(List.of("work"), tagTexts(note));
    MainActivity activity = MainScreenTest.start();
    openDrawer(activity);
    waitFor(() -> ((RecyclerView) activity.findViewById(R.id.drawer_list)).getAdapter() != null);
    drawerRow(activity, item -> item instanceof com.obsavan.android.models.Tag
        && ((com.obsavan.android.models.Tag) item).isLabel()).findViewById(R.id.iv_expandcollapse).performClick();

    longPressTag(activity, work.getDbId());
    MaterialDialogHolder edit = new MaterialDialogHolder();
    edit.dialog.getCustomView().findViewById(R.id.color_chooser).performClick();
    android.app.Dialog picker = ShadowDialog.getLatestDialog();
    shadowOf(Looper.getMainLooper()).idle();
    View hue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
    hue.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN,
        1f, hue.getMeasuredHeight() / 2f, 0));
    ((android.app.AlertDialog) picker).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ((android.widget.EditText) edit.dialog.getCustomView().findViewById(R.id.et_add_tag)).setText("Errands");
    edit.dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(edit.dialog.isShowing());
    com.obsavan.android.models.Tag saved = DbHelper.getInstance().getTag(work.getDbId());
    assertEquals("errands", saved.getText());
    assertEquals(String.valueOf(android.graphics.Color.CYAN), saved.getColor());

    longPressTag(activity, work.getDbId());
    new MaterialDialogHolder().dialog.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
    confirm();
    assertTrue(DbHelper.getInstance().getAllTags().isEmpty());
    assertEquals(List.of(), tagTexts(note));
  }

  /** The showing dialog of the dialogs replacement. */
  static class MaterialDialogHolder {
    final com.afollestad.materialdialogs.MaterialDialog dialog =
        (com.afollestad.materialdialogs.MaterialDialog) ShadowDialog.getLatestDialog();
  }

  /** Signs a user in as the account screens leave it: the user object in the preferences. */
  static void signedIn(String id, String email) {
    com.obsavan.android.models.User user = new com.obsavan.android.models.User();
    user.setId(id);
    user.setEmail(email);
    user.setName("Owner");
    ObsaVan.getSharedPreferences().edit().putString("user_object", new com.google.gson.Gson().toJson(user)).commit();
  }

  /** Test code only: the user has the paid plan that includes groups. */
  static void paid() {
    ObsaVan.getSharedPreferences().edit().putString("pref_user_subscription_level", "cmn_plus").commit();
  }

  /** Reopens the drawer so it rebuilds its menu, and returns the drawer row of the group named name. */
  static View groupRow(MainActivity activity, String name) throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idle();
    ((androidx.drawerlayout.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout))
        .closeDrawer(androidx.core.view.GravityCompat.START, false);
    openDrawer(activity);
    java.util.function.Predicate<NavigationViewItem> match = item -> item instanceof com.obsavan.android.models.Group
        && name.equals(((com.obsavan.android.models.Group) item).getName());
    waitFor(() -> ((com.obsavan.android.models.adapters.NavigationAdapter) ((RecyclerView) activity
        .findViewById(R.id.drawer_list)).getAdapter()).getNavigationItems().stream().anyMatch(match));
    return drawerRow(activity, match);
  }

  @Test
  public void groupsNeedThePaidPlanThenAreCreatedRenamedAndDeleted() throws Exception {
    signedIn("u1", "owner@mail.example");
    MainActivity activity = MainScreenTest.start();
    openDrawer(activity);
    waitFor(() -> ((RecyclerView) activity.findViewById(R.id.drawer_list)).getAdapter() != null);
    java.util.function.Predicate<NavigationViewItem> header = item -> item instanceof com.obsavan.android.models.Group
        && ((com.obsavan.android.models.Group) item).isLabel();
    drawerRow(activity, header).findViewById(R.id.iv_manage).performClick();
    MaterialDialogHolder upgrade = new MaterialDialogHolder();
    assertTrue(shown(upgrade.dialog).contains(activity.getString(R.string.feature_not_available)));
    upgrade.dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals(SubscriptionPlansActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

    paid();
    drawerRow(activity, header).findViewById(R.id.iv_manage).performClick();
    android.content.Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
    GroupActivity screen = Robolectric.buildActivity(GroupActivity.class, create).setup().get();
    screen.findViewById(R.id.save).performClick();
    assertFalse(screen.isFinishing());
    ((android.widget.EditText) screen.findViewById(R.id.group_title)).setText("Family");
    screen.findViewById(R.id.save).performClick();
    assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());
    com.obsavan.android.models.Group family = DbHelper.getInstance().getGroups().get(0);
    assertEquals("Family", family.getName());
    assertEquals("u1", family.getOwner());
    shadowOf(activity).receiveResult(create, android.app.Activity.RESULT_OK, shadowOf(screen).getResultIntent());

    groupRow(activity, "Family").findViewById(R.id.layout_parent).performLongClick();
    MaterialDialogHolder rename = new MaterialDialogHolder();
    rename.dialog.getInputEditText().setText("Clan");
    rename.dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals("Clan", DbHelper.getInstance().getGroup(family.getId()).getName());

    groupRow(activity, "Clan").findViewById(R.id.layout_parent).performLongClick();
    new MaterialDialogHolder().dialog.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
    confirm();
    assertTrue(DbHelper.getInstance().getGroups().isEmpty());
  }

  /** Makes an account on the backend replacement, as the sign-up screen does. */
  static void account(String email) throws java.io.IOException {
    java.net.HttpURLConnection post = (java.net.HttpURLConnection)
        new java.net.URL("https://www.app.example/api/user/create").openConnection();
    post.setDoOutput(true);
    post.getOutputStream().write(("email=" + email + "&password=secret1&name=x").getBytes());
    assertEquals(200, post.getResponseCode());
  }

  /** Opens the member manager of the group from its drawer row and asks to add email. */
  static void inviteMember(MainActivity activity, String email) throws InterruptedException {
    groupRow(activity, "Team").findViewById(R.id.iv_manage).performClick();
    String title = activity.getString(R.string.manage_group_members, "Team");
    for (android.app.Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
      if (dialog.isShowing() && shown(dialog).contains(title)) {
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
      }
    }
    MaterialDialogHolder add = new MaterialDialogHolder();
    add.dialog.getInputEditText().setText(email);
    add.dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
  }

  @Test
  public void groupMembersAreInvitedThroughTheBackend() throws Exception {
    backend.BackendServer.start(new java.io.File("target/backend"));
    try {
      account("owner@mail.example");
      account("friend@mail.example");
      // A device always has an id (Robolectric's has none); the requests carry it.
      android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
          android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
      signedIn("u1", "owner@mail.example");
      paid();
      com.obsavan.android.models.Group team = new com.obsavan.android.models.Group();
      team.setName("Team");
      team.setColor("-769226");
      String id = DbHelper.getInstance().updateGroup(team).getId();
      MainActivity activity = MainScreenTest.start();

      inviteMember(activity, "stranger@mail.example");
      waitFor(() -> MainScreenTest.texts(activity.getWindow().getDecorView())
          .contains("There is no account with the email stranger@mail.example."));
      assertEquals(List.of(), DbHelper.getInstance().getGroup(id).getMembers());

      inviteMember(activity, "Friend@mail.example");
      waitFor(() -> !DbHelper.getInstance().getGroup(id).getMembers().isEmpty());
      assertEquals(List.of("friend@mail.example"), DbHelper.getInstance().getGroup(id).getMembers());
      waitFor(() -> shown(ShadowDialog.getLatestDialog()).contains("Invited Successfully."));
    } finally {
      backend.BackendServer.stop();
    }
  }
}
