/*
 * Edits the automated backup settings held in a BackupConfig taken from the ObsaVan singleton,
 * shows how the last backup went, and offers a restore from it. Clicks open a picker, a password
 * dialog, a folder chooser or a Google sign-in; each writes into the same backupConfig and
 * refreshes its view. Nothing is stored until saveChanges checks the password, destination and
 * interval, asks for storage permission, then saves the config and schedules the backup work. A
 * restore reads from Google Drive when the last backup was uploaded there, and otherwise from the
 * recorded file path or document Uri.
 */
package com.obsavan.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.documentfile.provider.DocumentFile;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obsavan.android.drive.DriveServiceHelper;
import com.obsavan.android.extensions.callbacks.OperationCancelledCallback;
import com.obsavan.android.extensions.callbacks.OperationCompletedCallback;
import com.obsavan.android.helpers.BackupHelper;
import com.obsavan.android.helpers.PermissionsHelper;
import com.obsavan.android.helpers.date.DateHelper;
import com.obsavan.android.models.BackupConfig;
import com.obsavan.android.models.User;
import com.obsavan.android.utils.StorageHelper;
import com.obsavan.android.utils.Utilities;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * This activity is for the automated backup settings
 */
public class BackupConfigActivity extends BaseActivity {
    /**
     * All views below are bound by ButterKnife.bind in onCreate and cannot be used before that
     * call.
     */
    @BindView(R.id.tv_save_path)
    TextView tv_save_path;

    @BindView(R.id.tv_last_backup)
    TextView tv_last_backup;

    @BindView(R.id.tv_last_backup_email)
    TextView tv_last_backup_email;

    @BindView(R.id.tv_last_backup_success)
    TextView tv_last_backup_success;

    @BindView(R.id.tv_uploaded_to_drive)
    TextView tv_uploaded_to_drive;

    @BindView(R.id.tv_repeat_interval)
    TextView tv_repeat_interval;

    @BindView(R.id.tv_save_location)
    TextView tv_save_location;

    @BindView(R.id.tv_saved_on)
    TextView tv_saved_on;

    @BindView(R.id.tv_backup_password)
    TextView tv_backup_password;

    @BindView(R.id.tv_drive_account)
    TextView tv_drive_account;

    @BindView(R.id.btn_save)
    Button btn_save;

    @BindView(R.id.btn_restore)
    Button btn_restore;

    @BindView(R.id.upload_over_wifi)
    CheckBox upload_over_wifi;

    /**
     * Obtained once in onCreate; every listener edits this instance, and only saveChanges hands it
     * back to ObsaVan to be stored.
     */
    private BackupConfig backupConfig;
    /**
     * Rebuilt on each initGoogleDriveSignIn call.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Destination labels from resources; a label's position is the save-location code, and
     * saveChanges treats 0 as a device folder and 1 as Google Drive.
     */
    private String[] saveLocationsArr;
    /**
     * Folder chooser; it is registered in onCreate because registration has to happen before the
     * activity is started.
     */
    private ActivityResultLauncher<Uri> launcher;

    /**
     * Falls back to the "none" text when no account is signed in or the account has no email.
     */
    private void setGoogleSignInEmail() {
        GoogleSignInAccount gsa = GoogleSignIn.getLastSignedInAccount(this);

        if(gsa == null || gsa.getEmail() == null) {
            tv_drive_account.setText(R.string.none);
        }
        else {
            tv_drive_account.setText(gsa.getEmail());
        }
    }

    @Override
    public void onBackPressed () {
        // Returns RESULT_OK with no data whether or not anything was saved.
        setResult(Activity.RESULT_OK, null);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_config);
        setToolbar(true);
        ButterKnife.bind(this);

        backupConfig = ObsaVan.getInstance().getBackupConfig();

        launcher = registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(),
                uri -> {
                    // The Uri is null when the user leaves the chooser without picking a folder.
                    if(uri != null) {
                        // Persisting read and write grants keeps the picked folder usable after a
                        // restart, since only its Uri string is stored.
                        getContentResolver().takePersistableUriPermission(uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        String path = uri.toString();

                        if(TextUtils.isEmpty(path)) {
                            return;
                        }

                        backupConfig.setSaveLocationUri(path);
                        setSavePath();
                    }
                });

        setupValues();
    }

    /**
     * Runs once from onCreate: fills each view from backupConfig and the logged-in user, then
     * wires the click and check listeners.
     */
    private void setupValues() {
        long lastBackupAt = backupConfig.getLastBackupAt();

        // A timestamp of 0 or less means no backup has run yet.
        if(lastBackupAt > 0) {
            tv_last_backup.setText(DateHelper.getFormattedDate(lastBackupAt, false));
        }
        else {
            tv_last_backup.setText("-");
        }

        // A restore is offered only after a successful last backup.
        if(backupConfig.isLastBackupSuccess()) {
            tv_last_backup_success.setText(R.string.txt_yes);
            btn_restore.setVisibility(View.VISIBLE);
        }
        else {
            tv_last_backup_success.setText(R.string.txt_no);
            btn_restore.setVisibility(View.GONE);
        }

        btn_restore.setOnClickListener(v -> {
            restoreBackup();
        });

        if(backupConfig.isLastBackupUploadedToDrive()) {
            tv_uploaded_to_drive.setText(R.string.txt_yes);
        }
        else {
            tv_uploaded_to_drive.setText(R.string.txt_no);
        }

        saveLocationsArr = getResources().getStringArray(R.array.export_backup_options);

        setSaveLocation();

        setSavePath();

        getAndSetBackupRepeatIndex();

        int index = backupConfig.getLastBackupLocation();
        // The bounds check shows "-" for an unset or out-of-range location code instead of
        // throwing.
        if(saveLocationsArr.length > index && index > -1) {
            String location = saveLocationsArr[index];

            // When a last file path exists, its display name goes on a second line, as in
            // "label\nbackup.zip". The raw path string is used when no DocumentFile comes back or
            // parsing throws.
            if(StringUtils.isNotEmpty(backupConfig.getLastBackupFilePath())) {
                try {
                    Uri uri = Uri.parse(backupConfig.getLastBackupFilePath());

                    DocumentFile documentFile = DocumentFile.fromSingleUri(ObsaVan.getAppContext(), uri);

                    if(documentFile != null) {
                        location += "\n" + documentFile.getName();
                    }
                    else {
                        location += "\n" + backupConfig.getLastBackupFilePath();
                    }

                }
                catch (Exception ex) {
                    location += "\n" + backupConfig.getLastBackupFilePath();
                }
            }

            tv_saved_on.setText(location);
        }
        else {
            tv_saved_on.setText("-");
        }


        // The user's stored password wins. If the user has none but the config has one, the
        // config's value is copied to the user and marked updated. The user's value is then
        // written back into the config, so both agree whenever the user has one.
        String password = backupConfig.getBackupPassword();
        User user = ObsaVan.getInstance().getLoggedInUser();
        if(user != null) {
            if(user.getBackupPassword() == null && password != null) {
                user.setBackupPassword(password);
                user.setInfoUpdated(true);

                ObsaVan.getInstance().setLoggedInUser(user);
            }

            password = user.getBackupPassword();
        }

        if(password != null) {
            backupConfig.setBackupPassword(password);
            tv_backup_password.setText(password);
        }
        else {
            tv_backup_password.setText("-");
        }

        String lastBackupEmail = backupConfig.getLastGoogleDriveEmail();
        if(lastBackupEmail != null) {
            tv_last_backup_email.setText(lastBackupEmail);
        }
        else {
            tv_last_backup_email.setText("-");
        }

        String[] repeatIntervalCodes = getResources().getStringArray(R.array.backup_repeat_interval_codes);
        String[] repeatIntervalStr = getResources().getStringArray(R.array.backup_repeat_interval);

        tv_repeat_interval.setOnClickListener(v -> {
            // The picker returns a position in the label list and the code at that same position
            // is stored, so both arrays must have the same length and order.
            Utilities.showChoicePickDialog(BackupConfigActivity.this, new OperationCompletedCallback() {
                @Override
                public void operationCompleted(Object... objects) {
                    if(objects != null && objects.length > 0) {
                        Integer index = (Integer) objects[0];
                        backupConfig.setBackupRepeatInterval(repeatIntervalCodes[index]);
                        getAndSetBackupRepeatIndex();
                    }
                }
                @Override
                public void itemLongClicked(Object... objects) {

                }
            }, new OperationCancelledCallback() {
                @Override
                public void operationCancelled(Object... objects) {
                }
            }, repeatIntervalStr, getAndSetBackupRepeatIndex(), R.string.repeat_interval);
        });

        getAndSetBackupRepeatIndex();

        // 117: request code for choosing the Drive account
        tv_drive_account.setOnClickListener(v -> {
            initGoogleDriveSignIn(117);
        });

        tv_backup_password.setOnClickListener(v -> {
            askForPassword();
        });

        btn_save.setOnClickListener(v -> {
            saveChanges();
        });

        tv_save_location.setOnClickListener(v -> {
            askForSaveLocations();
        });

        tv_save_path.setOnClickListener(v -> {
            askForSavePath();
        });

        // The listener is set before the initial setChecked, so restoring the saved state passes
        // through it and writes the same value back.
        upload_over_wifi.setOnCheckedChangeListener((buttonView, isChecked) -> {
            backupConfig.setUploadOverWifiOnly(isChecked);
        });

        if(backupConfig.isUploadOverWifiOnly()) {
            upload_over_wifi.setChecked(true);
        }

        setGoogleSignInEmail();
    }

    /**
     * Checks run in order and stop at the first failure with an error dialog: a password of at
     * least 6 characters, a signed-in account for destination 1, a chosen folder for destination
     * 0, and an interval above zero.
     */
    private void saveChanges() {
        if(TextUtils.isEmpty(backupConfig.getBackupPassword()) ||
                backupConfig.getBackupPassword().length() < 6) {
            Utilities.showMessageDialog(this, R.string.error, R.string.err_password);
            return;
        }

        if(backupConfig.getSaveLocation() == 1) {
            GoogleSignInAccount gsa = GoogleSignIn.getLastSignedInAccount(this);
            if (gsa == null) {
                Utilities.showMessageDialog(this, R.string.error, R.string.please_select_google_account);
                return;
            }
        }
        else if(backupConfig.getSaveLocation() == 0) {
            if(StringUtils.isEmpty(backupConfig.getSaveLocationUri())) {
                Utilities.showMessageDialog(this, R.string.error, R.string.choose_directory);
                return;
            }
        }

        // The duration is derived from the stored interval code; zero or less means no valid
        // interval was chosen.
        long duration = Utilities.getRepeatInterval(backupConfig);
        if(duration <= 0) {
            Utilities.showMessageDialog(this, R.string.error, R.string.repeat_interval);
            return;
        }

        // Saving the config and scheduling the work happen only inside the callback passed to the
        // permission request.
        PermissionsHelper.requestPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                R.string.permission_external_storage,
                findViewById(R.id.crouton_handle),
                () -> {
                    ObsaVan.getInstance().saveBackupConfig(backupConfig);

                    BackupHelper.scheduleBackupWork(backupConfig);

                    Utilities.showMessage(this, R.string.success);
                    finish();
                }
        );
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home button behaves like Back and also returns RESULT_OK.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Wrong element choosen: ").append(item.getItemId());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void restoreBackup() {
        // The source follows where the last backup went: Drive if it was uploaded, the device
        // otherwise.
        if(backupConfig.isLastBackupUploadedToDrive()) {
            restoreFromDrive();
        }
        else {
            restoreFromDevice();
        }
    }

    /**
     * The stored path may be a plain file path or a content Uri string. An existing file is used
     * directly; otherwise the Uri is copied off the main thread into a private .zip file before
     * the password prompt.
     */
    private void restoreFromDevice() {
        if(StringUtils.isNotEmpty(backupConfig.getLastBackupFilePath())) {
            File file = new File(backupConfig.getLastBackupFilePath());
            if(file.exists()) {
                BackupHelper.askForPassword(file, this);
            }
            else {
                showProgressBar(R.string.please_wait);

                // Copy the document into a private file first; an empty result means it could not be read
                Maybe.fromCallable(() -> {
                    Uri uri = Uri.parse(backupConfig.getLastBackupFilePath());

                    return StorageHelper.createExternalStoragePrivateFile(
                            ObsaVan.getAppContext(),
                            uri,
                            ".zip"
                    );
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError(throwable -> {
                            // A Maybe ends in exactly one of error, success or empty completion,
                            // so all three handlers hide the progress bar. The error consumer in
                            // subscribe keeps an error from reaching the global handler after
                            // doOnError has run.
                            hideProgressBar();
                            Utilities.handleException(throwable);
                        })
                        .doOnSuccess(newFile -> {
                            hideProgressBar();

                            if(newFile != null && newFile.exists()) {
                                BackupHelper.askForPassword(newFile, this);
                            }
                            else {
                                Utilities.showMessageDialog(this, com.obsavan.android.R.string.error, R.string.file_not_found);
                            }
                        })
                        .doOnComplete(() -> {
                            hideProgressBar();
                            Utilities.showMessageDialog(this, com.obsavan.android.R.string.error, R.string.file_not_found);
                        })
                .subscribe(newFile -> { }, throwable -> { });
            }
        }
        else {
            Utilities.showMessageDialog(this, com.obsavan.android.R.string.error, R.string.file_not_found);
        }
    }

    private void restoreFromDrive() {
        // A restore needs the recorded Drive file id; without a signed-in account it starts
        // sign-in with request code 119 instead of importing.
        if(backupConfig.getGoogleDriveFileId() != null) {
            GoogleSignInAccount gsa = GoogleSignIn.getLastSignedInAccount(this);
            if (gsa == null) {
                // 119: request code for signing in before a restore
                initGoogleDriveSignIn(119);
            }
            else {
                // The Drive helper is built from the signed-in account and used for this one read
                // and import.
                DriveServiceHelper driveServiceHelper = BackupHelper.getDriveServiceHelper(gsa, this);

                BackupHelper.readAndImportDriveFile(backupConfig.getGoogleDriveFileId(), this, driveServiceHelper);
            }
        }
        else {
            Utilities.handleException(new Exception("Google drive file id null " + backupConfig.getLastGoogleDriveEmail()));
        }
    }

    /**
     * Shows the label for the stored destination code when the code fits within the label array.
     */
    private void setSaveLocation() {
        int index = backupConfig.getSaveLocation();
        if(saveLocationsArr.length > index) {
            String text = saveLocationsArr[index];
            tv_save_location.setText(text);
        }
    }

    /**
     * A folder Uri is shown by the folder's display name, and by the raw string when no
     * DocumentFile comes back or parsing throws. An empty stored path leaves the view unchanged.
     */
    private void setSavePath() {
        try {
            String backupPath = backupConfig.getSaveLocationUri();
            if(StringUtils.isNotEmpty(backupPath)) {
                Uri uri = Uri.parse(backupPath);

                DocumentFile documentFile = DocumentFile.fromTreeUri(ObsaVan.getAppContext(), uri);
                if(documentFile != null) {
                    tv_save_path.setText(documentFile.getName());
                }
                else {
                    tv_save_path.setText(backupPath);
                }
            }
        }
        catch (Exception ex) {
            if(backupConfig != null) {
                tv_save_path.setText(backupConfig.getSaveLocationUri());
            }
        }
    }

    /**
     * Finds the stored interval code in backup_repeat_interval_codes, shows the label at that
     * position and returns it. A null or unknown code falls back to 0: a code missing from the
     * array gives indexOf -1, which becomes the first label.
     */
    private int getAndSetBackupRepeatIndex() {
        int index = 0;

        String selectedValue = backupConfig.getBackupRepeatInterval();
        String[] repeatIntervalCodes = getResources().getStringArray(R.array.backup_repeat_interval_codes);
        String[] repeatIntervalStr = getResources().getStringArray(R.array.backup_repeat_interval);

        if(selectedValue != null) {
            index = Arrays.asList(repeatIntervalCodes).indexOf(selectedValue);
            if (index< 0) {
                index = 0;
            }
        }

        tv_repeat_interval.setText(repeatIntervalStr[index]);
        return index;
    }

    private void askForSaveLocations() {
        Utilities.showChoicePickDialog(this, new OperationCompletedCallback() {
            @Override
            public void operationCompleted(Object... objects) {
                if(objects != null && objects.length > 0) {
                    Integer index = (Integer) objects[0];
                    // The chosen position is stored directly as the save-location code.
                    backupConfig.setSaveLocation(index);

                    setSaveLocation();
                }
            }
            @Override
            public void itemLongClicked(Object... objects) {

            }
        }, new OperationCancelledCallback() {
            @Override
            public void operationCancelled(Object... objects) {
            }
        }, saveLocationsArr, backupConfig.getSaveLocation(), R.string.save_location);
    }

    private void askForSavePath() {
        // A null input opens the folder chooser with no preset starting folder.
        launcher.launch(null);
    }

    private void askForPassword() {
        // autoDismiss is off, so the dialog closes only through the dismiss call in the input
        // callback; the length rule is applied later, in saveChanges.
        new MaterialDialog.Builder(this)
            .iconRes(R.mipmap.ic_launcher)
            .title(R.string.automated_backup_password)
            .autoDismiss(false)
            .inputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
            .input(R.string.enter_new_password, R.string.txt_blank, false, (dialog, input) -> {
                String str = input.toString().trim();
                dialog.dismiss();
                setBackupPassword(str);
            })
            .show();
    }

    /**
     * Stores the password in the config, and on the logged-in user only when it differs from the
     * user's, marking the user as updated.
     */
    private void setBackupPassword(String str) {
        backupConfig.setBackupPassword(str);

        User user = ObsaVan.getInstance().getLoggedInUser();
        if(user != null && !StringUtils.equals(str, user.getBackupPassword())) {
            user.setInfoUpdated(true);
            user.setBackupPassword(str);
            ObsaVan.getInstance().setLoggedInUser(user);
        }

        tv_backup_password.setText(str);
    }

    /**
     * The result comes back in onActivityResult under the given request code.
     */
    private void initGoogleDriveSignIn(int requestCode) {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        // Signing out first clears the cached account, so the user can choose a different one.
        mGoogleSignInClient.signOut();

        startActivityForResult(mGoogleSignInClient.getSignInIntent(), requestCode);
    }

    /**
     * On success only the shown email changes, because GoogleSignIn keeps the account for later
     * getLastSignedInAccount calls. On failure a short error message is shown and the exception
     * reported.
     */
    private void handleSignInResult(Intent result, int requestCode) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("Signed in as ").append(googleAccount.getEmail());
                    tv_drive_account.setText(googleAccount.getEmail());
                })
                .addOnFailureListener(exception -> {
                    Utilities.showMessage(ObsaVan.getCurrentActivityContext(BackupConfigActivity.this),
                            com.obsavan.android.R.string.error);
                    Utilities.handleException(exception);
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The account-selection request (117) is handled only when it returns OK with data.
        if(requestCode == 117) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                handleSignInResult(data, requestCode);
            }
        }
    }

}
