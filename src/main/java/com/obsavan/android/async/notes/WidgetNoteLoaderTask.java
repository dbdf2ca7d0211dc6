package com.obsavan.android.async.notes;

import android.os.AsyncTask;

import com.obsavan.android.async.bus.WidgetConfigurationNotesLoadedEvent;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Note;
import com.obsavan.android.utils.Utilities;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * AsyncTask that loads notes for widget configuration by calling a DbHelper method chosen by name
 * through reflection, then posts them as a WidgetConfigurationNotesLoadedEvent. getInstance keeps
 * one shared task: it cancels a running one, reuses one that has not started, and otherwise
 * creates a new task. onPostExecute posts the list on the main thread.
 */
public class WidgetNoteLoaderTask extends AsyncTask<Object, Void, ArrayList<Note>> {

    private static WidgetNoteLoaderTask instance;

    private WidgetNoteLoaderTask() {
    }

    /**
     * A cancelled AsyncTask does not call onPostExecute, so a load cancelled here posts no event.
     * A finished task is replaced because an AsyncTask runs only once.
     */
    public static WidgetNoteLoaderTask getInstance() {
        if (instance != null) {
            if (instance.getStatus() == Status.RUNNING && !instance.isCancelled()) {
                instance.cancel(true);
            } else if (instance.getStatus() == Status.PENDING) {
                return instance;
            }
        }
        instance = new WidgetNoteLoaderTask();
        return instance;
    }

    @Override
    protected ArrayList<Note> doInBackground(Object... objects) {
        ArrayList<Note> arrayList = new ArrayList<>();
        String dbHelperMethodToCall = objects[0].toString();
        Object param = objects[1];
        DbHelper dbHelper = DbHelper.getInstance();
        if (null == param) {
            return arrayList;
        }
        Class[] paramString = new Class[1];
        paramString[0] = param.getClass();

        try {
            long time = System.currentTimeMillis();
            Method method = dbHelper.getClass().getDeclaredMethod(dbHelperMethodToCall, paramString);
            arrayList = (ArrayList<Note>) method.invoke(dbHelper, paramString[0].cast(param));
            new StringBuilder()
                    .append("Time taken ").append(System.currentTimeMillis() - time);
        } catch (Exception ex) {
            Utilities.handleException(ex);
        }
        return arrayList;
    }

    @Override
    protected void onPostExecute(ArrayList<Note> notes) {
        super.onPostExecute(notes);
        EventBus.getDefault().post(new WidgetConfigurationNotesLoadedEvent(notes));
    }
}
