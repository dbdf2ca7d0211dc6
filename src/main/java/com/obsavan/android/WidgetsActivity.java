/*
 * Shows one row per home-screen widget kind, each inflated from a row layout with its name,
 * description and an add button. The button calls addWidget with the widget's provider class and,
 * for widgets that need setup, its configuration activity. addWidget asks AppWidgetManager to pin
 * the widget on Android 8.0 and later when the launcher supports it, and shows a message
 * otherwise.
 */
package com.obsavan.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsavan.android.utils.Utilities;
import com.obsavan.android.widget.CalendarListWidgetProvider;
import com.obsavan.android.widget.CalendarWidgetConfigurationActivity;
import com.obsavan.android.widget.ListWidgetProvider;
import com.obsavan.android.widget.NoteWidgetConfigurationActivity;
import com.obsavan.android.widget.SimpleWidgetProvider;
import com.obsavan.android.widget.SingleNoteWidgetProvider;
import com.obsavan.android.widget.WidgetConfigurationActivity;

/**
 * Lists the app's home-screen widgets with what each shows, how to add widgets, and an "Add"
 * button that asks the launcher to pin the widget.
 */
public class WidgetsActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_widgets);
    setToolbar(true);
    getSupportActionBar().setTitle(R.string.widgets_title);

    ViewGroup list = findViewById(R.id.widgets_list);
    // A null configuration activity pins the widget with no setup screen and no callback.
    addItem(list, R.string.widget_simple_name, R.string.widget_simple_desc, SimpleWidgetProvider.class, null);
    addItem(list, R.string.widget_list_name, R.string.widget_list_desc, ListWidgetProvider.class,
        WidgetConfigurationActivity.class);
    addItem(list, R.string.widget_calendar_name, R.string.widget_calendar_desc, CalendarListWidgetProvider.class,
        CalendarWidgetConfigurationActivity.class);
    addItem(list, R.string.widget_single_note_name, R.string.widget_single_note_desc,
        SingleNoteWidgetProvider.class, NoteWidgetConfigurationActivity.class);
  }

  @Override
  public boolean onSupportNavigateUp() {
    finish();
    return true;
  }

  private void addItem(ViewGroup list, int name, int desc, Class<?> provider, Class<?> configureActivity) {
    // Inflating with attachToRoot false takes the list's layout parameters without adding the row;
    // addView adds it once its views are set.
    View item = getLayoutInflater().inflate(R.layout.widgets_list_item, list, false);
    ((TextView) item.findViewById(R.id.widget_name)).setText(name);
    ((TextView) item.findViewById(R.id.widget_desc)).setText(desc);
    item.findViewById(R.id.widget_add).setOnClickListener(v -> addWidget(provider, configureActivity));
    list.addView(item);
  }

  /**
   * Pins the widget as ShortcutHelper.addWidget does. The widget's configuration screen, if it
   * has one, is the success callback: the launcher adds the new widget id to its intent, which is
   * why that PendingIntent is mutable.
   */
  private void addWidget(Class<?> provider, Class<?> configureActivity) {
    // requestPinAppWidget exists only from API 26, so older devices fall through to the message.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      AppWidgetManager appWidgetManager = getSystemService(AppWidgetManager.class);
      if (appWidgetManager.isRequestPinAppWidgetSupported()) {
        PendingIntent pendingIntent = null;
        if (configureActivity != null) {
          // From Android 12 a PendingIntent must state whether it is mutable, so FLAG_MUTABLE is
          // added only there.
          int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
          // Request code 0 is shared, but each configuration activity is a different component, so
          // each gets its own PendingIntent; FLAG_UPDATE_CURRENT reuses a matching one.
          pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, configureActivity),
              PendingIntent.FLAG_UPDATE_CURRENT | mutable);
        }
        appWidgetManager.requestPinAppWidget(new ComponentName(this, provider), null, pendingIntent);
        return;
      }
    }
    // Reached on devices before API 26 and when the launcher cannot pin widgets.
    Utilities.showMessage(this, R.string.widgets_pin_not_supported);
  }
}
