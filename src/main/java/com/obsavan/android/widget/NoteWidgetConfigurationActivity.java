/*
 * Lets the user choose which note a home-screen widget shows, stores that choice for the widget
 * id, and reports the outcome to the widget host. If the launching intent names a note id that
 * DbHelper can find, the note is saved at once and only a confirm button is shown. Otherwise a
 * search box and a note list appear, and notes are loaded in the background by
 * WidgetNoteLoaderTask. The list is filled when a WidgetConfigurationNotesLoadedEvent arrives,
 * which can only happen while the activity is registered on the EventBus, from onStart to onStop.
 * setWidgetData takes a list position, saves that note and finishes with RESULT_OK.
 */
package com.obsavan.android.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obsavan.android.BaseActivity;
import com.obsavan.android.R;
import com.obsavan.android.async.bus.WidgetConfigurationNotesLoadedEvent;
import com.obsavan.android.async.notes.WidgetNoteLoaderTask;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.adapters.SimpleNoteAdapter;
import com.obsavan.android.utils.Utilities;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NoteWidgetConfigurationActivity extends Activity {

    @BindView(R.id.searchView)
    public SearchView searchView;

    @BindView(R.id.spinner_colors)
    public Spinner mSpinnerColors;

    @BindView(R.id.list)
    RecyclerView list;

    @BindView(R.id.tv_no_items_in_list)
    TextView tv_no_items_in_list;

    @BindView(R.id.empty_list)
    LinearLayout empyListItem;

    @BindView(R.id.progress_wheel)
    CircularProgressIndicator progress_wheel;

    @BindView(R.id.btn_confirm)
    Button btn_confirm;

    @BindView(R.id.layout_note)
    LinearLayout layout_note;

    @BindView(R.id.iv_obsaVan)
    ImageView iv_obsaVan;

    /**
     * Stays null until the first load event arrives, so setWidgetData does nothing before then.
     */
    private SimpleNoteAdapter listAdapter;
    private Note note;
    /**
     * searchQuery holds the query being loaded or the last submitted one. searchQueryInstant is
     * read once by initNotesList, copied into searchQuery and reset to null.
     */
    private String searchQuery;
    private String searchQueryInstant;

    /**
     * Keeps INVALID_APPWIDGET_ID unless the intent carries EXTRA_APPWIDGET_ID. In that case
     * onCreate ends with finish(), and the result stays RESULT_CANCELED.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    public NoteWidgetConfigurationActivity() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the unregister in onStop, so load events are delivered only while the
        // activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set first so that backing out, or finishing early, reports a cancel to the widget host.
        // Only saveWidgetData with finishActivity true replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.activity_note_widget_configuration);
        ButterKnife.bind(this);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // An "id" extra selects a note directly. If the lookup returns null, the activity falls
        // back to the searchable list below.
        if(intent.getStringExtra("id") != null){
            note = DbHelper.getInstance().getNote(intent.getStringExtra("id"));
        }

        if(note != null){
            // Saves right away with finishActivity false, so the widget is configured but the
            // activity stays open. The confirm button saves again with the spinner and checkbox
            // values current at that moment, then finishes with RESULT_OK.
            saveWidgetData(note, false);
            layout_note.setVisibility(View.GONE);
            btn_confirm.setVisibility(View.VISIBLE);
            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveWidgetData(note, true);
                }
            });
        } else {
            initSearchView();
            initNotesList();
        }

        iv_obsaVan = findViewById(R.id.iv_obsaVan);

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
    }

    /**
     * Builds the widget settings as strings, for example id, "settings_widget_color" = "2" for the
     * third spinner entry, and "settings_widget_show_toolbar" = "true". A null note skips the
     * write, but widgets are still refreshed and the activity can still finish with RESULT_OK.
     */
    private void saveWidgetData(Note note, boolean finishActivity){
        if (note != null) {

            HashMap<String, String> map = new HashMap<>();

            map.put("id", note.get_id());
            map.put("settings_widget_color", String.valueOf(mSpinnerColors.getSelectedItemPosition()));

            // The checkbox is looked up at call time rather than bound. If the layout lacks it,
            // the toolbar flag is stored as "false".
            CheckBox showToolbarCheckBox = findViewById(R.id.show_toolbar);

            if (showToolbarCheckBox != null) {
                map.put("settings_widget_show_toolbar", String.valueOf(showToolbarCheckBox.isChecked()));
            } else {
                map.put("settings_widget_show_toolbar", String.valueOf(false));
            }

            ListRemoteViewsFactory.updateConfiguration(getApplicationContext(), mAppWidgetId, map);
        }

        // Refreshes the app's widgets so the stored settings take effect without waiting for the
        // next scheduled update.
        BaseActivity.notifyAppWidgets(this);

        if(finishActivity) {
            // Report the configured widget id back with a positive result.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(Activity.RESULT_OK, resultValue);
            finish();
        }
    }

    public void setWidgetData(int note_position) {
        // A call made before any load, or with a position at or beyond the item count, is ignored.
        // With 3 items, position 2 is saved and position 3 is dropped.
        if (listAdapter != null && listAdapter.getItems() != null && listAdapter.getItems().size() > note_position) {
            saveWidgetData(listAdapter.getItem(note_position), true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    private void executeSearch(String pattern) {
        // An empty or null pattern reloads every note. Any other text loads the notes that match
        // it.
        if (TextUtils.isEmpty(pattern)) {
            WidgetNoteLoaderTask.getInstance().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "getAllNotes", false);
        } else {
            WidgetNoteLoaderTask.getInstance().execute("getNotesByPattern", pattern);
        }
    }

    private void initSearchView() {
        if (searchView != null) {
            searchView.setQueryHint(Utilities.getString(R.string.search_hint));
            // search_src_text is the EditText inside SearchView. The hint and text colours are set
            // on it directly so they show against this layout.
            EditText searchEditText = searchView.findViewById(R.id.search_src_text);
            searchEditText.setHint(getResources().getString(R.string.search_hint));
            searchEditText.setHintTextColor(ContextCompat.getColor(this, R.color.text_black));
            searchEditText.setTextColor(ContextCompat.getColor(this, R.color.text_black));

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    searchQuery = query;
                    executeSearch(searchQuery);
                    // Returning true marks the submit as handled, so SearchView runs no default
                    // action of its own.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing does not search. Only clearing the box reloads the full list, and
                    // returning false leaves the remaining handling to SearchView.
                    if (TextUtils.isEmpty(newText)) {
                        executeSearch("");
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Reverses the alpha values set in initNotesList, fading the progress wheel out and the list
     * in over the same resource duration.
     */
    private void animateListView() {
        // Animate lists appearing
        ViewCompat.animate(progress_wheel).setDuration(getResources().getInteger(R.integer.list_view_fade_anim)).alpha(0);
        ViewCompat.animate(list).setDuration(getResources().getInteger(R.integer.list_view_fade_anim)).alpha(1);
    }

    /**
     * MAIN_ORDERED delivers the event on the main thread and queues it even when it is posted from
     * there, which the view changes below require.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    @SuppressWarnings("unchecked")
    public void onEvent(WidgetConfigurationNotesLoadedEvent event) {
        // A new adapter replaces the old one on every load, so the positions passed to
        // setWidgetData refer to the latest result.
        listAdapter = new SimpleNoteAdapter(this, event.notes);

        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(listAdapter);

        // An empty result shows the empty placeholder with blank text and hides the list.
        if (event.notes.size() == 0) {
            empyListItem.setVisibility(View.VISIBLE);
            tv_no_items_in_list.setText("");
            list.setVisibility(View.GONE);
        } else {
            empyListItem.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }

        animateListView();
    }

    /**
     * Loads notes from db in background
     */
    void initNotesList() {
        // Shows the progress wheel and hides the list until onEvent fades them the other way.
        if (progress_wheel != null) {
            progress_wheel.setAlpha(1);
        }
        if (list != null) {
            list.setAlpha(0);
        }
        searchQuery = searchQueryInstant;
        searchQueryInstant = null;

        if (searchQuery != null) {
            WidgetNoteLoaderTask.getInstance().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "getNotesByPattern", searchQuery);
        } else {
            WidgetNoteLoaderTask.getInstance().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "getAllNotes", false);
        }
    }
}
