/*
 * Settings screen built on the androidx preference library. It loads either the main settings XML
 * or a sub-screen named by the "xmlName" argument, then wires listeners that check input and write
 * values to the shared preferences. Slow work (usage stats, database compaction, notebook and tag
 * lookups, logout, backup file copies) runs off the main thread through AsyncTask or RxJava, and
 * only touches the UI again while the fragment is still attached. Backup export asks for a
 * password, gets a document tree the first time, then starts the backup service; import reads
 * local zip backups, a picked file or Google Drive after sign-in. Activity results come back
 * through request codes 1, 2, 747, 1139 and 2084. onAttach must run before onCreatePreferences
 * because it sets prefs, and the password-dependent switches are rebuilt in onResume and after
 * every activity result.
 */
package com.obsavan.android;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.drive.DriveServiceHelper;
import com.obsavan.android.helpers.BackupHelper;
import com.obsavan.android.helpers.FeaturesHelper;
import com.obsavan.android.helpers.LanguageHelper;
import com.obsavan.android.helpers.PermissionsHelper;
import com.obsavan.android.models.AlertMessageStyle;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.PasswordValidator;
import com.obsavan.android.models.SettingsFragmentModel;
import com.obsavan.android.models.Tag;
import com.obsavan.android.models.User;
import com.obsavan.android.models.adapters.DriveServiceFileAdapter;
import com.obsavan.android.models.adapters.ListCategoryAdapter;
import com.obsavan.android.utils.DriveFileWrapper;
import com.obsavan.android.utils.FileHelper;
import com.obsavan.android.utils.PasswordHelper;
import com.obsavan.android.utils.ReminderHelper;
import com.obsavan.android.utils.ResourcesUtils;
import com.obsavan.android.utils.StorageHelper;
import com.obsavan.android.utils.TagsHelper;
import com.obsavan.android.utils.Utilities;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.DriveScopes;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment showing the app settings.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Host activity captured in onAttach; used as the context for the Drive sign-in client and
     * password reset screens, and to find the crouton_handle view for permission prompts.
     */
    private Activity activity;
    private final int SPRINGPAD_IMPORT = 0;
    private final int RINGTONE_REQUEST_CODE = 100;
    /**
     * Tree uri last returned by the directory picker; persistable read and write access is taken
     * on it before it is saved as the backup directory.
     */
    private Uri baseDocumentTreeUri;
    /**
     * Fragment-scoped view model that carries the backup password and Drive flag from
     * launchBaseDirectoryPicker to the picker result callback, which cannot see those arguments.
     */
    private SettingsFragmentModel settingsFragmentModel;
    /**
     * Directory picker launcher; it has to be registered in onCreate, before the fragment is
     * started, as the activity result API requires.
     */
    private ActivityResultLauncher<Uri> launcher;

    /**
     * Starts the document tree picker for export. The password and Drive flag are stored in the
     * view model first because the result arrives in the separate callback registered in onCreate;
     * launch(null) opens the picker with no initial folder.
     */
    public void launchBaseDirectoryPicker(String password, boolean googleDrive) {
        settingsFragmentModel.getDetailDataModel().setPassword(password);
        settingsFragmentModel.getDetailDataModel().setGoogleDrive(googleDrive);
        launcher.launch(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ViewModelProvider(this) scopes the model to this fragment, so the stored password and
        // Drive flag survive a configuration change while the picker is open.
        settingsFragmentModel = new ViewModelProvider(this).get(SettingsFragmentModel.class);

        launcher = registerForActivityResult(
                new ActivityResultContracts.OpenDocumentTree(),
                uri -> {
                    // A null uri means the picker was cancelled; nothing is saved and no backup
                    // starts.
                    if (uri != null) {
                        baseDocumentTreeUri = uri;
                        // Taking the persistable grant keeps read and write access after restarts,
                        // so later backups and importData can reuse the saved tree uri without
                        // asking the user again.
                        getActivity().getContentResolver().takePersistableUriPermission(
                                baseDocumentTreeUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        );
                        String directory = baseDocumentTreeUri.toString();
                        // The uri string becomes the stored backup directory and the backup starts
                        // at once with the password and Drive flag saved by
                        // launchBaseDirectoryPicker.
                        if (!TextUtils.isEmpty(directory)) {
                            Utilities.updateBackupDirectory(directory);
                            BackupHelper.startBackupService(
                                    settingsFragmentModel.getDetailDataModel().getPassword(),
                                    settingsFragmentModel.getDetailDataModel().isGoogleDrive(),
                                    directory
                            );
                            Utilities.showMessage(
                                    ObsaVan.getCurrentActivityContext(getActivity()),
                                    R.string.working
                            );
                        }
                    }
                }
        );

    }

    /**
     * Launch notebook picker built by FetchNotebooksTask; kept as a field so
     * setLaunchNotebookValue can dismiss it after a choice.
     */
    MaterialDialog dialogCategory;
    /**
     * Name of the preference XML loaded from the "xmlName" argument; null when the main settings
     * screen is shown.
     */
    private String key;
    /**
     * Google sign-in client, rebuilt on each Drive export or import attempt.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Fallback progress dialog used by passwordReset when the host is not a SettingsActivity; both
     * request listeners dismiss it.
     */
    private ProgressDialog pDialog;
    /**
     * App-wide shared preferences set in onAttach; every listener below reads and writes through
     * it.
     */
    private SharedPreferences prefs;

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {

        // The "xmlName" argument is turned into an XML resource id by name; without the argument
        // the main settings XML is used.
        int xmlId;
        if (getArguments() != null && getArguments().containsKey("xmlName")) {
            key = String.valueOf(getArguments().get("xmlName"));
            xmlId = ResourcesUtils.getXmlId(ObsaVan.getAppContext(), ResourcesUtils.ResourceIdentifiers.xml, key);
        } else {
            xmlId = R.xml.settings;
        }
        addPreferencesFromResource(xmlId);

        // Each set... method looks up its preferences by key and skips any that are not on the
        // loaded screen, so the same calls serve the main screen and every sub-screen.
        setAccountDetails();
        setLegal();
        setAutomaticBackupOptions();
        setNotificationSettingsDisplay();
        setDetails();
        setCompactDb();

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Fills summaries and change listeners for the display-related preferences. Several listeners
     * save the value themselves and return false, so the preference framework does not write it a
     * second time.
     */
    private void setDetails() {

        EditTextPreference etPref = (EditTextPreference) findPreference("note_content_image_width");

        if (etPref != null) {

            // Summary shows the current width from Utilities with a "px" suffix.
            etPref.setSummary(Utilities.getNoteContentImageWidth() + " px");

            etPref.setOnBindEditTextListener(editText -> {
                // The numeric keyboard narrows what can be typed, but the change listener still
                // parses and range-checks the text.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            });

            etPref.setOnPreferenceChangeListener((preference, newValue) -> {

                try {

                    // Empty or non-numeric text throws NumberFormatException here; the catch shows
                    // the same range message and rejects the change.
                    int width = Integer.parseInt(String.valueOf(newValue));

                    // Widths from 100 to 2000 inclusive are accepted; 2500, for example, shows
                    // width_between_error and returns false, so the old value stays.
                    if (width >= 100 && width <= 2000) {

                        etPref.setSummary(width + " px");
                        // Stored as a string because EditTextPreference keeps text values;
                        // returning true lets the framework persist the same string.
                        prefs.edit().putString("note_content_image_width", String.valueOf(width)).apply();
                        return true;

                    } else {

                        Utilities.showMessage(
                                ObsaVan.getCurrentActivityContext(getActivity()), R.string.width_between_error);
                        return false;

                    }

                } catch (Exception ex) {

                    Utilities.handleException(ex);
                    Utilities.showMessage(ObsaVan.getCurrentActivityContext(getActivity()), R.string.width_between_error);
                    return false;

                }

            });

        }

        ListPreference textSize = (ListPreference) findPreference("settings_text_size");

        if (textSize != null) {

            // The stored value (default "default") is mapped to its position in the entry values,
            // and that position picks the label from the text_size array, so both arrays must be
            // in the same order.
            int index = textSize.findIndexOfValue(prefs.getString("settings_text_size", "default"));
            textSize.setSummary(getResources().getStringArray(R.array.text_size)[index]);
            textSize.setOnPreferenceChangeListener((preference, newValue) -> {

                // The listener saves the value and sets the index itself, then returns false so
                // the framework does not apply the change again; an info dialog about the size
                // change follows.
                int index1 = textSize.findIndexOfValue(newValue.toString());
                textSize.setSummary(getResources().getStringArray(R.array.text_size)[index1]);
                prefs.edit().putString("settings_text_size", newValue.toString()).apply();
                textSize.setValueIndex(index1);
                Utilities.showMessageDialog(ObsaVan.getCurrentActivityContext(getActivity()),
                        R.string.info, R.string.size_changed_info);
                return false;

            });

        }

        ListPreference fontSize = (ListPreference) findPreference("settings_font_style");

        if (fontSize != null) {

            // Same pattern as text size, for font style, with "none" as the default and labels
            // from the font_style array.
            int index = fontSize.findIndexOfValue(prefs.getString("settings_font_style", "none"));
            fontSize.setSummary(getResources().getStringArray(R.array.font_style)[index]);
            fontSize.setOnPreferenceChangeListener((preference, newValue) -> {

                int index1 = fontSize.findIndexOfValue(newValue.toString());
                fontSize.setSummary(getResources().getStringArray(R.array.font_style)[index1]);
                prefs.edit().putString("settings_font_style", newValue.toString()).apply();
                fontSize.setValueIndex(index1);
                Utilities.showMessageDialog(ObsaVan.getCurrentActivityContext(getActivity()),
                        R.string.info, R.string.size_changed_info);
                return false;

            });

        }

        Preference prefTheme = findPreference("pref_theme_color");

        Preference darkMode = findPreference("pref_dark_mode");

        if (darkMode != null) {

            // The dark theme change is handed to Utilities.updateDarkTheme with the new boolean;
            // returning false stops the switch from storing the value itself.
            darkMode.setOnPreferenceChangeListener((preference, newValue) -> {

                Utilities.updateDarkTheme((BaseActivity) getActivity(), (boolean) newValue);
                return false;

            });

        }

        Preference useNonteBooks = findPreference("pref_notebooks_mode");

        if (useNonteBooks != null) {

            // Notebooks mode is applied through Utilities and returns true, so the switch also
            // persists the new value.
            useNonteBooks.setOnPreferenceChangeListener((preference, newValue) -> {
                Utilities.updateNotebooksMode(getActivity(), (boolean) newValue);
                return true;
            });

        }

        // Hides the exact alarm row when alarms can already be scheduled; onResume calls this
        // again after a return from system settings.
        setAlarmPermissionVisibility();

        if (prefTheme != null) {

            // The colour is saved as an int and the recreate flag is set before recreate(), so the
            // restarted activity picks up the new theme; returning false leaves storage to this
            // manual write.
            prefTheme.setOnPreferenceChangeListener((preference, newValue) -> {
                ObsaVan.getSharedPreferences().edit().putInt("pref_theme_color", (Integer) newValue).apply();
                ObsaVan.getInstance().setRecreateActivity(true);
                getActivity().recreate();
                return false;
            });

        }

        // The version summary is a fixed string; any failure while setting it is ignored.
        try {

            Preference versionName = findPreference("preference_version_name");

            if (versionName != null) {

                versionName.setSummary("1.1.8.7.3.google");

            }

        } catch (Exception ignored) {
        }

        EditTextPreference etMaxLinesExpanded = (EditTextPreference) findPreference("textview_max_lines_expanded");

        if (etMaxLinesExpanded != null) {

            // Both max-lines fields only get a numeric keyboard; no range check is done here.
            etMaxLinesExpanded.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));

        }

        EditTextPreference etMaxLinesGrid = (EditTextPreference) findPreference("textview_max_lines_grid");

        if (etMaxLinesGrid != null) {

            etMaxLinesGrid.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));

        }

    }

    /**
     * Only ever hides the row, when ReminderHelper reports that alarms can be scheduled; it never
     * shows it again.
     */
    private void setAlarmPermissionVisibility() {

        Preference grantAlarmPermission = findPreference("settings_grant_alarm_permission");

        if (grantAlarmPermission != null && ReminderHelper.canScheduleAlarm(getContext())) {

            grantAlarmPermission.setVisible(false);

        }

    }

    /**
     * Confirmation before a forced sync; Yes starts the attachment sync through the application
     * object and shows a long toast, No just closes.
     */
    private void showSyncDialog() {

        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(getActivity());
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setTitle(R.string.confirm);
        alertDialog.setMessage(R.string.msg_sync_force);

        alertDialog.setPositiveButton(R.string.txt_yes,
                (dialog, which) -> {
                    dialog.dismiss();
                    ObsaVan.getInstance().startAttachmentsSync();
                    Toast.makeText(getActivity(), R.string.syncing, Toast.LENGTH_LONG).show();
                });
        alertDialog.setNegativeButton(R.string.txt_no,
                (dialog, which) -> dialog.dismiss());
        alertDialog.create().show();

    }

    /**
     * Shows the progress bar first; FetchNotebooksTask hides it when it builds the notebook
     * picker.
     */
    private void selectLaunchCategory() {

        showProgressDialog();

        FetchNotebooksTask notesTask = new FetchNotebooksTask(this);
        notesTask.execute();

    }

    /**
     * Static task that holds the fragment only through a weak reference, so a pending load does
     * not keep a closed settings screen in memory.
     */
    static class FetchNotebooksTask extends AsyncTask<Void, Void, List<Category>> {

        private WeakReference<SettingsFragment> settingsFragmentWeakReference;

        public FetchNotebooksTask(SettingsFragment settingsFragment) {
            settingsFragmentWeakReference = new WeakReference<>(settingsFragment);
        }

        @Override
        protected List<Category> doInBackground(Void... voids) {
            // Runs on a background thread and returns every category, child categories included.
            return Utilities.getCategoriesIncludingChild();
        }

        @Override
        protected void onPostExecute(final List<Category> categories) {

            SettingsFragment settingsFragment = settingsFragmentWeakReference.get();

            // The picker is built only when the fragment is still attached and its activity is not
            // finishing, because the dialog needs a live activity window.
            if (settingsFragment != null && settingsFragment.isAdded() &&
                    settingsFragment.getActivity() != null && !settingsFragment.getActivity().isFinishing()) {

                settingsFragment.hideProgressDialog();

                List<Category> list = categories;

                // A null result is treated as an empty list, so the dialog still opens with only
                // the None and Close buttons.
                if (list == null) {
                    list = new ArrayList<>();
                }

                // The dialog is stored on the fragment so setLaunchNotebookValue can close it; the
                // neutral button clears the launch notebook by passing null to
                // onSelectLaunchNotebook.
                settingsFragment.dialogCategory = new MaterialDialog.Builder(settingsFragment.getActivity())
                        .titleColorRes(R.color.black)
                        .iconRes(R.mipmap.ic_launcher)
                        .title(R.string.categorize_as)
                        .adapter(new ListCategoryAdapter(settingsFragment.getActivity(), list, null, true, false),
                                new LinearLayoutManager(settingsFragment.getActivity()))
                        .negativeText(R.string.dialog_close)
                        .neutralText(R.string.none)
                        .onNeutral((materialDialog, dialogAction) -> settingsFragment.onSelectLaunchNotebook(null))
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .build();

                settingsFragment.dialogCategory.show();

            }


        }


    }

    /**
     * Wires the support and privacy rows to outside apps.
     */
    private void setLegal() {

        Preference support = findPreference("settings_support");

        if (support != null) {

            // Builds a mailto uri with a url-encoded subject and opens it through a chooser, so
            // the user picks the mail app.
            support.setOnPreferenceClickListener(arg0 -> {

                Uri emailUri = Uri.parse("mailto:support@sample-app.example?subject=" + Uri.encode("Sample App Support"));
                emailUri.toString();
                // Create the intent and set the data for the
                // intent as the Uri
                Intent intent = new Intent(Intent.ACTION_SENDTO, emailUri);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Sample App Support");
                startActivity(Intent.createChooser(intent, "Send Email"));

                return false;

            });

        }

        Preference privacy = findPreference("settings_privacy");

        if (privacy != null) {

            // Opens the privacy page in a viewer app; when none can handle the intent, the
            // exception is caught and a message is shown.
            privacy.setOnPreferenceClickListener(arg0 -> {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://www.sample-app.example/privacy_policy.html?"));
                    startActivity(i);
                } catch (Exception ex) {
                    Utilities.showMessage(getActivity(), R.string.no_application_can_perform_this_action);
                }
                return false;
            });

        }

    }

    /**
     * The compact row starts CompactDBTask on each click.
     */
    private void setCompactDb() {

        Preference compactDbPref = findPreference("pref_compact_db");

        if (compactDbPref != null) {

            compactDbPref.setOnPreferenceClickListener(preference -> {

                CompactDBTask compactDBTask = new CompactDBTask(this);
                // executeOnExecutor with the thread pool keeps compaction from queuing behind
                // other AsyncTasks on the default serial executor.
                compactDBTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return false;

            });

        }

    }

    /**
     * Static AsyncTask with a weak reference to the fragment; shows the progress bar, compacts the
     * database in the background, then reports success or error.
     */
    private static class CompactDBTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<SettingsFragment> settingsFragmentWeakReference;

        public CompactDBTask(SettingsFragment settingsFragment) {
            settingsFragmentWeakReference = new WeakReference<>(settingsFragment);
        }

        @Override
        protected void onPreExecute() {

            // onPreExecute runs on the main thread, so the progress bar appears before compaction
            // starts; the cast expects a SettingsActivity host.
            if (settingsFragmentWeakReference.get() != null && settingsFragmentWeakReference.get().getActivity() != null
                    && settingsFragmentWeakReference.get().isAdded()) {

                ((SettingsActivity) settingsFragmentWeakReference.get().getActivity()).showProgressBar(R.string.please_wait);

            }

        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // The boolean from compactDB decides between the success and error dialogs.
            return DbHelper.getInstance().compactDB();

        }

        @Override
        protected void onPostExecute(Boolean success) {

            SettingsFragment settingsFragment = settingsFragmentWeakReference.get();

            // Results are shown only while the fragment is attached; any exception while
            // reporting, such as a failed cast, is logged and shown as a short error message.
            if (settingsFragment != null) {

                try {

                    if (settingsFragment.getActivity() != null && settingsFragment.isAdded()) {

                        ((SettingsActivity) settingsFragment.getActivity()).hideProgressBar();

                        if (success) {
                            Utilities.showMessageDialog(ObsaVan.getCurrentActivityContext(settingsFragment.getActivity()),
                                    R.string.info, R.string.success);
                        } else {
                            Utilities.showMessageDialog(ObsaVan.getCurrentActivityContext(settingsFragment.getActivity()),
                                    R.string.info, R.string.error);
                        }

                    }

                } catch (Exception ex) {

                    Utilities.handleException(ex);
                    Utilities.showMessage(ObsaVan.getCurrentActivityContext(settingsFragment.getActivity()), R.string.error);

                }

            }

        }

    }

    /**
     * The automatic backup row opens BackupConfigActivity.
     */
    private void setAutomaticBackupOptions() {

        Preference pref = findPreference("settings_automatic_backup");

        if (pref != null) {

            pref.setOnPreferenceClickListener(preference -> {

                startActivity(new Intent(getActivity(), BackupConfigActivity.class));
                return false;

            });

        }

    }

    /**
     * Shows the notification settings row only when the user has blocked the reminder channel, so
     * tapping it can lead to that channel's settings.
     */
    private void setNotificationSettingsDisplay() {

        Preference settingsNotifications = findPreference("settings_notifications");

        if (settingsNotifications == null) {
            return;
        }

        // Notification channels exist only from Android O; on older versions the row is always
        // hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager =
                    (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

            // The id of the channel.
            String id = "CREATEMYNOTESREMINDERCHANNEL";

            // getNotificationChannel returns null when no channel with this id exists, which also
            // hides the row.
            NotificationChannel primaryChannel = notificationManager.getNotificationChannel(id);

            if (primaryChannel == null) {

                settingsNotifications.setVisible(false);

            } else {

                // The row stays visible only for IMPORTANCE_NONE, a blocked channel; any other
                // importance hides it.
                if (primaryChannel.getImportance() != NotificationManager.IMPORTANCE_NONE) {
                    settingsNotifications.setVisible(false);
                }

            }

        } else {

            settingsNotifications.setVisible(false);

        }

        // The click opens the channel settings through the host, and only when the host is a
        // BaseActivity.
        settingsNotifications.setOnPreferenceClickListener(preference -> {
            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).launchPrimaryChannelSettings();
            }
            return false;
        });

    }

    /**
     * Called from onResume: the click opens the notebook picker only while attached, and the
     * summary is refreshed each time.
     */
    public void setLaunchNotebook() {

        try {

            Preference pref = findPreference("settings_notebook_launch");

            if (pref != null) {

                pref.setOnPreferenceClickListener(preference -> {

                    if (SettingsFragment.this.isAdded()) {
                        selectLaunchCategory();
                    }
                    return false;

                });

                setLaunchNotebookValue(pref);

            }

        } catch (Exception ex) {
            Utilities.handleException(ex);
        }

    }

    /**
     * Saves the chosen category id, or null from the None button; putString with null removes the
     * key in SharedPreferences, so no launch notebook is set.
     */
    public void onSelectLaunchNotebook(Category category) {

        if (category != null) {
            prefs.edit().putString("settings_notebook_launch", category.getId()).apply();
        } else {
            prefs.edit().putString("settings_notebook_launch", null).apply();
        }

        // Refreshing the summary also dismisses the picker dialog.
        if (isAdded()) {
            setLaunchNotebookValue(null);
        }

    }

    /**
     * Sets the launch notebook summary to the stored category's title, or to an empty string when
     * no id is stored or the category no longer exists; it also closes the picker if one is open.
     */
    public void setLaunchNotebookValue(Preference prefLaunchNotebook) {

        try {
            if (prefLaunchNotebook == null) {
                prefLaunchNotebook = findPreference("settings_notebook_launch");
            }

            if (prefLaunchNotebook != null) {

                // This local key shadows the field of the same name and holds the stored category
                // id.
                String key = Utilities.getLaunchNotebook();
                if (!TextUtils.isEmpty(key)) {
                    Category category = DbHelper.getInstance().getCategory(key);
                    if (category != null) {
                        prefLaunchNotebook.setSummary(category.getTitle());
                    } else {
                        prefLaunchNotebook.setSummary("");
                    }
                } else {
                    prefLaunchNotebook.setSummary("");
                }

            }

            if (dialogCategory != null) {
                dialogCategory.dismiss();
            }

        } catch (Exception ex) {
            Utilities.handleException(ex);
        }

    }

    /**
     * Shows the account rows and starts the usage size calculation in the background.
     */
    private void setAccountDetails() {

        //get size
        StatsTask statsTask = new StatsTask(this);
        // The thread pool executor lets the stats query run at the same time as other AsyncTasks.
        statsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        Preference email = findPreference("settings_email");
        Preference resetPassword = findPreference("settings_changepassword");

        // A logged-in user shows name and email; otherwise the row invites login with an empty
        // summary.
        if (email != null && ObsaVan.getInstance().getLoggedInUser() != null) {
            email.setTitle(ObsaVan.getInstance().getLoggedInUser().getName());
            email.setSummary(ObsaVan.getInstance().getLoggedInUser().getEmail());
        } else if (email != null) {
            email.setTitle(R.string.text_login);
            email.setSummary("");
        }

        Preference signout = findPreference("settings_signout");

        // Sign-out only opens a confirmation; the real logout happens in logoutUser.
        if (signout != null) signout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                confirmLogout();
                return false;
            }
        });

        if (ObsaVan.getInstance().getLoggedInUser() != null) {
        } else {
            // Without a logged-in user, sign-out and change password are hidden, so passwordReset
            // only runs while a user exists.
            if (signout != null) signout.setVisible(false);
            if (resetPassword != null) resetPassword.setVisible(false);
        }

        if (email != null) {

            // The user is checked again at click time: the row opens the profile or the login
            // screen, and the settings activity is finished in both cases.
            email.setOnPreferenceClickListener(preference -> {

                if (ObsaVan.getInstance().getLoggedInUser() != null) {
                    startActivity(new Intent(getActivity(), ProfileActivity.class));
                    getActivity().finish();
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().finish();
                }

                return false;

            });

        }

        if (resetPassword != null) resetPassword.setOnPreferenceClickListener(preference -> {

            changePassword();
            return false;

        });

    }

    /**
     * Progress helpers work only with a SettingsActivity host and swallow any exception, so
     * progress UI problems never stop the caller.
     */
    private void showProgressDialog() {

        try {

            if (getActivity() instanceof SettingsActivity) {

                ((SettingsActivity) getActivity()).showProgressBar(R.string.please_wait);

            }

        } catch (Exception ex) {
        }

    }

    private void hideProgressDialog() {

        try {

            if (getActivity() instanceof SettingsActivity) {

                ((SettingsActivity) getActivity()).hideProgressBar();

            }

        } catch (Exception ex) {
        }

    }

    /**
     * autoDismiss(false) makes each button close the dialog itself; Yes dismisses and then logs
     * out.
     */
    private void confirmLogout() {

        if (isAdded() && getActivity() != null) {

            new MaterialDialog.Builder(getActivity())
                    .title(R.string.confirm)
                    .content(R.string.txt_confirm_logout)
                    .autoDismiss(false)
                    .positiveText(R.string.txt_yes)
                    .onPositive((dialog, which) -> {
                        dialog.dismiss();

                        logoutUser();

                    }).negativeText(R.string.no)
                    .onNegative((dialog, which) -> {
                        dialog.dismiss();
                    }).build().show();

        }

    }

    /**
     * Runs the logout on the application's background scheduler, then on the main thread restarts
     * the app at SplashActivity while the fragment is still active.
     */
    private void logoutUser() {

        showProgressDialog();

        Observable<Boolean> observable = Observable.fromCallable(() -> {
            ObsaVan.getInstance().logoutUser();
            return true;
        });

        observable.subscribeOn(ObsaVan.getInstance().getBackgroundScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aBoolean -> {
                    if (Utilities.isFragmentActive(SettingsFragment.this)) {
                        try {
                            SettingsFragment.this.hideProgressDialog();
                            if (ObsaVan.getInstance().getChannel() != null) {
                                // If the application has a method channel, it is told "LOGOUT"
                                // before the splash screen starts.
                                ObsaVan.getInstance().getChannel().invokeMethod("LOGOUT", "");
                            }
                            Intent intent = new Intent(getActivity(), SplashActivity.class);
                            // FLAG_ACTIVITY_CLEAR_TASK requires FLAG_ACTIVITY_NEW_TASK; together
                            // they clear the whole back stack, so Back cannot return to logged-in
                            // screens.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().startActivity(intent);
                            getActivity().finish();
                        } catch (Exception ex) {
                            Utilities.handleException(ex);
                            Utilities.showMessage(ObsaVan.getCurrentActivityContext(getActivity()), R.string.error);
                        }
                    }
                });

    }

    /**
     * Builds the change password dialog in code with three masked fields stacked in a vertical
     * layout.
     */
    private void changePassword() {

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.txt_resetpassword);
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
        LinearLayout layout = new LinearLayout(getActivity());
        final LinearLayout.LayoutParams lp = new
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText etOldPwd = new EditText(getActivity());
        etOldPwd.setHint(R.string.hint_currentPassword);
        etOldPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etOldPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        final EditText etNewPassword = new EditText(getActivity());
        etNewPassword.setHint(R.string.hint_newpassword);
        etNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etNewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        final EditText etCnfPassword = new EditText(getActivity());
        etCnfPassword.setHint(R.string.hint_cnfnewpassword);
        etCnfPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etCnfPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        layout.addView(etOldPwd);
        layout.addView(etNewPassword);
        layout.addView(etCnfPassword);
        // Converts 10 dp to pixels with rounding: at density 2.0, 10 * 2.0 + 0.5 = 20.5, truncated
        // to 20 px; at density 1.5 it gives 15 px.
        int padding = (int) (10 * getResources().getDisplayMetrics().density + 0.5f);
        layout.setPadding(padding, padding, padding, padding);
        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
        // The positive and neutral buttons get null listeners here; their real handlers replace
        // the button click listeners after show.
        alertDialogBuilder.setPositiveButton(R.string.dialog_ok, null);
        alertDialogBuilder.setNeutralButton(R.string.password_forgot, null);

        alertDialogBuilder.setNegativeButton(R.string.dialog_cancel, null);

        // create alert dialog
        //use show before adding behavior to ok button so that
        //it is non dismissible when the ok button is clicked
        final android.app.AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();

        // getButton only returns the buttons once show has built the dialog, which is why show
        // runs first.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String oldPassword = etOldPwd.getText().toString();
                String password = etNewPassword.getText().toString();
                String cnfPass = etCnfPassword.getText().toString();

                // Fields are checked in order: current password not empty, new password not empty,
                // confirmation equal to the new one. The first failure gets the error and focus,
                // and the dialog stays open; for example "abc" with a confirmation of "abd" marks
                // only the confirmation field.
                if (oldPassword == null || TextUtils.isEmpty(oldPassword)) {

                    etOldPwd.setError(getText(R.string.err_currentPassword));
                    etOldPwd.requestFocus();

                } else if (password == null || password.equals("")) {

                    etNewPassword.setError(getText(R.string.err_newpassword));
                    etNewPassword.requestFocus();

                } else if (cnfPass == null || !password.equals(cnfPass)) {

                    etCnfPassword.setError(getText(R.string.err_confirmpassword));
                    etCnfPassword.requestFocus();

                } else {

                    // The dialog closes only after all three checks pass, and the request is sent
                    // with the current and new passwords.
                    dialog.dismiss();
                    passwordReset(oldPassword, password);

                }

            }

        });

        // Forgot password: with no logged-in user it runs PasswordHelper.resetPassword, otherwise
        // it opens PasswordResetActivity; both use the activity field.
        dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (ObsaVan.getInstance().getLoggedInUser() == null) {
                    PasswordHelper.resetPassword(activity);
                } else {
                    Intent intent = new Intent(activity, PasswordResetActivity.class);
                    activity.startActivity(intent);
                }

            }
        });

    }

    /**
     * Sends a change-password POST with the current language as a query parameter. On a "SUCCESS"
     * status it also updates the stored user, and in every parsed case it shows the server's
     * status and message.
     */
    private void passwordReset(final String oldPassword, final String password) {

        // The email of the logged-in user is sent as the username.
        final String username = ObsaVan.getInstance().getLoggedInUser().getEmail();

        Request req = new StringRequest(Request.Method.POST, "https://www.sample-app.example/api/user/changepassword?lang=" + LanguageHelper.getCurrentLanguage(ObsaVan.getAppContext()), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {

                    // Progress UI is hidden first in its own try, so a failure there does not stop
                    // the response from being parsed.
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    if (getActivity() instanceof SettingsActivity) {
                        ((SettingsActivity) getActivity()).hideProgressBar();
                    }

                } catch (Exception ex) {
                    Utilities.handleException(ex);
                }

                try {

                    JSONObject jsonObject = new JSONObject(response);

                    // The status is compared without regard to case; on success the cached user's
                    // password becomes the encoder's hash of the new password and the user is
                    // saved again.
                    if (jsonObject.optString("status").equalsIgnoreCase("SUCCESS")) {

                        User user = ObsaVan.getInstance().getLoggedInUser();

                        user.setPassword(PasswordHelper.bCryptPasswordEncoder.encodePassword(password, null));
                        ObsaVan.getInstance().setLoggedInUser(user);

                    }

                    Utilities.showMessageDialog(ObsaVan.getCurrentActivityContext(getActivity()),
                            jsonObject.optString("status"), jsonObject.optString("message"));

                } catch (JSONException e) {
                    // A response that is not valid JSON only shows a generic error toast.
                    Toast.makeText(ObsaVan.getCurrentActivityContext(getActivity()), R.string.error, Toast.LENGTH_LONG).show();
                }


            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                if (getActivity() instanceof SettingsActivity) {
                    ((SettingsActivity) getActivity()).hideProgressBar();
                }

                // Any NetworkError, including NoConnectionError, shows the offline message; every
                // other Volley error shows the generic error.
                int errorMessage = (volleyError instanceof NetworkError) || (volleyError instanceof NoConnectionError) ? R.string.device_offline : R.string.error;

                Utilities.handleException(volleyError);
                Utilities.showMessage(SettingsFragment.this.getActivity(), errorMessage);

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Form parameters are the common request map plus one "data" field holding a JSON
                // object with the old password, new password and username; if JSON building fails,
                // the map is sent without it.
                Map<String, String> map = Utilities.getRequestMap(getActivity());
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("oldpassword", oldPassword);
                    jsonObject.put("newpassword", password);
                    jsonObject.put("username", username);
                    map.put("data", jsonObject.toString());
                } catch (JSONException e) {

                    Utilities.handleException(e);
                }

                return map;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                return super.parseNetworkResponse(response);
            }
        };
        // The DefaultRetryPolicy arguments are the initial timeout in milliseconds, the maximum
        // number of retries and the backoff multiplier.
        req.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        ObsaVan.getInstance().getRequestQueue().add(req);

        // Progress appears after the request is queued: the activity's bar for a SettingsActivity
        // host, otherwise a non-cancelable ProgressDialog that the listeners dismiss.
        if (getActivity() instanceof SettingsActivity) {
            ((SettingsActivity) getActivity()).showProgressBar(R.string.please_wait);
        } else {
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

    }

    /**
     * Runs before onCreate and onCreatePreferences, so prefs is already set when setDetails reads
     * it; the toolbar title is updated here as well.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        prefs = ObsaVan.getSharedPreferences();
        setTitle();
    }

    /**
     * Sets the toolbar title, using a screen-specific string when one exists for the loaded XML.
     */
    private void setTitle() {

        String settingsTitle = getString(R.string.settings);

        if (getArguments() != null && getArguments().containsKey("xmlName")) {

            String preffName = getArguments().getString("xmlName");

            if (!TextUtils.isEmpty(preffName)) {

                // The XML name is mapped to a string by name, for example "settings_backup" to
                // "settings_screen_backup"; getIdentifier returns 0 when no such string exists,
                // and the generic settings title is kept.
                int strId =
                        getActivity().getResources().getIdentifier(
                                preffName.replace("settings_", "settings_screen_"),
                                "string",
                                getActivity().getPackageName());
                if (strId != 0) {
                    settingsTitle = getString(strId);
                }

            }

        }

        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);

        if (toolbar != null) {
            toolbar.setTitle(settingsTitle);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Up navigation is treated like Back; the event is still passed to super afterwards.
            case android.R.id.home:
                getActivity().onBackPressed();

                break;
            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Static task that loads the total attachments size and shows it in the usage row.
     */
    private static class StatsTask extends AsyncTask<Void, Void, Long> {

        private WeakReference<SettingsFragment> settingsFragmentWeakReference;

        public StatsTask(SettingsFragment settingsFragment) {
            settingsFragmentWeakReference = new WeakReference<>(settingsFragment);
        }

        @Override
        protected Long doInBackground(Void... voids) {

            // The size is read in the background through DbHelper.
            return DbHelper.getInstance().getAttachmentsSize();

        }

        @Override
        protected void onPostExecute(Long size) {

            if (settingsFragmentWeakReference.get() != null && settingsFragmentWeakReference.get().isAdded()) {

                Preference stats = settingsFragmentWeakReference.get().findPreference("settings_usage");

                // A null size leaves the row unchanged; otherwise the size also goes into
                // SubscriptionPlansActivity.currentUsage, a static that other screens can read,
                // and is shown as a short formatted file size.
                if (stats != null && size != null) {
                    SubscriptionPlansActivity.currentUsage = size;
                    stats.setSummary(Formatter.formatShortFileSize(ObsaVan.getInstance(), size));
                }

            }

        }

    }

    /**
     * Finds tags that no note uses, off the main thread, then offers them for deletion; the casts
     * expect a SettingsActivity host.
     */
    private void removeUnusedTags() {

        try {

            ((SettingsActivity) getActivity()).showProgressBar(R.string.please_wait);

            Observable<List<Tag>> observable = Observable.fromCallable(() -> {

                List<Tag> unUsedTags = new ArrayList<>();

                try {

                    List<Tag> tags = DbHelper.getInstance().getAllTags();

                    // The loop runs over a copy of the tag list returned by DbHelper.
                    List<Tag> newTagList = new ArrayList<>(tags);

                    for (Tag tag : newTagList) {
                        List<Note> notes = DbHelper.getInstance().getNotesByTag(tag.getDbId());
                        // A tag counts as unused when its note lookup is null or empty.
                        if (notes == null || notes.isEmpty()) {
                            unUsedTags.add(tag);
                        }
                    }

                } catch (Exception ex) {

                    Utilities.handleException(ex);

                }

                // If the scan throws partway through, the tags found so far are still returned.
                return unUsedTags;

            });

            observable.subscribeOn(ObsaVan.getInstance().getBackgroundScheduler())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((unusedTags) -> {
                        // The result is shown only while the fragment is active: no unused tags
                        // gives an info dialog, otherwise the delete dialog opens.
                        if (Utilities.isFragmentActive(SettingsFragment.this)) {
                            ((SettingsActivity) getActivity()).hideProgressBar();
                            if (unusedTags == null || unusedTags.isEmpty()) {
                                Utilities.showMessageDialog(ObsaVan.getCurrentActivityContext(getActivity()),
                                        R.string.info, R.string.no_tags_created);
                            } else {
                                showRemoveTagsDialog(unusedTags);
                            }
                        }
                    });

        } catch (Exception ex) {
            Utilities.handleException(ex);
            Utilities.showMessage(ObsaVan.getCurrentActivityContext(getActivity()), R.string.error);
        }

    }

    /**
     * Multi-choice list of unused tags with nothing selected at first; Delete removes each checked
     * tag.
     */
    private void showRemoveTagsDialog(final List<Tag> tags) {

        if (isAdded() && getActivity() != null) {

            new MaterialDialog.Builder(getActivity())
                    .iconRes(R.mipmap.ic_launcher)
                    .title(R.string.remove_unused_tags)
                    .items(TagsHelper.getTags(tags))
                    .positiveText(R.string.delete)
                    .negativeText(R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {

                            // Each selected index is used directly in tags, so the item labels
                            // built by TagsHelper.getTags must be in the same order as the list.
                            for (int i : dialog.getSelectedIndices()) {
                                DbHelper.getInstance().deleteTag(tags.get(i));
                            }

                            Utilities.showMessage(ObsaVan.getCurrentActivityContext(getActivity()), R.string.deleted);

                        }

                    })
                    .itemsCallbackMultiChoice(new Integer[]{}, new MaterialDialog.ListCallbackMultiChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                            return false;
                        }

                    })
                    .build()
                    .show();

        }

    }

    /**
     * Handles keyed rows directly: tag cleanup, exact alarm permission, export, import and
     * ringtone choice. Other rows go to super, and PreferenceScreen rows switch the activity to
     * that sub-screen.
     */
    @Override
    public boolean onPreferenceTreeClick(final Preference preference) {

        if (preference != null && preference.getKey() != null &&
                preference.getKey().equalsIgnoreCase("settings_remove_unused_tag")) {
            removeUnusedTags();
        } else if (preference != null && preference.getKey() != null &&
                preference.getKey().equalsIgnoreCase("settings_grant_alarm_permission")) {

            // Opens the system screen where the user can allow exact alarms; on return, onResume
            // checks again whether the row should be hidden.
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            startActivity(intent);

        } else if (preference != null && preference.getKey() != null &&
                preference.getKey().equals("settings_export_data")) {
            exportOptions();
        } else if (preference != null && preference.getKey() != null &&
                preference.getKey().equals("settings_import_data")) {

            // Import options open only after the external storage permission is granted.
            PermissionsHelper.requestPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_external_storage, activity.findViewById(R.id.crouton_handle), () -> importOptions());

        } else if (preference != null && preference.getKey() != null &&
                preference.getKey().equals("settings_notification_ringtone")) {

            // Ringtone picker for alarm sounds, with a Default entry and no Silent entry; the
            // default points to the system notification sound.
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            Uri uri = Settings.System.DEFAULT_NOTIFICATION_URI;
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, uri);

            // Preselection follows the stored value: never chosen (null) preselects the default
            // notification sound, an empty string preselects nothing, and anything else is parsed
            // as the current sound uri.
            String notificationSound = prefs.getString("settings_notification_ringtone", null);

            if (notificationSound != null) {

                if (notificationSound.length() == 0) {

                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);

                } else {

                    Uri soundPath = Uri.parse(notificationSound);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, soundPath);

                }

            } else {

                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);

            }

            // 1139 is matched in onActivityResult; returning true marks the click as handled, so
            // super is not called.
            startActivityForResult(intent, 1139);

            return true;

        }

        // Rows not handled above go to super, then sub-screens are opened through
        // SettingsActivity.switchToScreen with the row's key.
        super.onPreferenceTreeClick(preference);
        if (preference instanceof PreferenceScreen) {
            ((SettingsActivity) getActivity()).switchToScreen(preference.getKey());
        }
        return false;

    }

    /**
     * Export sign-in: the Drive scope is limited to DRIVE_FILE, signOut runs first so an earlier
     * session is not reused, and request code 1 later routes the result to export.
     */
    private void initGoogleDriveSignInForExport() {

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();

        mGoogleSignInClient = GoogleSignIn.getClient(activity, signInOptions);
        mGoogleSignInClient.signOut();

        startActivityForResult(mGoogleSignInClient.getSignInIntent(), 1);

    }

    /**
     * Drive import is gated by the IMPORT_DATA_DRIVE feature; when allowed it starts the same
     * sign-in with request code 2.
     */
    private void initGoogleDriveSignInForImport() {

        if (!FeaturesHelper.isFeatureAvailable(FeaturesHelper.Features.IMPORT_DATA_DRIVE)) {
            FeaturesHelper.showFeatureNotAvailableDialog(getActivity());
        } else {

            // Configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                            .build();

            mGoogleSignInClient = GoogleSignIn.getClient(activity, signInOptions);
            mGoogleSignInClient.signOut();

            startActivityForResult(mGoogleSignInClient.getSignInIntent(), 2);

        }

    }

    /**
     * Builds a Drive service from the signed-in account and stores its helper on the application
     * object. Request code 1 continues with a Drive export, anything else with importFromDrive,
     * which now finds the helper and lists files.
     */
    private void handleSignInResult(Intent data, final int requestCode) {

        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(googleSignInAccount -> {

                    // Use the authenticated account to sign in to the Drive service.
                    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                            ObsaVan.getCurrentActivityContext(SettingsFragment.this.getActivity()),
                            Collections.singleton(DriveScopes.DRIVE_FILE));
                    // The credential needs the selected account before the Drive client can
                    // authorise requests.
                    credential.setSelectedAccount(googleSignInAccount.getAccount());
                    com.google.api.services.drive.Drive googleDriveService =
                            new com.google.api.services.drive.Drive.Builder(
                                    AndroidHttp.newCompatibleTransport(),
                                    new GsonFactory(),
                                    credential)
                                    .setApplicationName("Sample App")
                                    .build();

                    DriveServiceHelper helper = new DriveServiceHelper(googleDriveService);

                    // Storing the helper lets importFromDrive skip sign-in on later calls.
                    ObsaVan.getInstance().setDriveServiceHelper(helper);

                    if (requestCode == 1) {
                        export(true);
                    } else {
                        importFromDrive();
                    }

                })
                .addOnFailureListener(exception -> {
                    Utilities.showMessage(ObsaVan.getCurrentActivityContext(SettingsFragment.this.getActivity()), R.string.error);
                    Utilities.handleException(exception);
                });

    }

    /**
     * Lists backups in the stored tree, newest first. An empty folder leaves the list empty, so the
     * dialog reports no backups and offers manual file selection.
     */
    private void importData() {

        // Needs an attached fragment and activity because a dialog is built.
        if (isAdded() && getActivity() != null) {

            final List<String> spinnerArray = new ArrayList<String>();

            final Map<String, DocumentFile> map = new HashMap<>();

            // An empty stored directory skips the listing, so the list stays empty.
            String backupPath = Utilities.getBackupDirectory();

            if (StringUtils.isNotEmpty(backupPath)) {

                // The stored tree uri string is reopened as a DocumentFile tree.
                DocumentFile documentFile = DocumentFile.fromTreeUri(getContext(), Uri.parse(backupPath));
                DocumentFile[] files = documentFile.listFiles();

                List<DocumentFile> documentFiles = Arrays.asList(files);

                if (files != null && files.length > 0) {

                    // Only regular files are kept whose extension ends in "zip" or that have no
                    // extension; folders are dropped. For example "backup.zip" stays and
                    // "notes.txt" is removed. The rest are sorted by last modified time, oldest
                    // first.
                    documentFiles = documentFiles.stream()
                            .filter(documentFile1 -> {
                                if (documentFile1.isFile()) {
                                    String ext = FileHelper.getFileExtension(documentFile1.getName());
                                    if (ext == null || ext.trim().endsWith("zip")) {
                                        return true;
                                    } else {
                                        return false;
                                    }
                                } else {
                                    return false;
                                }
                            })
                            .sorted(Comparator.comparingLong(DocumentFile::lastModified))
                            .collect(Collectors.toList());

                    for (DocumentFile documentFile1 : documentFiles) {
                        spinnerArray.add(documentFile1.getName());
                        // The map is keyed by display name; when two files share a name, the later
                        // and newer one overwrites the entry, so both list rows open that newer
                        // file.
                        map.put(documentFile1.getName(), documentFile1);
                    }

                }

            }

            // The dialog text switches from no backups to select a backup only when files were
            // found.
            int contentId = R.string.no_backups_found;

            if (!spinnerArray.isEmpty()) {
                // Reversing the oldest-first list makes the first row the newest backup; the name
                // map does not depend on order.
                Collections.reverse(spinnerArray);
                contentId = R.string.select_backup_file;
            }

            // Confirm imports the selected backup, the negative button deletes it, and the neutral
            // button falls back to picking a zip file by hand.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                    .title(R.string.import_data)
                    .content(contentId)
                    .autoDismiss(true)//whether dialog should close when clicked
                    .positiveText(R.string.confirm)
                    .negativeText(R.string.delete)
                    .neutralText(R.string.select_file_manually)
                    .onNeutral((dialog, which) -> {
                        dialog.dismiss();
                        startFilesIntent();
                    })
                    .onNegative((dialog, which) -> {
                        // Delete does nothing when there is no list or no selected index.
                        if (spinnerArray == null || spinnerArray.isEmpty() || dialog.getSelectedIndex() <= -1) {
                        } else {

                            String file = spinnerArray.get(dialog.getSelectedIndex());

                            if (TextUtils.isEmpty(file)) {
                                Utilities.showMessage(ObsaVan.getCurrentActivityContext(getActivity()), R.string.select_backup_file);
                            } else {
                                dialog.dismiss();
                                deleteBackup(file, map.get(file));
                            }

                        }

                    })
                    .onPositive((dialog, which) -> {

                        // With no backups, Confirm (relabelled Close below) only closes the
                        // dialog.
                        if (spinnerArray == null || spinnerArray.isEmpty()) {

                            dialog.dismiss();

                        } else {

                            // The single-choice list preselects index 0, so an index exists
                            // whenever items are shown.
                            String file = spinnerArray.get(dialog.getSelectedIndex());

                            if (TextUtils.isEmpty(file)) {
                                Utilities.showMessage(ObsaVan.getCurrentActivityContext(getActivity()), R.string.select_backup_file);
                            } else {
                                dialog.dismiss();
                                copyFileAndImport(map.get(file));
                            }

                        }

                    });

            // The item list is attached only when backups exist; otherwise the positive button is
            // relabelled Close.
            if (!spinnerArray.isEmpty()) {
                builder.items(spinnerArray)
                        .itemsCallbackSingleChoice(0, (dialog, view1, which, text) -> {
                            // allow the newly selected item to become selected
                            return true;
                        });
            } else {
                builder.positiveText(R.string.dialog_close);
            }

            builder.build().show();

        }

    }

    /**
     * Copies the chosen backup into an app-private .zip file on the io scheduler, then asks for
     * its password on the main thread.
     */
    private void copyFileAndImport(DocumentFile documentFile) {

        showProgressDialog();

        Uri uri = documentFile.getUri();

        if (uri != null) {
            // Maybe.fromCallable completes empty when the callable returns null, which runs
            // doOnComplete; every path (success, empty, error) hides the progress bar.
            Maybe<File> fileMaybe = Maybe.fromCallable(() -> StorageHelper.createExternalStoragePrivateFile(ObsaVan.getAppContext(), uri, ".zip"));
            // The empty subscribe consumers absorb errors after doOnError has hidden the progress
            // bar.
            fileMaybe.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(aFile -> {
                        hideProgressDialog();
                        if (aFile != null) {
                            BackupHelper.askForPassword(aFile, getActivity());
                        }
                    }).doOnComplete(() -> {
                hideProgressDialog();
            }).doOnError(throwable -> {
                hideProgressDialog();
            }).subscribe(aFile -> { }, throwable -> { });
        }

    }

    /**
     * After the storage permission is granted, opens a single-choice openable zip picker; request
     * code 747 returns to onActivityResult.
     */
    private void startFilesIntent() {

        PermissionsHelper.requestPermission(SettingsFragment.this, getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_external_storage, activity.findViewById(R.id.crouton_handle), () -> {

            FragmentActivity activity = getActivity();

            if (isAdded() && activity != null) {

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/zip");

                startActivityForResult(intent, 747);
            }

        });

    }

    /**
     * Takes the picked uri from the first ClipData item when present, otherwise from getData, then
     * copies and imports it the same way as copyFileAndImport.
     */
    private void onActivityResultManageReceivedFiles(Intent data) {

        Uri uri = null;

        if (data.getClipData() != null) {

            if (data.getClipData().getItemCount() > 0) {
                ClipData.Item item = data.getClipData().getItemAt(0);
                uri = item.getUri();
            }

        } else {
            uri = data.getData();
        }

        showProgressDialog();

        // The lambda needs an effectively final copy because uri is reassigned above.
        Uri finalUri = uri;

        if (uri != null) {

            Maybe<File> fileMaybe = Maybe.fromCallable(() -> StorageHelper.createExternalStoragePrivateFile(ObsaVan.getAppContext(), finalUri, ".zip"));
            fileMaybe.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(aFile -> {
                        hideProgressDialog();
                        if (aFile != null) {
                            BackupHelper.askForPassword(aFile, getActivity());
                        }
                    }).doOnComplete(() -> {
                hideProgressDialog();
            }).doOnError(throwable -> {
                hideProgressDialog();
            }).subscribe(aFile -> { }, throwable -> { });

        }

    }

    /**
     * Lists Drive backups, starting sign-in first when no Drive helper is stored; after sign-in,
     * handleSignInResult calls back into this method.
     */
    private void importFromDrive() {

        if (getActivity() instanceof SettingsActivity) {
            ((SettingsActivity) getActivity()).showProgressBar(R.string.please_wait);
        }

        DriveServiceHelper driveServiceHelper = ObsaVan.getInstance().getDriveServiceHelper();

        if (driveServiceHelper == null) {
            initGoogleDriveSignInForImport();
        } else {

            // On success the progress bar is hidden, then either a no-backups warning or a chooser
            // of the returned Drive files is shown.
            driveServiceHelper.queryFiles()
                    .addOnSuccessListener(files -> {
                        try {

                            ((SettingsActivity) getActivity()).hideProgressBar();

                            if (files == null || files.isEmpty()) {
                                ((SettingsActivity) getActivity()).showMessage(R.string.no_backups_found, AlertMessageStyle.WARN);
                            } else {

                                final List<DriveFileWrapper> driveFileWrappers = new ArrayList<>();

                                for (com.google.api.services.drive.model.File file : files) {
                                    driveFileWrappers.add(new DriveFileWrapper(file));
                                }

                                // Picking a row closes the chooser and imports that Drive file by
                                // id with the same helper; a missing file entry shows an error.
                                DriveServiceFileAdapter noteAdapter = new DriveServiceFileAdapter(driveFileWrappers, (driveFileWrapper, itemView, dialog) -> {

                                    dialog.dismiss();

                                    if (driveFileWrapper != null && driveFileWrapper.getDriveFile() != null) {

                                        BackupHelper.readAndImportDriveFile(driveFileWrapper.getDriveFile().getId(), getActivity(), driveServiceHelper);

                                    } else {
                                        Utilities.showMessage(ObsaVan.getCurrentActivityContext(getActivity()), R.string.error);
                                    }

                                });

                                // autoDismiss(false) keeps a row tap from closing the dialog
                                // before the adapter callback runs; Cancel closes it.
                                new MaterialDialog.Builder(getActivity())
                                        .title(R.string.select_backup_file)
                                        .autoDismiss(false)
                                        .adapter(noteAdapter, new LinearLayoutManager(getActivity()))
                                        .positiveText(R.string.cancel)
                                        .onPositive((dialog, which) -> {
                                            dialog.dismiss();
                                        })
                                        //don't automatically dismiss here
                                        .build()
                                        .show();

                            }

                        } catch (Exception ex) {
                            Utilities.showMessage(ObsaVan.getCurrentActivityContext(getActivity()), R.string.error);
                            Utilities.handleException(ex);
                        }

                    })
                    .addOnFailureListener(exception -> {
                        // Failure hides the progress bar and reports the error; the inner catch
                        // keeps a second failure from escaping the listener.
                        try {
                            if (getActivity() instanceof SettingsActivity) {
                                ((SettingsActivity) getActivity()).hideProgressBar();
                            }
                            Utilities.showMessage(ObsaVan.getCurrentActivityContext(getActivity()), R.string.error);
                            Utilities.handleException(exception);
                        } catch (Exception ex) {
                            Utilities.showMessage(ObsaVan.getCurrentActivityContext(getActivity()), R.string.error);
                            Utilities.handleException(ex);
                        }
                    });

        }

    }

    /**
     * Asks for confirmation, with the backup name on its own line, then deletes the document; any
     * exception is only logged.
     */
    private void deleteBackup(final String backup, final DocumentFile documentFile) {

        new MaterialDialog.Builder(getActivity())
                .title(R.string.confirm)
                .content(getResources().getString(R.string.confirm_delete_backup) + "\n" + backup)
                .positiveText(R.string.confirm)
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                })
                .onPositive((dialog, which) -> {
                    dialog.dismiss();

                    try {

                        documentFile.delete();

                    } catch (Exception ex) {
                        Utilities.handleException(ex);
                    }

                }).build().show();

    }

    /**
     * Shared storage-or-Drive layout: storage exports locally, Drive signs in first and then
     * exports with the Drive flag set.
     */
    private void exportOptions() {

        if (isAdded() && getActivity() != null) {

            final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.dialog_import_exort_options, true)
                    .autoDismiss(false)
                    .build();
            View v = dialog.getCustomView();
            ((TextView) v.findViewById(R.id.tv_title)).setText(R.string.export_data);
            ((RelativeLayout) v.findViewById(R.id.layout_storage)).setOnClickListener(view -> {
                dialog.dismiss();
                export(false);
            });
            ((RelativeLayout) v.findViewById(R.id.layout_drive)).setOnClickListener(view -> {
                dialog.dismiss();
                initGoogleDriveSignInForExport();
            });
            dialog.show();

        }

    }

    /**
     * Same layout for import: storage lists local backups, Drive goes through the gated sign-in.
     */
    private void importOptions() {

        if (isAdded() && getActivity() != null) {

            final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.dialog_import_exort_options, true)
                    .autoDismiss(false)
                    .build();
            View v = dialog.getCustomView();
            ((TextView) v.findViewById(R.id.tv_title)).setText(R.string.import_data);
            ((RelativeLayout) v.findViewById(R.id.layout_storage)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    importData();

                }


            });
            ((RelativeLayout) v.findViewById(R.id.layout_drive)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    initGoogleDriveSignInForImport();
                }
            });
            dialog.show();

        }

    }

    /**
     * Asks for a backup password, then starts the backup. The EXPORT_DATA_DRIVE feature check
     * applies to both local and Drive export because it does not look at googleDrive.
     */
    private void export(final boolean googleDrive) {

        if (isAdded() && getActivity() != null) {

            boolean canExport = true;

            //check here if the user can export data as per the plan
            if (!FeaturesHelper.isFeatureAvailable(FeaturesHelper.Features.EXPORT_DATA_DRIVE)) {
                FeaturesHelper.showFeatureNotAvailableDialog(getActivity());
                canExport = false;
            }

            if (canExport) {

                new MaterialDialog.Builder(getActivity())
                        .title(R.string.export_data)
                        .content(R.string.export_data_details)
                        .autoDismiss(false)
                        .input(getResources().getString(R.string.enter_new_password), "", false, (dialog, input) -> {

                            String password = input.toString().trim();

                            if (TextUtils.isEmpty(password)) {
                                Utilities.showMessage(ObsaVan.getCurrentActivityContext(getActivity()), R.string.enter_backup_password);
                            } else {
                                dialog.dismiss();

                                // After the storage permission is granted, a missing backup
                                // directory opens the tree picker, whose callback starts the
                                // backup; otherwise the backup starts at once in the stored
                                // directory.
                                PermissionsHelper.requestPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_external_storage, activity.findViewById(R.id.crouton_handle), () -> {
                                    if (StringUtils.isEmpty(Utilities.getBackupDirectory())) {
                                        launchBaseDirectoryPicker(password, googleDrive);
                                    } else {
                                        BackupHelper.startBackupService(password, googleDrive, Utilities.getBackupDirectory());
                                        Utilities.showMessage(ObsaVan.getCurrentActivityContext(getActivity()), R.string.working);
                                    }
                                });
                            }

                        })
                        .positiveText(R.string.confirm)
                        .negativeText(R.string.cancel)
                        .onNegative((dialog, which) -> {
                            dialog.dismiss();
                        })
                        .onPositive((dialog, which) -> {

                        })
                        .build()
                        .show();

            }

        }

    }

    /**
     * Rewires listeners on every resume so that changes made in other screens, such as a new
     * password or launch notebook, show up when the user comes back.
     */
    @Override
    public void onResume() {
        super.onResume();

        Preference syncNow = findPreference("settings_sync");

        if (syncNow != null) {

            syncNow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showSyncDialog();
                    return false;

                }

            });

        }

        // The auto location switch accepts every change without extra checks.
        final SwitchPreference prefProximityAuto = (SwitchPreference) findPreference("settings_auto_location");

        if (prefProximityAuto != null) {

            prefProximityAuto.setOnPreferenceChangeListener((preference, newValue) -> {

                return true;
            });

        }

        setLaunchNotebook();

        setupPasswordPreference();
        setupEnableFloatingPreference();

        setupLockedNotesContentPreference();

        // Setting an app password is offered only when no user is logged in.
        Preference setPassword = findPreference("settings_password");

        if (setPassword != null && ObsaVan.getInstance().getLoggedInUser() != null) {
            setPassword.setVisible(false);
        }

        if (setPassword != null) {

            setPassword.setOnPreferenceClickListener(preference -> {
                Intent passwordIntent = new Intent(getActivity(), PasswordActivity.class);
                // 33333 has no branch in onActivityResult; it reaches the final
                // setupPasswordPreference call, which refreshes the password switches.
                startActivityForResult(passwordIntent, 33333);
                return false;
            });

        }

        ListPreference lp = (ListPreference) findPreference("settings_language");

        if (lp != null) {

            // The summary is the current locale's display name with its first letter upper-cased
            // for that locale, for example "français (France)" becomes "Français (France)"; an
            // empty name throws and the summary is left as is.
            String val = getResources().getConfiguration().locale.getDisplayName();
            try {
                lp.setSummary((val.substring(0, 1).toUpperCase(getResources().getConfiguration().locale) + val.substring(1, val.length())));
            } catch (Exception ignored) {
            }

            lp.setOnPreferenceChangeListener((preference, newValue) -> {

                // The language is updated, then System.exit ends the process, so the return below
                // is never reached and the app has to start again.
                LanguageHelper.updateLanguage(getActivity(), newValue.toString(), true);

                System.exit(0);
                return false;
            });

        }

        ListPreference colorsPref = (ListPreference) findPreference("settings_colors_note");

        if (colorsPref != null) {

            // Same index-to-label pattern as text size, for note colours, with "strip" as the
            // default.
            int index = colorsPref.findIndexOfValue(prefs.getString("settings_colors_note", "strip"));
            colorsPref.setSummary(getResources().getStringArray(R.array.colors_options)[index]);
            colorsPref.setOnPreferenceChangeListener((preference, newValue) -> {

                int index1 = colorsPref.findIndexOfValue(newValue.toString());
                colorsPref.setSummary(getResources().getStringArray(R.array.colors_options)[index1]);
                prefs.edit().putString("settings_colors_note", newValue.toString()).apply();
                colorsPref.setValueIndex(index1);
                return false;

            });

        }

        EditTextPreference etPreference = (EditTextPreference) findPreference("settings_notification_snooze_delay");

        if (etPreference != null) {

            // An empty or missing snooze delay is shown and stored as "5"; clearing the field
            // saves "5".
            String delay = prefs.getString("settings_notification_snooze_delay", "5");

            etPreference.setSummary((TextUtils.isEmpty(delay) ? "5" : delay) + " " + getString(R.string.minutes));

            etPreference.setOnPreferenceChangeListener((preference, newValue) -> {

                String delay1 = (TextUtils.isEmpty(String.valueOf(newValue)) ? "5" : String.valueOf(newValue));
                etPreference.setSummary(delay1 + " " + getString(R.string.minutes));
                prefs.edit().putString("settings_notification_snooze_delay", delay1).apply();
                return false;

            });

        }

        EditTextPreference etPreferenceSound = (EditTextPreference) findPreference("settings_notification_sound_time");

        if (etPreferenceSound != null) {

            // The sound time accepts 1 to 60 seconds inclusive, default 35; 0 or 61 shows the
            // range message and keeps the old value.
            String delay = prefs.getString("settings_notification_sound_time", "35");

            etPreferenceSound.setSummary(delay + " " + getString(R.string.seconds));

            etPreferenceSound.setOnPreferenceChangeListener((preference, newValue) -> {

                try {

                    int s = Integer.parseInt(String.valueOf(newValue));

                    if (s >= 1 && s <= 60) {

                        etPreferenceSound.setSummary(s + " " + getString(R.string.seconds));
                        prefs.edit().putString("settings_notification_sound_time", String.valueOf(s)).apply();
                        return true;

                    } else {

                        Utilities.showMessage(ObsaVan.getCurrentActivityContext(getActivity()), R.string.settings_reminder_sound_time_range);
                        return false;

                    }

                } catch (Exception ex) {

                    // Text that is not a number only shows the range message; any other exception
                    // is also logged.
                    if (!(ex instanceof NumberFormatException)) {
                        Utilities.handleException(ex);
                    }

                    Utilities.showMessage(ObsaVan.getCurrentActivityContext(getActivity()), R.string.settings_reminder_sound_time_range);
                    return false;
                }

            });

        }

        // Runs again on every resume, so a permission granted on the system alarm screen hides the
        // row when the user returns.
        setAlarmPermissionVisibility();

    }

    /**
     * Turns off the vertical scrollbar of the preference list; a failure is only logged.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {

            final View lv = getListView();

            if (lv != null) {
                lv.setVerticalScrollBarEnabled(false);
            }

        } catch (Exception ex) {
            Utilities.handleException(ex);
        }

    }

    /**
     * Routes results by request code, then, as a separate step, passes sign-in results on, and
     * finally refreshes the password switches after any result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        if (requestCode == 1139 && resultData != null) {

            // Stores the picked sound uri; a null pick stores null, which removes the key, so the
            // next picker preselects the default sound.
            Uri uri = resultData.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            if (uri != null) {
                prefs.edit().putString("settings_notification_ringtone", uri.toString()).apply();
            } else {
                prefs.edit().putString("settings_notification_ringtone", null).apply();
            }

        } else if (requestCode == 2084) {
            // 2084 comes back from the overlay permission screen; only RESULT_OK saves the
            // floating recorder setting as on and ticks its switch.
            if (resultCode == Activity.RESULT_OK) {

                prefs.edit().putBoolean("settings_use_floating_view_to_record", true).apply();
                SwitchPreference prefNoteColoredBackground = (SwitchPreference) findPreference("settings_use_floating_view_to_record");

                if (prefNoteColoredBackground != null) {
                    prefNoteColoredBackground.setChecked(true);
                }

            }
        } else if (requestCode == 747 && resultCode == Activity.RESULT_OK) {

            // 747 carries the zip chosen in startFilesIntent.
            onActivityResultManageReceivedFiles(resultData);

        } else {
            super.onActivityResult(requestCode, resultCode, resultData);
        }

        // This check is outside the chain above, so sign-in codes 1 and 2 reach handleSignInResult
        // after also going through super.
        if ((requestCode == 2 || requestCode == 1) && resultCode == Activity.RESULT_OK && resultData != null) {

            handleSignInResult(resultData, requestCode);

        }

        // Runs after every result; for example, once PasswordActivity sets a password, the
        // locked-content switches become enabled.
        setupPasswordPreference();
    }

    /**
     * Without an app password the switch is unchecked, disabled and shows an explanation;
     * otherwise it shows the stored value. Turning it on without a password stores defaultValue
     * and opens PasswordActivity. Any other change first asks for the password and stores the new
     * value only if it is valid. Returning false means only that callback changes the switch.
     */
    private void setPasswordBasedPreference(SwitchPreference shownOnPassAccess, boolean defaultValue, final String keyPref) {

        if (shownOnPassAccess != null) {

            boolean shownOnPassAccessPref = prefs.getBoolean(keyPref, defaultValue);

            if (ObsaVan.getInstance().getUserPassword() == null) {
                shownOnPassAccess.setChecked(false);
                shownOnPassAccess.setEnabled(false);
                shownOnPassAccess.setSummary(R.string.settings_password_access_sumamry);
            } else {
                shownOnPassAccess.setChecked(shownOnPassAccessPref);
                shownOnPassAccess.setEnabled(true);
                shownOnPassAccess.setSummary("");
            }

            shownOnPassAccess.setOnPreferenceChangeListener((preference, newValue) -> {

                if (newValue != null && (boolean) newValue && ObsaVan.getInstance().getUserPassword() == null) {

                    prefs.edit().putBoolean(keyPref, defaultValue).apply();
                    shownOnPassAccess.setChecked(defaultValue);

                    Intent passwordIntent = new Intent(getActivity(), PasswordActivity.class);
                    passwordIntent.putExtra("ENABLE_PASSWORD_ACCESS", true);
                    startActivityForResult(passwordIntent, 33333);

                } else {

                    PasswordHelper.requestPassword(
                            (BaseActivity) getActivity(),
                            R.string.enter_password_unlock,
                            R.string.txt_blank,
                            new PasswordValidator() {
                                @Override
                                public void onPasswordValidated(boolean valid) {
                                    if (valid) {
                                        shownOnPassAccess.setChecked((boolean) newValue);
                                        prefs.edit().putBoolean(keyPref, (boolean) newValue).apply();
                                        try {
                                            // Widgets are refreshed so they pick up the changed
                                            // locked-content setting; a failure is only logged.
                                            BaseActivity.notifyAppWidgets(ObsaVan.getInstance());
                                        } catch (Exception ex) {
                                            Utilities.handleException(ex);
                                        }
                                    }
                                }
                            });

                }

                return false;

            });

        }

    }

    /**
     * Both locked-content switches share setPasswordBasedPreference, with true as their default.
     */
    private void setupLockedNotesContentPreference() {

        final SwitchPreference shownOnPassAccess = (SwitchPreference) findPreference("settings_hide_locked_notes_content");

        setPasswordBasedPreference(shownOnPassAccess, true, "settings_hide_locked_notes_content");

        final SwitchPreference shownOnPassAccessWidget = (SwitchPreference) findPreference("settings_hide_locked_notes_content_widget");

        setPasswordBasedPreference(shownOnPassAccessWidget, true, "settings_hide_locked_notes_content_widget");

    }

    /**
     * Sets up the password access and biometric switches from the current app password state; it
     * runs on resume and after every activity result.
     */
    private void setupPasswordPreference() {

        final SwitchPreference prefPasswordAccess = (SwitchPreference) findPreference("settings_password_access");

        if (prefPasswordAccess != null) {

            boolean prefPasswordAccessPref = prefs.getBoolean("settings_password_access", false);

            if (ObsaVan.getInstance().getUserPassword() == null) {
                prefPasswordAccess.setChecked(false);
                prefPasswordAccess.setEnabled(false);
                prefPasswordAccess.setSummary(R.string.settings_password_access_sumamry);
            } else {
                prefPasswordAccess.setChecked(prefPasswordAccessPref);
                prefPasswordAccess.setEnabled(true);
                prefPasswordAccess.setSummary("");
            }

            prefPasswordAccess.setOnPreferenceChangeListener((preference, newValue) -> {

                // Turning access on without a password stores false, unticks the switch and opens
                // PasswordActivity; otherwise the switch follows the new value and widgets are
                // notified.
                if (newValue != null && (boolean) newValue && ObsaVan.getInstance().getUserPassword() == null) {

                    prefs.edit().putBoolean("settings_password_access", false).apply();
                    prefPasswordAccess.setChecked(false);

                    Intent passwordIntent = new Intent(getActivity(), PasswordActivity.class);
                    passwordIntent.putExtra("ENABLE_PASSWORD_ACCESS", true);
                    startActivityForResult(passwordIntent, 33333);

                } else {

                    prefPasswordAccess.setChecked((boolean) newValue);

                    try {

                        BaseActivity.notifyAppWidgets(ObsaVan.getInstance());

                    } catch (Exception ex) {
                        Utilities.handleException(ex);
                    }

                }

                // Returning true lets the framework persist the new value for the non-password
                // branch.
                return true;

            });

        }

        try {

            // The biometric switch is hidden whenever canAuthenticate reports anything other than
            // BIOMETRIC_SUCCESS.
            boolean showsBiometricButton = BiometricManager.from(getActivity()).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;

            final SwitchPreference prefBioAuthentication = (SwitchPreference) findPreference("settings_use_biometric");

            if (prefBioAuthentication != null) {

                if (!showsBiometricButton) {
                    prefBioAuthentication.setVisible(false);
                } else {

                    boolean prefBioAuthenticationPref = prefs.getBoolean("settings_use_biometric", false);

                    if (ObsaVan.getInstance().getUserPassword() == null) {
                        prefBioAuthentication.setChecked(false);
                        prefBioAuthentication.setEnabled(false);
                        prefBioAuthentication.setSummary(R.string.settings_password_access_sumamry);
                    } else {
                        prefBioAuthentication.setChecked(prefBioAuthenticationPref);
                        prefBioAuthentication.setEnabled(true);
                        prefBioAuthentication.setSummary("");
                    }

                    prefBioAuthentication.setOnPreferenceChangeListener((preference, newValue) -> {

                        // Every change first stores false and unticks the switch; it becomes true
                        // only after a valid password check.
                        prefs.edit().putBoolean("settings_use_biometric", false).apply();
                        prefBioAuthentication.setChecked(false);

                        // Enabling without an app password opens PasswordActivity with the
                        // biometric extra; enabling with one stores the password check result;
                        // turning it off leaves the false already stored.
                        if (newValue != null && (boolean) newValue && ObsaVan.getInstance().getUserPassword() == null) {

                            Intent passwordIntent = new Intent(getActivity(), PasswordActivity.class);
                            passwordIntent.putExtra("settings_use_biometric", true);
                            startActivityForResult(passwordIntent, 33333);

                        } else if (newValue != null && (boolean) newValue) {

                            PasswordHelper.requestPassword((BaseActivity) getActivity(), R.string.enter_password_unlock, R.string.txt_blank,
                                    new PasswordValidator() {
                                        @Override
                                        public void onPasswordValidated(boolean valid) {
                                            prefs.edit().putBoolean("settings_use_biometric", valid).apply();
                                            prefBioAuthentication.setChecked(valid);
                                        }
                                    });

                        } else {
                            prefBioAuthentication.setChecked((boolean) newValue);
                        }

                        return false;

                    });

                }

            }

        } catch (Exception ex) {

            Utilities.handleException(ex);

        }

    }

    /**
     * Turning the floating recorder on requires the overlay permission; without it the system
     * permission screen opens and the switch stays off until result 2084 arrives.
     */
    private void setupEnableFloatingPreference() {

        final SwitchPreference prefNoteColoredBackground = (SwitchPreference) findPreference("settings_use_floating_view_to_record");

        if (prefNoteColoredBackground != null) {

            prefNoteColoredBackground.setOnPreferenceChangeListener((preference, newValue) -> {

                if (newValue != null && (boolean) newValue) {

                    if (!Settings.canDrawOverlays(getActivity())) {

                        // The "package:" uri opens the overlay setting for this app directly.
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName())),
                                2084);
                        return false;

                    } else {

                        // With permission already granted, the setting is stored and the switch
                        // ticked at once.
                        prefs.edit().putBoolean("settings_use_floating_view_to_record", true).apply();
                        prefNoteColoredBackground.setChecked(true);

                    }

                } else {
                    prefNoteColoredBackground.setChecked((boolean) newValue);
                }

                // Returning true lets the framework persist the value for the on-with-permission
                // and off paths.
                return true;

            });

        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
