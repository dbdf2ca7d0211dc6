/*
 * Loads notes by calling a DbHelper method chosen by name through reflection, gathers category
 * lists with their counts, and posts the result as a NotesLoadedEvent. execute runs doInBackground
 * on the app's background scheduler and hands the result to onPostExecute on the main thread.
 * onPostExecute posts the event to the default EventBus. A status field moves from PENDING to
 * RUNNING to COMPLETE, and getInstance reuses the shared instance only while it is still PENDING.
 */
package com.obsavan.android.async.notes;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.async.bus.NotesLoadedEvent;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.Note;
import com.obsavan.android.utils.Utilities;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class NoteLoaderTask {

    private enum Status {RUNNING, PENDING, COMPLETE}

    private static NoteLoaderTask instance;

    private Status status = Status.PENDING;

    private NoteLoaderTask() {
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Reuses the shared instance only while it has not started. A running or finished instance is
     * replaced by a new one, but a running load is not stopped and still posts its event.
     */
    public static NoteLoaderTask getInstance() {
        if (instance != null) {
            if (instance.getStatus() == Status.PENDING) {
                return instance;
            }
        }
        instance = new NoteLoaderTask();
        return instance;
    }

    /**
     * Expects three arguments: the DbHelper method name, its single argument and a category id
     * (may be null). The method is found by the exact runtime class of the argument, so a String
     * argument matches only a method declared with a String parameter. A null argument returns an
     * event with an empty note list and empty category lists without querying the database.
     */
    public NotesLoadedEvent doInBackground(Object... strings) {
        status = Status.RUNNING;
        ArrayList<Note> arrayList = new ArrayList<>();
        String dbHelperMethodToCall = strings[0].toString();
        Object param = strings[1];

        Object secondParam = strings[2];

        String categoryId = secondParam != null ? secondParam.toString() : null;

        DbHelper dbHelper = DbHelper.getInstance();
        if (null == param) {
            return new NotesLoadedEvent(arrayList, new ArrayList<>(), new ArrayList<>());
        }
        Class[] paramString = new Class[1];
        paramString[0] = param.getClass();

        try {
            Method method = dbHelper.getClass().getDeclaredMethod(dbHelperMethodToCall, paramString);
            arrayList = (ArrayList<Note>) method.invoke(dbHelper, paramString[0].cast(param));

            List<Category> allSubCategoriesOf = DbHelper.getInstance().getChildCategories(categoryId);
            List<Category> parentCategories = DbHelper.getInstance().getOnlyParentCategories();

            //Both parent and child category lists are added here so that all category counts are filled.
            List<Category> allCategories = new ArrayList<>();
            allCategories.addAll(parentCategories);
            allCategories.addAll(allSubCategoriesOf);

            Utilities.fillCategoriesCount(allCategories);

            SharedPreferences sharedPreferences = ObsaVan.getSharedPreferences();

            String sortBy = sharedPreferences.getString("sorting_column", null);
            String sortDirection = sharedPreferences.getString("sorting_order", "ASC");

            // Only the parent list is sorted. A direction other than "ASC", in any case, sorts
            // descending, and a missing direction defaults to ascending.
            if ("title".equals(sortBy)) {
                if (sortDirection.equalsIgnoreCase("ASC")) {
                    Collections.sort(parentCategories, (category, t1) -> StringUtils.compareIgnoreCase(category.getTitle(), t1.getTitle()));
                } else {
                    Collections.sort(parentCategories, (category, t1) -> StringUtils.compareIgnoreCase(t1.getTitle(), category.getTitle()));
                }
            }

            for (Note note : arrayList) {
                if (note.getAttachmentsList() != null) {
                    for (Attachment attachment : note.getAttachmentsList()) {
                        attachment.getUri();
                    }
                }
            }

            return new NotesLoadedEvent(arrayList, allSubCategoriesOf, parentCategories);
        } catch (Exception ex) {
            Utilities.handleException(ex);
        }
        return new NotesLoadedEvent(arrayList, new ArrayList<>(), new ArrayList<>());
    }

    @SuppressLint("CheckResult")
    public void executeOnExecutor(Executor executor, Object... strings) {
        execute(strings);
    }

    @SuppressLint("CheckResult")
    public void execute(Object... strings) {
        // doInBackground never returns null, so the Maybe always emits and onPostExecute runs on
        // the main thread after each load.
        Maybe.fromCallable(() -> doInBackground(strings))
                .subscribeOn(ObsaVan.getInstance().getBackgroundScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess((notesLoadedEvent) -> this.onPostExecute(notesLoadedEvent))
                .doOnError(throwable -> Utilities.handleException(throwable))
                .subscribe();
    }

    protected void onPostExecute(NotesLoadedEvent notesLoadedEvent) {
        status = Status.COMPLETE;
        EventBus.getDefault().post(notesLoadedEvent);
    }

}
