/*
 * Lets the user pick text and background colors for a calendar list widget, previewing them on a
 * sample agenda, and saves them as the widget's JSON settings. The background keeps color and
 * opacity apart: the picker sets an opaque RGB, the seek bar sets an alpha fraction, and
 * updateBgColor combines them into mBgColor. The text color is copied from the picker unchanged.
 * Saving stores both under the widget's preference key, asks widgets to refresh, and returns
 * RESULT_OK with the id.
 */
package com.obsavan.android.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obsavan.android.BaseActivity;
import com.obsavan.android.ObsaVan;
import com.obsavan.android.R;
import com.obsavan.android.calendar.CalendarUtils;
import com.obsavan.android.calendar.model.AdapterItem;
import com.obsavan.android.calendar.widget.SimpleAgendaAdapter;
import com.obsavan.android.models.Event;
import com.obsavan.android.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import yuku.ambilwarna.AmbilWarnaDialog;

public class CalendarWidgetConfigurationActivity extends Activity {

    /**
     * Stays invalid when the launching intent lacks the id, which makes onCreate finish at once.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @BindView(R.id.config_text_color) ImageView config_text_color;
    @BindView(R.id.config_bg_color) ImageView config_bg_color;
    @BindView(R.id.config_events_list) RecyclerView config_events_list;
    @BindView(R.id.config_bg_seekbar) SeekBar config_bg_seekbar;
    @BindView(R.id.config_save) Button config_save;

    private SimpleAgendaAdapter agendaAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that backing out, or finishing early for a missing id, reports cancellation
        // to the widget host.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_calendar_list_widget_configuration);
        // Must run before any bound view is used, starting with the save button below.
        ButterKnife.bind(this);
        config_save.setOnClickListener(view -> {
            saveConfig();
        });

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mAppWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        initVariables();
    }

    /**
     * Builds preview rows for today and the next 10 days (11 days) from an empty map, so no stored
     * events are shown. What each empty day becomes is left to addEventItemForDay.
     */
    private List<AdapterItem> getListItems() {
        final List<AdapterItem> adapterItems = new ArrayList<>(10);
        final Map<Long, List<Event>> timeSlots = new HashMap<>();
        final long todayTimeMillis = CalendarUtils.getDateOnlyMillis(System.currentTimeMillis());
        final String noEventTitle = Utilities.getString(R.string.no_event);
        Utilities.addEventItemForDay(todayTimeMillis, timeSlots, adapterItems, this, noEventTitle);
        for (int i = 1; i <= 10; i++) {
            Utilities.addEventItemForDay(todayTimeMillis + i * 86400000L, timeSlots, adapterItems, this, noEventTitle);
        }
        return adapterItems;
    }

    /**
     * Holds the picker's background RGB; mBgAlpha is its opacity as a 0 to 1 fraction, and
     * mBgColor is their combination, which is what gets saved.
     */
    private int mBgColorWithoutTransparency = 0;
    private int mBgColor = 0;
    private int mTextColorWithoutTransparency  = 0;
    private int mTextColor = 0;
    private float mBgAlpha = 0.0F;

    /**
     * Text has no separate opacity control, so the picked color is used as is. The null check
     * covers the first call from initVariables, made before the adapter exists.
     */
    private void updateColors() {
        mTextColor  = mTextColorWithoutTransparency;
        if (agendaAdapter != null) {
            agendaAdapter.setTextColor(mTextColor);
        }
        setFillWithStroke(mTextColor, Color.BLACK, config_text_color);
    }

    /**
     * Weighted luminance on a 0 to 255 scale picks dark gray at 149 or above, otherwise white.
     * Black gives 0, so white. Yellow (255, 255, 0) gives (76245 + 149685) / 1000 = 225, so dark
     * gray.
     */
    private int getContrastColor(int color) {
        // Counting the perceptive luminance
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return (luminance >= 149) ? 0xFF333333 : 0xFFFFFFFF;
    }

    /**
     * The border color is the contrast of the second argument; both callers pass Color.BLACK,
     * whose luminance of 0 gives a white 2-pixel border.
     */
    private void setFillWithStroke(int afColor, int ostrokeColorTemp, ImageView preview) {
        int ostrokeColor = getContrastColor(ostrokeColorTemp);
        GradientDrawable oColorSample = new GradientDrawable();
        oColorSample.setShape(GradientDrawable.RECTANGLE);
        oColorSample.setColor(afColor);
        oColorSample.setStroke(2, ostrokeColor);
        preview.setImageDrawable(oColorSample);
    }

    private void initVariables() {
        mTextColorWithoutTransparency = ContextCompat.getColor(this, R.color.text_white);
        updateColors();
        mBgColor = ContextCompat.getColor(this, R.color.text_black);
        // The default color's alpha as a fraction; for example, alpha 255 gives 1.0 and seek bar
        // progress 100. Color.rgb then keeps only the RGB.
        mBgAlpha = (float) Color.alpha(mBgColor) / 255;
        int red = Color.red(mBgColor);
        int green = Color.green(mBgColor);
        int blue = Color.blue(mBgColor);
        mBgColorWithoutTransparency = Color.rgb(red, green, blue);
        // The listener is attached before setProgress so a progress change updates mBgAlpha.
        // updateBgColor is also called directly so the preview is drawn even if progress does not
        // change.
        config_bg_seekbar.setOnSeekBarChangeListener(bgSeekbarChangeListener);
        config_bg_seekbar.setProgress((int) (mBgAlpha * 100));
        updateBgColor();

        List<AdapterItem> items = getListItems();
        agendaAdapter = new SimpleAgendaAdapter(this, items);
        config_events_list.setLayoutManager(new LinearLayoutManager(this));
        config_events_list.setAdapter(agendaAdapter);

        config_bg_color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickBackgroundColor();
            }
        });
        config_text_color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTextColor();
            }
        });
    }

    private SeekBar.OnSeekBarChangeListener bgSeekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
            // Progress is read as a percentage: 50 becomes 0.5 opacity.
            mBgAlpha = (float) progress / 100;
            updateBgColor();
        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {}

        @Override
        public void onStopTrackingTouch(SeekBar arg0) {}
    };

    private void pickBackgroundColor() {
        // Seeded with the opaque RGB so opacity stays under the seek bar's control; cancelling
        // keeps the current colors.
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, mBgColorWithoutTransparency, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {}

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                mBgColorWithoutTransparency = color;
                updateBgColor();
            }
        });
        dialog.show();
    }

    private void pickTextColor() {
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, mTextColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {}

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                mTextColorWithoutTransparency = color;
                updateColors();
            }
        });
        dialog.show();
    }

    /**
     * Scales the color's existing alpha by factor rather than replacing it. For an opaque input
     * and factor 0.5, round(127.5) gives alpha 128.
     */
    private int adjustAlpha(float factor, int color) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    private void updateBgColor() {
        // Recomputed from the current RGB and alpha whenever either changes, and shown in both the
        // list background and the swatch.
        mBgColor = adjustAlpha(mBgAlpha, mBgColorWithoutTransparency);
        config_events_list.setBackgroundColor(mBgColor);
        setFillWithStroke(mBgColor, Color.BLACK, config_bg_color);
    }

    /**
     * Colors are saved as decimal strings of signed ARGB ints, which the provider and factory read
     * back with Integer.parseInt; opaque white is saved as "-1". The key must match the
     * "widgetquery_" key both of them read.
     */
    private void saveConfig() {
        Map<String, String> map = new HashMap<>();
        map.put("calendar_widget_bg", String.valueOf(mBgColor));
        map.put("calendar_widget_text_color", String.valueOf(mTextColor));
        JSONObject jsonObject = new JSONObject(map);
        ObsaVan.getSharedPreferences()
                .edit()
                .putString("widgetquery_" + String.valueOf(mAppWidgetId), jsonObject.toString())
                .apply();

        // Widgets are told to refresh before the result is returned, so the new colors apply right
        // away.
        BaseActivity.notifyAppWidgets(this);

        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, result);
        finish();
    }
}
