/*
 * Shows counts about stored notes, reminders, attachments, words and characters. onCreate sets the
 * layout, then initData loads a Stats object from the database on a background thread. Once the
 * object arrives, populateViews writes each count into its TextView on the main thread. The layout
 * must be set first because populateViews looks up its views by id.
 */
package com.obsavan.android;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Stats;

public class StatsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);

        initData();
    }

    /**
     * The task is a local class, so onPostExecute can call this activity's populateViews directly.
     */
    private void initData() {
        class StatsTask extends AsyncTask<Void, Void, Stats> {

            private Context mContext;

            public StatsTask(Context context) {
                mContext = context;
            }

            /**
             * Runs off the main thread, so the database query does not block the UI.
             */
            @Override
            protected Stats doInBackground(Void... params) {
                return DbHelper.getInstance().getStats();
            }

            /**
             * Called on the main thread after doInBackground returns, which is required because it
             * changes views.
             */
            @Override
            protected void onPostExecute(Stats stats) {
                populateViews(stats);
            }
        }

        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        new StatsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Each value is turned into text with String.valueOf. Every id looked up must exist in
     * activity_stats, since findViewById would otherwise return null.
     */
    private void populateViews(Stats stats) {
        ((TextView) findViewById(R.id.stat_notes_total)).setText(String.valueOf(stats.getNotesTotalNumber()));
        ((TextView) findViewById(R.id.stat_notes_active)).setText(String.valueOf(stats.getNotesActive()));
        ((TextView) findViewById(R.id.stat_notes_archived)).setText(String.valueOf(stats.getNotesArchived()));
        ((TextView) findViewById(R.id.stat_notes_trashed)).setText(String.valueOf(stats.getNotesTrashed()));
        ((TextView) findViewById(R.id.stat_reminders)).setText(String.valueOf(stats.getReminders()));
        ((TextView) findViewById(R.id.stat_reminders_futures)).setText(String.valueOf(stats.getRemindersFutures()));
        ((TextView) findViewById(R.id.stat_checklists)).setText(String.valueOf(stats.getNotesChecklist()));
        ((TextView) findViewById(R.id.stat_masked)).setText(String.valueOf(stats.getNotesMasked()));
        ((TextView) findViewById(R.id.stat_categories)).setText(String.valueOf(stats.getCategories()));
        ((TextView) findViewById(R.id.stat_tags)).setText(String.valueOf(stats.getTags()));
        ((TextView) findViewById(R.id.stat_attachments)).setText(String.valueOf(stats.getAttachments()));
        ((TextView) findViewById(R.id.stat_attachments_images)).setText(String.valueOf(stats.getImages()));
        ((TextView) findViewById(R.id.stat_attachments_videos)).setText(String.valueOf(stats.getVideos()));
        ((TextView) findViewById(R.id.stat_attachments_audiorecordings)).setText(String.valueOf(stats.getAudioRecordings()));
        ((TextView) findViewById(R.id.stat_attachments_sketches)).setText(String.valueOf(stats.getSketches()));
        ((TextView) findViewById(R.id.stat_attachments_files)).setText(String.valueOf(stats.getFiles()));
        ((TextView) findViewById(R.id.stat_locations)).setText(String.valueOf(stats.getLocation()));
        ((TextView) findViewById(R.id.stat_words)).setText(String.valueOf(stats.getWords()));
        ((TextView) findViewById(R.id.stat_words_max)).setText(String.valueOf(stats.getWordsMax()));
        ((TextView) findViewById(R.id.stat_words_avg)).setText(String.valueOf(stats.getWordsAvg()));
        ((TextView) findViewById(R.id.stat_chars)).setText(String.valueOf(stats.getChars()));
        ((TextView) findViewById(R.id.stat_chars_max)).setText(String.valueOf(stats.getCharsMax()));
        ((TextView) findViewById(R.id.stat_chars_avg)).setText(String.valueOf(stats.getCharsAvg()));



    }
}
