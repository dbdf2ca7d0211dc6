/*
 * Exercises Drive as a backup destination against a local backend server, started before each test
 * from target/backend and stopped after the class. Export goes through BackupTest.export with an
 * email, and import goes through the settings' Drive choice. The automatic backup goes through
 * BackupConfigActivity and a BackupWorker run directly. signIn completes each sign-in by building
 * the sign-in activity from the started intent, filling in the email and passing its result back
 * to the caller. Each test deletes the sample note after the backup and checks that the restore
 * brings it back with its own id.
 */
package com.obsavan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import backend.BackendServer;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.obsavan.android.async.BackupWorker;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Note;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Backups on Google Drive (stubs/backend's Drive), signed in through the Google sign-in stand-in's screen. */
@RunWith(AndroidRunner.class)
public class DriveBackupTest {

  @Before
  public void startBackend() throws Exception {
    // Started before every test rather than once, so each test has a running server; stop runs
    // only after the last one.
    BackendServer.start(new File("target/backend"));
  }

  @AfterClass
  public static void stopBackend() {
    BackendServer.stop();
  }

  /** Types the email into the sign-in screen the activity started and hands its result back. */
  static void signIn(Activity activity, String email) {
    // The sign-in intent must be the next started activity; the screen is built from it because
    // started activities are only recorded, not launched.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
    // The email goes into the screen's text field, and its button submits it.
    EditorMoreTest.find(screen.getWindow().getDecorView(), EditText.class).setText(email);
    EditorMoreTest.find(screen.getWindow().getDecorView(), Button.class).performClick();
    // The screen's result code and data are delivered to the caller under the original request, as
    // onActivityResult would receive them.
    shadowOf(activity).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    SettingsTest.idle();
  }

  @Test
  public void exportToDriveThenImportListsItAndRestoresItWithItsPassword() throws Exception {
    Note note = StatsTest.sampleData();
    SettingsActivity settings = SettingsTest.openSettings();
    BackupTest.export(settings, "ann@mail.example", "secret1");
    DbHelper.getInstance().deleteNote(note.get_id());

    SettingsTest.click(settings, "settings_import_data");
    ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.layout_drive).performClick();
    signIn(settings, "ann@mail.example");
    // The file list comes back from the server asynchronously, so the test waits for the
    // select-file dialog's text.
    SettingsTest.waitFor(() -> SettingsTest.dialogText().contains(settings.getString(R.string.select_backup_file)));
    RecyclerView list = EditorMoreTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
    // The RecyclerView has no child views until it is measured and laid out; 480 by 800 gives room
    // for its item.
    list.measure(0, 0);
    list.layout(0, 0, 480, 800);
    // A single zip on Drive: the one just exported.
    assertEquals(1, list.getAdapter().getItemCount());
    assertTrue(MainScreenTest.texts(list.getChildAt(0)).trim().endsWith(".zip"));
    list.getChildAt(0).performClick();
    // As in the local import, a wrong password shows the invalid-password message, and dismissing
    // it asks again.
    BackupTest.askedForPassword("wrong1");
    assertTrue(SettingsTest.dialogText().contains(settings.getString(R.string.invalid_backup_password)));
    ((MaterialDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    BackupTest.askedForPassword("secret1");
    BackupTest.confirmRestore();
    // The note deleted after export is back with the same id.
    assertEquals(note.get_id(), BackupTest.notes("Plan").get(0).get_id());
  }

  @Test
  public void automaticBackupUploadsToDriveFromTheWorker() throws Exception {
    Note note = StatsTest.sampleData();
    SettingsActivity settings = SettingsTest.openSettings();
    BackupConfigActivity config = BackupTest.openBackupConfig(settings);
    config.findViewById(R.id.tv_backup_password).performClick();
    BackupTest.type("secret1");
    config.findViewById(R.id.tv_repeat_interval).performClick();
    SettingsTest.idle();
    // Child 1 of the interval list, as in BackupTest; child 1 of the location list below selects
    // Drive, which the upload assertions depend on.
    EditorMoreTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class).getChildAt(1).performClick();
    config.findViewById(R.id.tv_save_location).performClick();
    SettingsTest.idle();
    EditorMoreTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class).getChildAt(1).performClick();
    config.findViewById(R.id.tv_drive_account).performClick();
    // The account row starts its own sign-in, and the row then shows the signed-in email once the
    // result is handled.
    signIn(config, "bo@mail.example");
    assertEquals("bo@mail.example", ((TextView) config.findViewById(R.id.tv_drive_account)).getText().toString());
    config.findViewById(R.id.btn_save).performClick();
    assertTrue(config.isFinishing());

    // The work and its WorkSpec are read as in BackupTest, the spec query off the main thread.
    WorkManagerImpl workManager = WorkManagerImpl.getInstance(settings);
    WorkInfo work = workManager.getWorkInfosForUniqueWork("backupWork").get().get(0);
    WorkSpec spec = CompletableFuture.supplyAsync(() ->
        workManager.getWorkDatabase().workSpecDao().getWorkSpec(work.getId().toString())).get();
    // Running doWork directly uploads with the scheduled input; success must also record the
    // upload flag and the account's email in the backup config.
    BackupWorker worker = new BackupWorker(settings, new WorkerParameters(work.getId(), spec.input, work.getTags(),
        new WorkerParameters.RuntimeExtras(), 0, 0, null, null, null, null, null));
    assertEquals(ListenableWorker.Result.success(), worker.doWork());
    assertTrue(ObsaVan.getInstance().getBackupConfig().isLastBackupUploadedToDrive());
    assertEquals("bo@mail.example", ObsaVan.getInstance().getBackupConfig().getLastGoogleDriveEmail());

    // Restored from Drive by the file id the upload gave.
    DbHelper.getInstance().deleteNote(note.get_id());
    // No picker or file list is involved here: the config screen's restore goes straight to the
    // password dialog.
    BackupTest.openBackupConfig(settings).findViewById(R.id.btn_restore).performClick();
    BackupTest.askedForPassword("secret1");
    BackupTest.confirmRestore();
    assertEquals(note.get_id(), BackupTest.notes("Plan").get(0).get_id());
  }
}
