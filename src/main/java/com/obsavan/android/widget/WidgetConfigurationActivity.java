/*
 * Lets the user configure one home-screen widget instance. onCreate wires the spinners, radio
 * group, checkboxes and a category picker. If the launching intent carries a widget id, it then
 * restores that widget's saved choices from the shared preference "widgetquery_<id>". On confirm,
 * the choices are flattened into a string map and passed, with the thumbnail and timestamp flags,
 * to ListRemoteViewsFactory.updateConfiguration, and RESULT_OK is returned with the id. The picker
 * loads categories off the main thread into a searchable dialog, and onCategoryClick stores the
 * pick in selectedCategory, which the confirm handler reads. The spinner positions written on
 * confirm and read on restore must stay in step.
 */
package com.obsavan.android.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obsavan.android.BaseActivity;
import com.obsavan.android.ObsaVan;
import com.obsavan.android.R;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.adapters.ListCategoryAdapter;
import com.obsavan.android.utils.Utilities;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class WidgetConfigurationActivity extends Activity {

    /**
     * Starts invalid so onCreate can close the activity when no widget id arrives in the extras.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private Spinner mSpinnerColors;
    private Spinner mSpinnerShowTypes;
    private Spinner mSpinnerSortBy;
    private RadioGroup mRadioGroupSortBehaviour;
    private TextView widget_config_notebook;
    private LinearLayout layout_note_options;
    private Handler searchHandler;
    /**
     * Set by the picker or restored from saved settings; while null, no category_id is written on
     * confirm.
     */
    private Category selectedCategory;
    /**
     * Kept in a field so onCategoryClick can dismiss the dialog after a pick.
     */
    MaterialDialog dialogCategory;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that backing out, or the early finish at the end of onCreate, reports
        // cancellation to the host; only the confirm handler replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_widget_configuration);

        layout_note_options = (LinearLayout) findViewById(R.id.layout_note_options);

        mSpinnerShowTypes = (Spinner) findViewById(R.id.spinner_show_types);
        mSpinnerSortBy = (Spinner) findViewById(R.id.spinner_sort_by);
        mSpinnerColors = (Spinner) findViewById(R.id.spinner_colors);
        mRadioGroupSortBehaviour = (RadioGroup) findViewById(R.id.widget_radiogroup_sort_order);

        // Position 1 (notebooks) takes no category filter, so the category row and note options
        // are hidden; every other position shows them.
        mSpinnerShowTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int selected_position, long arg3) {
                if (selected_position != 1) {
                    widget_config_notebook.setEnabled(true);
                    layout_note_options.setVisibility(View.VISIBLE);
                    widget_config_notebook.setVisibility(View.VISIBLE);
                } else {
                    widget_config_notebook.setEnabled(false);
                    widget_config_notebook.setVisibility(View.GONE);
                    layout_note_options.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Starts hidden and disabled until the show-type listener reveals it; tapping it opens the
        // category picker.
        widget_config_notebook = (TextView) findViewById(R.id.widget_config_notebook);
        widget_config_notebook.setEnabled(false);
        widget_config_notebook.setVisibility(View.GONE);
        widget_config_notebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCategory();
            }
        });

        Button configure = (Button) findViewById(R.id.widget_config_confirm);
        configure.setOnClickListener(v -> {
            // Every value is stored as a string. widget_type defaults to "notes" and only position
            // 1 overrides it with "notebooks".
            HashMap<String, String> widgetQuery = new HashMap<>();
            widgetQuery.put("widget_type", "notes");

            // Each branch excludes archived and trashed items. Position 0 adds no extra flag, 2
            // adds alarm, 3 adds checklist and 4 adds key_pin_to_top; all but 1 also add the
            // selected category when one is set.
            if(mSpinnerShowTypes.getSelectedItemPosition() == 0){
                widgetQuery.put("archived", "false");
                widgetQuery.put("trashed", "false");

                if(selectedCategory != null){
                    widgetQuery.put("category_id", selectedCategory.getId());
                }
            }else if(mSpinnerShowTypes.getSelectedItemPosition() == 1){
                widgetQuery.put("archived", "false");
                widgetQuery.put("trashed", "false");
                widgetQuery.put("widget_type", "notebooks");
            }else if(mSpinnerShowTypes.getSelectedItemPosition() == 2){
                widgetQuery.put("archived", "false");
                widgetQuery.put("trashed", "false");
                widgetQuery.put("alarm", "true");

                if(selectedCategory != null){
                    widgetQuery.put("category_id", selectedCategory.getId());
                }
            }else if(mSpinnerShowTypes.getSelectedItemPosition() == 3){
                widgetQuery.put("archived", "false");
                widgetQuery.put("trashed", "false");
                widgetQuery.put("checklist", "true");

                if(selectedCategory != null){
                    widgetQuery.put("category_id", selectedCategory.getId());
                }
            }else if(mSpinnerShowTypes.getSelectedItemPosition() == 4){
                widgetQuery.put("archived", "false");
                widgetQuery.put("trashed", "false");
                widgetQuery.put("key_pin_to_top", "true");

                if(selectedCategory != null){
                    widgetQuery.put("category_id", selectedCategory.getId());
                }
            }

            // The color is stored as the spinner index, e.g. position 1 becomes "1", which
            // setSelectedWidgetOptions parses back with Integer.parseInt.
            widgetQuery.put("settings_widget_color", String.valueOf(mSpinnerColors.getSelectedItemPosition()));

            // Maps the sort spinner index to a column name; an index outside 0–3 leaves
            // sorting_column unset.
            if(mSpinnerSortBy.getSelectedItemPosition() == 0){
                widgetQuery.put("sorting_column", "creation");
            }else if(mSpinnerSortBy.getSelectedItemPosition() == 1){
                widgetQuery.put("sorting_column", "title");
            }else if(mSpinnerSortBy.getSelectedItemPosition() == 2){
                widgetQuery.put("sorting_column", "last_modification");
            }else if(mSpinnerSortBy.getSelectedItemPosition() == 3){
                widgetQuery.put("sorting_column", "alarm");
            }

            // Any state other than the descending button being checked, including no button
            // checked, is stored as ASC.
            if (mRadioGroupSortBehaviour.getCheckedRadioButtonId() == R.id.sort_order_descending) {
                widgetQuery.put("sorting_order", "DESC");
            } else {
                widgetQuery.put("sorting_order", "ASC");
            }

            CheckBox show_toolbar = (CheckBox) findViewById(R.id.show_toolbar);
            // If the toolbar checkbox is absent from the layout, false is stored.
            if(show_toolbar != null){
                widgetQuery.put("settings_widget_show_toolbar", String.valueOf(show_toolbar.isChecked()));
            }else{
                widgetQuery.put("settings_widget_show_toolbar", String.valueOf(false));
            }

            // These two flags go to updateConfiguration as separate arguments rather than inside
            // the map.
            CheckBox show_thumbnails = (CheckBox) findViewById(R.id.show_thumbnails);
            CheckBox show_timestamps = (CheckBox) findViewById(R.id.show_timestamps);

            // Stores the settings under mAppWidgetId; the host only adds the widget once RESULT_OK
            // is returned with this same id, as done below.
            ListRemoteViewsFactory.updateConfiguration(getApplicationContext(), mAppWidgetId, show_thumbnails.isChecked(), show_timestamps.isChecked(), widgetQuery);
            BaseActivity.notifyAppWidgets(WidgetConfigurationActivity.this);

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);

            finish();
        });

        // Index 1 is the color default for a new widget; restoring saved options below may replace
        // it.
        mSpinnerColors.setSelection(1);

        // Restoring must come after every view is looked up, because setSelectedWidgetOptions
        // writes to the spinners, the radio group and the category label.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            setSelectedWidgetOptions();
        }

        // Without a valid id there is no widget to configure, so the activity closes and
        // RESULT_CANCELED stands.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
    }

    /**
     * Reverses the confirm handler: parses this widget's saved JSON and puts each control back in
     * its stored state. An empty preference leaves the defaults. A parse failure goes to
     * Utilities.handleException, and any controls not yet reached keep their current state.
     */
    private void setSelectedWidgetOptions() {
        String widgetQuery = ObsaVan.getSharedPreferences().getString("widgetquery_" + String.valueOf(mAppWidgetId), "");
        if(widgetQuery != null && !widgetQuery.equals("")){
            try{
                JSONObject json = new JSONObject(widgetQuery);

                // The stored id is looked up in the database again; if it no longer resolves,
                // selectedCategory stays null and the label is unchanged.
                if(!TextUtils.isEmpty(json.optString("category_id"))){
                    selectedCategory = DbHelper.getInstance().getCategory(json.optString("category_id"));
                    if(selectedCategory != null){
                        widget_config_notebook.setText(selectedCategory.getTitle());
                    }
                }

                // The flags are tested first because types 2–4 also store widget_type "notes".
                // Only when none of them is "true" does widget_type choose between notebooks (1)
                // and plain notes (0).
                if(json.optString("alarm").equalsIgnoreCase("true")){
                    mSpinnerShowTypes.setSelection(2);
                }else if(json.optString("checklist").equalsIgnoreCase("true")){
                    mSpinnerShowTypes.setSelection(3);
                }else if(json.optString("key_pin_to_top").equalsIgnoreCase("true")){
                    mSpinnerShowTypes.setSelection(4);
                }else if(json.optString("widget_type").equalsIgnoreCase("notebooks")){
                    mSpinnerShowTypes.setSelection(1);
                }else{
                    mSpinnerShowTypes.setSelection(0);
                }

                // A non-numeric value falls back to index 1, the same default as a new widget,
                // while a missing key parses "0" and selects index 0.
                try{
                    mSpinnerColors.setSelection(Integer.parseInt(json.optString("settings_widget_color", "0")));
                }catch (Exception e){
                    mSpinnerColors.setSelection(1);
                }

                // Only an explicit ASC checks the ascending button; a missing or other value
                // checks descending.
                if(json.optString("sorting_order").equalsIgnoreCase("ASC")){
                    RadioButton radioButton = (RadioButton) mRadioGroupSortBehaviour.findViewById(R.id.sort_order_ascending);
                    if(radioButton != null){
                        radioButton.setChecked(true);
                    }
                }else{
                    RadioButton radioButton = (RadioButton) mRadioGroupSortBehaviour.findViewById(R.id.sort_order_descending);
                    if(radioButton != null){
                        radioButton.setChecked(true);
                    }
                }

                // An unknown or missing column leaves the sort spinner where it was.
                if(json.optString("sorting_column").equalsIgnoreCase("creation")){
                    mSpinnerSortBy.setSelection(0);
                }else if(json.optString("sorting_column").equalsIgnoreCase("title")){
                    mSpinnerSortBy.setSelection(1);
                }else if(json.optString("sorting_column").equalsIgnoreCase("last_modification")){
                    mSpinnerSortBy.setSelection(2);
                }else if(json.optString("sorting_column").equalsIgnoreCase("alarm")){
                    mSpinnerSortBy.setSelection(3);
                }

            }catch (Exception e){
                Utilities.handleException(e);
            }
        }
    }

    /**
     * Loads categories, including children, on the app's background scheduler, then builds the
     * searchable dialog around a ListCategoryAdapter on the main thread. If loading throws, the
     * exception is handled and an empty list is returned, so the dialog still opens.
     */
    private void selectCategory() {
        Observable.fromCallable(() -> {
            List<Category> tags = new ArrayList<>();
            try{
                tags = Utilities.getCategoriesIncludingChild();
            }catch(Exception e){
                Utilities.handleException(e);
            }

            return tags;
        }).subscribeOn(ObsaVan.getInstance().getBackgroundScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tags -> {
                    if (tags != null) {

                        ListCategoryAdapter adapter = new ListCategoryAdapter(WidgetConfigurationActivity.this, tags, null, true, true);

                        //create a dialog with the adapter so the user picks one category
                        dialogCategory = new MaterialDialog.Builder(WidgetConfigurationActivity.this)
                                .titleColorRes(R.color.text_black)
                                .iconRes(R.mipmap.ic_launcher)
                                .title(R.string.categorize_as)
                                .searchHint(R.string.search)
                                .adapter(adapter, new LinearLayoutManager(WidgetConfigurationActivity.this))
                                .searchCallback((dialog, input) -> {

                                    // Created lazily and then reused, so every keystroke posts to
                                    // the same handler.
                                    if (searchHandler == null) {
                                        searchHandler = new Handler();
                                    }

                                    // Drops the filter queued by the previous keystroke, so
                                    // filtering runs only after 1000 ms without typing. For
                                    // example, three quick letters produce one filter pass over
                                    // the full text.
                                    searchHandler.removeCallbacksAndMessages(null);

                                    searchHandler.postDelayed(() ->
                                            Observable.fromCallable(() -> {
                                                List<Category> categories = new ArrayList<>();

                                                if (adapter != null) {
                                                    try {
                                                        // Filtering runs on the io scheduler. The result is
                                                        // applied to the adapter back on the main thread,
                                                        // and a failure yields an empty list.
                                                        categories = adapter.filterCategories(input.toString());
                                                    } catch (Exception e) {
                                                        Utilities.handleException(e);
                                                    }
                                                }

                                                return categories;
                                            })
                                                    .subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(categories -> {
                                                        if (adapter != null) {
                                                            adapter.updateCategories(categories);
                                                        }
                                                    }), 1000L);

                                }).build();

                        //show the dialog
                        dialogCategory.show();
                    }
                });
    }

    /**
     * Receives the picked category, stores it for the confirm handler and closes the dialog. A
     * null argument clears selectedCategory but leaves the label's text as it was.
     */
    public void onCategoryClick(Category category, boolean open){
        try {
            selectedCategory = category;
            if (selectedCategory != null) {
                widget_config_notebook.setText(category.getName());
            }

            if(dialogCategory != null){
                dialogCategory.dismiss();
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }
}
