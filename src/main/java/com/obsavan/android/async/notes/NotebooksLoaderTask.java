package com.obsavan.android.async.notes;

import android.os.AsyncTask;

import com.obsavan.android.async.bus.NotebooksLoadedEvent;
import com.obsavan.android.models.Category;
import com.obsavan.android.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * AsyncTask that builds the category list for the notebook view and posts it as a
 * NotebooksLoadedEvent. getInstance keeps one shared task: it cancels a running one, reuses one
 * that has not started, and otherwise creates a new task. doInBackground sorts the top-level
 * categories and walks each one through Utilities.addChildCategories to build the list.
 * onPostExecute posts the result on the main thread.
 */
public class NotebooksLoaderTask extends AsyncTask<Object, Void, List<Category>> {

    private static NotebooksLoaderTask instance;

    private List<Category> existingCategories;

    private NotebooksLoaderTask(List<Category> existingCategories) {
        this.existingCategories = existingCategories;
    }

    /**
     * A cancelled AsyncTask does not call onPostExecute, so a running load cancelled here never
     * posts its event. A finished task is replaced because an AsyncTask can be executed only once.
     */
    public static NotebooksLoaderTask getInstance(List<Category> existingCategories) {
        if (instance != null) {
            if (instance.getStatus() == Status.RUNNING && !instance.isCancelled()) {
                instance.cancel(true);
            } else if (instance.getStatus() == Status.PENDING) {
                return instance;
            }
        }
        instance = new NotebooksLoaderTask(existingCategories);
        return instance;
    }

    @Override
    protected List<Category> doInBackground(Object... objects) {
        ArrayList<Category> categories = new ArrayList<>();
        try {
            //Maintain the list of top level categories to loop all children categories.
            List<Category> parentCategoriesList = Utilities.sortCategories(Utilities.getCategoriesIncludingChild());

            // The full list is prepared only when minimized notebooks are off and no existing
            // categories were supplied; a null or empty list counts as none.
            boolean prepareFullNotebookList = !Utilities.isMinimizedNotebooksEnabled() &&
                    (existingCategories == null || existingCategories.isEmpty());

            for (Category category : parentCategoriesList) {
                // Each top-level category starts at depth 1, and its children are appended into
                // the same categories list.
                Utilities.addChildCategories(categories, category, 1, prepareFullNotebookList, existingCategories, true);
            }
        } catch (Exception ex) {
            Utilities.handleException(ex);
        }
        return categories;
    }

    @Override
    protected void onPostExecute(List<Category> categories) {
        super.onPostExecute(categories);
        EventBus.getDefault().post(new NotebooksLoadedEvent(categories));
    }
}
