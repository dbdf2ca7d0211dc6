package com.obsavan.android;

import static org.junit.Assert.assertEquals;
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
    Category home = notebook("Home", null);
    com.obsavan.android.models.Note note = new com.obsavan.android.models.Note();
    note.setTitle("Rent");
    note.setCategory(home);
    DbHelper.getInstance().createNote(note, false, false);
    MainActivity activity = openNotebookList();
    // name, sub-notebooks, notes
    assertEquals(List.of("Home 0 1", "Work 1 0"), notebookRows(activity));

    notebookRow(activity, 1).findViewById(R.id.iv_expandcollapse).performClick();
    assertEquals(List.of("Home 0 1", "Work 1 0", "Projects 0 0"), notebookRows(activity));
    notebookRow(activity, 1).findViewById(R.id.iv_expandcollapse).performClick();
    assertEquals(List.of("Home 0 1", "Work 1 0"), notebookRows(activity));

    shadowOf(activity).clickMenuItem(R.id.menu_sort);
    clickDialogItem(org.robolectric.shadows.ShadowDialog.getLatestDialog(), 0);
    waitFor(() -> notebookRows(activity).get(0).startsWith("Work"));
    assertEquals(List.of("Work 1 0", "Home 0 1"), notebookRows(activity));
  }
}
