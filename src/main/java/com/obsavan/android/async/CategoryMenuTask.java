/*
 * Builds the navigation drawer's lists away from the main thread and hands them to the activity.
 * execute wraps doInBackground in an RxJava Maybe that runs on the app's background scheduler and
 * delivers the result to onPostExecute on the main thread. The two sides share a map whose keys
 * are model class simple names, plus a "-1" suffix for the footer list. The activity is held only
 * weakly, and isAlive stops work once it is gone or finishing.
 */
package com.obsavan.android.async;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.MainActivity;
import com.obsavan.android.R;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.Group;
import com.obsavan.android.models.NavigationItem;
import com.obsavan.android.models.Tag;
import com.obsavan.android.models.misc.DynamicNavigationLookupTable;
import com.obsavan.android.utils.NavigationViewItem;
import com.obsavan.android.utils.Utilities;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryMenuTask {
    /**
     * Held weakly so a pending task does not keep a closed activity in memory; each use re-reads
     * it because it may be cleared at any time.
     */
    private final WeakReference<MainActivity> mainActivityWeakReference;

    public CategoryMenuTask(MainActivity mainActivity) {
        this.mainActivityWeakReference = new WeakReference<>(mainActivity);
    }

    /**
     * Builds navigation drawer menu
     */
    protected Map<String, Object> doInBackground(List<NavigationViewItem>... params) {
        // A null return makes the Maybe complete with no value, so onPostExecute is not called at
        // all.
        if (!isAlive()) {
            return null;
        }
        DynamicNavigationLookupTable lookupTable = DynamicNavigationLookupTable.getInstance();
        if (!lookupTable.isInitialized()) {
            lookupTable.update();
        }

        // Only the first vararg is read; it may be null, which buildCategoryMenu accepts.
        List<NavigationViewItem> deletedCategories = params[0];

        Map<String, Object> menusMap = new HashMap<>();
        menusMap.put(NavigationItem.class.getSimpleName(), buildMainMenu()); // main menu
        menusMap.put(Category.class.getSimpleName(), buildCategoryMenu(deletedCategories)); // categories
        // Groups are built only for a logged-in user; otherwise the key still maps to an empty
        // list, with no header, so the adapter never gets null.
        if (ObsaVan.getInstance() != null && ObsaVan.getInstance().getLoggedInUser() != null) {
            menusMap.put(Group.class.getSimpleName(), buildGroupsMenu()); // groups
        } else {
            menusMap.put(Group.class.getSimpleName(), new ArrayList<>()); // groups
        }
        menusMap.put(Tag.class.getSimpleName(), buildTagMenu()); // tags
        // The "-1" suffix keeps the footer list apart from the main menu, whose key is the same
        // class name.
        menusMap.put(NavigationItem.class.getSimpleName() + "-1", buildFooterMenu()); // more items menu
        return menusMap;
    }

    /**
     * @return List<NavigationItem> main menu
     */
    private List<NavigationItem> buildMainMenu() {
        if (!isAlive() || mainActivityWeakReference.get() == null) {
            return new ArrayList<>();
        }
        return Utilities.getNavigationItems(mainActivityWeakReference.get());
    }

    /**
     * @return List<NavigationItem> more
     */
    private List<NavigationItem> buildFooterMenu() {
        if (!isAlive() || mainActivityWeakReference.get() == null) {
            return new ArrayList<>();
        }
        return Utilities.getFooterItems(mainActivityWeakReference.get());
    }

    public void execute(List<NavigationViewItem>... deletedCategories) {
        // doOnError reports failures, and the empty error consumer in subscribe keeps them from
        // reaching RxJava's global error handler.
        Maybe.fromCallable(() -> doInBackground(deletedCategories))
                .subscribeOn(ObsaVan.getInstance().getBackgroundScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(outputData -> onPostExecute(outputData))
                .doOnError(throwable -> Utilities.handleException(throwable))
                .subscribe(outputData -> { }, throwable -> { });
    }

    protected void onPostExecute(Map<String, Object> menus) {
        MainActivity mainActivity = mainActivityWeakReference.get();
        if (!isAlive() || menus == null || mainActivity == null) {
            return;
        }
        // The unchecked casts depend on these keys and types matching exactly what doInBackground
        // put into the map.
        mainActivity.setListAdapter((List<NavigationItem>) menus.get(NavigationItem.class.getSimpleName()), (List<Category>) menus.get(Category.class.getSimpleName()), (List<Group>) menus.get(Group.class.getSimpleName()),
                (List<Tag>) menus.get(Tag.class.getSimpleName()), (List<NavigationItem>) menus.get(NavigationItem.class.getSimpleName() + "-1"));

        // Show alarm permission dialog if needed
        mainActivity.showAlarmPermissionDialog();
    }

    private boolean isAlive() {
        return mainActivityWeakReference.get() != null && !mainActivityWeakReference.get().isFinishing();
    }

    /**
     * Returns a label header named with the localized categories string, followed by the sorted
     * category tree flattened by addChildNavigationItems, starting at depth 1.
     */
    private List<Category> buildCategoryMenu(List<NavigationViewItem> deletedCategories) {
        List<Category> categoryList = new ArrayList<>();
        Category notebookHeaderItem = new Category();
        String text = ObsaVan.getInstance().getString(R.string.categories);
        notebookHeaderItem.setLabel(true);
        notebookHeaderItem.setId(text);
        notebookHeaderItem.setName(text);
        categoryList.add(notebookHeaderItem);

        try {
            List<Category> categoryTree = Utilities.sortCategories(Utilities.getCategoriesIncludingChild());
            // A non-empty deletedCategories list has the same effect as the minimized-notebooks
            // setting, since both end up as !isMinimized in the call below.
            boolean isMinimized = Utilities.isMinimizedNotebooksEnabled() || (deletedCategories != null && !deletedCategories.isEmpty());
            for (Category i : categoryTree) {
                Utilities.addChildNavigationItems(categoryList, i, 1, !isMinimized, deletedCategories, true);
            }
        } catch (Exception e) {
            // Whatever was added before the exception is kept, so the list always holds at least
            // the header.
            Utilities.handleException(e);
        }
        return categoryList;
    }

    /**
     * @return List<Tag>
     */
    private List<Tag> buildTagMenu() {
        List<Tag> tags = new ArrayList<>();
        try {
            tags.addAll(DbHelper.getInstance().getAllTags());
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return tags;
    }

    /**
     * @return List<Group>
     */
    private List<Group> buildGroupsMenu() {
        // Unlike the other builders there is no catch here: a failure aborts doInBackground, goes
        // to doOnError, and the drawer is not updated.
        ArrayList<Group> groups = DbHelper.getInstance().getGroups();
        Utilities.fillGroupsCount(groups);
        List<Group> groupList = new ArrayList<>();
        Group groupHeaderItem = new Group();
        groupHeaderItem.setLabel(true);
        groupHeaderItem.setName(ObsaVan.getInstance().getString(R.string.text_groups));
        groupList.add(groupHeaderItem);
        groupList.addAll(groups);
        return groupList;
    }
}
