/*
 * Drives the settings screen through export and import of a password-protected backup, then checks
 * the results on disk and in the database. The static helpers chain in a fixed order. export opens
 * the export chooser, picks local storage or Drive, types the password through type and answers
 * the folder picker if one was started; runService then finds the backup service's intent and runs
 * the service until it stops itself. importBackup and askedForPassword feed the password dialog,
 * and confirmRestore accepts the restore and runs the service again. DriveBackupTest reuses these
 * helpers, and the picked folder and its files both come from FolderProvider.
 */
package com.obsavan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obsavan.android.async.BackupWorker;
import com.obsavan.android.async.DataBackupIntentService;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.BackupConfig;
import com.obsavan.android.models.Note;
import com.obsavan.android.utils.EncryptionUtils;
import com.obsavan.android.utils.StorageHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Export and import of all data through a password-protected zip, from the settings. */
@RunWith(AndroidRunner.class)
public class BackupTest {

  /** Types into the input of the dialog that shows and confirms it. */
  static void type(String text) {
    // Takes whichever dialog was shown last, so the caller must have just opened the input dialog;
    // the cast throws if the newest dialog is not a MaterialDialog.
    MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
    dialog.getInputEditText().setText(text);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling lets the positive button's handler and anything it posts run before the caller looks
    // for the next dialog or started intent.
    SettingsTest.idle();
  }

  /** Runs the backup service the app started, to its end. */
  static void runService() throws InterruptedException {
    // Started services are consumed in order until the backup service's intent appears, so
    // services the app started on the way are skipped. If none matches, getNextStartedService
    // returns null and the loop ends with a NullPointerException, failing the test.
    Intent intent;
    do {
      intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    } while (!DataBackupIntentService.class.getName().equals(intent.getComponent().getClassName()));
    // create() then startCommand(0, 1) runs onCreate and onStartCommand with flags 0 and start id
    // 1, as for a first start.
    ServiceController<DataBackupIntentService> service =
        Robolectric.buildService(DataBackupIntentService.class, intent).create().startCommand(0, 1);
    // The service's work ends asynchronously, so the test polls until the service has called
    // stopSelf, which marks the end of the export or restore.
    SettingsTest.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
  }

  /** Exports from the settings to local storage with this password, picking the folder the first time. */
  static void export(SettingsActivity settings, String password) throws InterruptedException {
    // A null email selects the local storage branch of the three-argument export.
    export(settings, null, password);
  }

  /** The same to Drive when an email is given, signing in with it. */
  static void export(SettingsActivity settings, String email, String password) throws InterruptedException {
    // The preference key opens the chooser dialog, whose custom view holds one layout per
    // destination.
    SettingsTest.click(settings, "settings_export_data");
    ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView()
        .findViewById(email == null ? R.id.layout_storage : R.id.layout_drive).performClick();
    SettingsTest.idle();
    // For Drive the sign-in screen is started before the password dialog appears, so signing in
    // must come first.
    if (email != null) {
      DriveBackupTest.signIn(settings, email);
    }
    type(password);
    // Null means no folder picker was started, as when a folder is already chosen; otherwise it
    // must be the document-tree picker, and it gets FolderProvider's folder as its result.
    Intent picker = shadowOf(settings).getNextStartedActivity();
    if (picker != null) {
      assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
      shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(FolderProvider.pick()));
    }
    runService();
  }

  @Test
  public void exportWritesEverythingEncryptedIntoAZipInThePickedFolder() throws Exception {
    Note note = StatsTest.sampleData();
    SettingsActivity settings = SettingsTest.openSettings();
    export(settings, "secret1");

    // Exactly one file in the picked folder means the export wrote a single zip and nothing else.
    File[] backups = FolderProvider.files();
    assertEquals(1, backups.length);
    // zip4j opens the archive with the export password; isEncrypted reads the entry headers, and
    // extractAll below only succeeds if the password matches.
    ZipFile zip = new ZipFile(backups[0], "secret1".toCharArray());
    assertTrue(zip.isEncrypted());
    Set<String> names = zip.getFileHeaders().stream().map(FileHeader::getFileName).collect(Collectors.toSet());
    // Two notes, the notebook, the tag and the attachment, the password and user files, the image.
    assertEquals(5, names.stream().filter(name -> name.endsWith(".json")).count());
    // Attachments sit under a folder named after the app's attachment directory, each under the
    // last path segment of its attachment Uri.
    assertTrue(names.containsAll(Arrays.asList("obsavan.txt", "user.info", note.get_id() + ".json",
        StorageHelper.getAttachmentDir(settings).getName() + "/" + note.getAttachmentsList().get(0).getUri().getLastPathSegment())));
    File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out");
    zip.extractAll(out.getPath());
    // The note's JSON is read raw: its title must not appear in clear, which shows the content was
    // encrypted before it was zipped.
    String noteFile = new String(Files.readAllBytes(new File(out, note.get_id() + ".json").toPath()), StandardCharsets.UTF_8);
    assertFalse(noteFile.contains("Plan"));
    // Encrypted with ObsaVan.getKey(): the Android Keystore behind its EncryptedSharedPreferences is not in
    // Robolectric, so the app runs with the key it falls back to.
    assertEquals("Plan", new JSONObject(EncryptionUtils.decrypt(noteFile, ObsaVan.getInstance().getKey())).getString("title"));
  }

  /** Imports the newest backup of the picked folder from the settings, typing this password. */
  static void importBackup(SettingsActivity settings, String password) throws InterruptedException {
    // Same chooser as export but for import; after the storage choice, the positive button
    // confirms the file and the password dialog follows asynchronously.
    SettingsTest.click(settings, "settings_import_data");
    ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.layout_storage).performClick();
    SettingsTest.idle();
    ((MaterialDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    askedForPassword(password);
  }

  /** Waits for the backup password dialog and types the password into it. */
  static void askedForPassword(String password) throws InterruptedException {
    // The check needs an input field because other MaterialDialogs, such as the file choice, come
    // first and have none.
    SettingsTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
        && ((MaterialDialog) ShadowDialog.getLatestDialog()).getInputEditText() != null);
    type(password);
  }

  /** Confirms the restore the app asks about and runs it. */
  static void confirmRestore() throws InterruptedException {
    // The restore only runs after this confirmation, so its text must contain the confirm string
    // before the button is pressed.
    assertTrue(SettingsTest.dialogText().contains(RuntimeEnvironment.getApplication().getString(R.string.confirm_restore_backup)));
    ((MaterialDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    runService();
  }

  /**
   * Exact-title match, so a copy imported under the same title is counted too; the second import
   * relies on that.
   */
  static List<Note> notes(String title) {
    return DbHelper.getInstance().getAllNotes(false).stream()
        .filter(n -> n.getTitle().equals(title)).collect(Collectors.toList());
  }

  @Test
  public void importRestoresForTheSameUserAndCopiesForAnother() throws Exception {
    Note note = StatsTest.sampleData();
    SettingsActivity settings = SettingsTest.openSettings();
    export(settings, "secret1");
    // Deleting the note after the export makes the restore observable: the note must come back
    // with the same id.
    DbHelper.getInstance().deleteNote(note.get_id());

    // A wrong password first: the app shows an invalid-password message, and dismissing it brings
    // the password dialog back, which askedForPassword waits for.
    importBackup(settings, "wrong1");
    assertTrue(SettingsTest.dialogText().contains(settings.getString(R.string.invalid_backup_password)));
    ((MaterialDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    askedForPassword("secret1");
    confirmRestore();
    // Same user, so the note is restored in place with its own id and exactly once.
    assertEquals(note.get_id(), notes("Plan").get(0).get_id());
    assertEquals(1, notes("Plan").size());

    // Another user's backup is added as copies with new ids, in a copy of its notebook.
    ObsaVan.getSharedPreferences().edit().putString("NOT_LOGGEDIN_USER", "another-user").commit();
    importBackup(settings, "secret1");
    confirmRestore();
    List<Note> plans = notes("Plan");
    assertEquals(2, plans.size());
    // The copy is whichever of the two notes has an id other than the restored one.
    Note copy = plans.get(0).get_id().equals(note.get_id()) ? plans.get(1) : plans.get(0);
    assertEquals("Work", copy.getCategory().getName());
    assertFalse(copy.getCategory().getId().equals(note.getCategory().getId()));
    // Two attachments: the restored note's and the one that came with the copy.
    assertEquals(2, DbHelper.getInstance().getAllAttachments().size());
  }

  /** Opens the automatic backup screen from the settings. */
  static BackupConfigActivity openBackupConfig(SettingsActivity settings) {
    // The click only records the started intent, so the activity is built from it and idled here.
    SettingsTest.click(settings, "settings_automatic_backup");
    Intent intent = shadowOf(settings).getNextStartedActivity();
    BackupConfigActivity activity = Robolectric.buildActivity(BackupConfigActivity.class, intent).setup().get();
    SettingsTest.idle();
    return activity;
  }

  @Test
  public void automaticBackupIsScheduledWrittenByTheWorkerAndRestored() throws Exception {
    Note note = StatsTest.sampleData();
    SettingsActivity settings = SettingsTest.openSettings();
    BackupConfigActivity config = openBackupConfig(settings);
    // The password goes in first. Then child 1 of the interval dialog's list is chosen, which is
    // saved as "daily" as asserted below.
    config.findViewById(R.id.tv_backup_password).performClick();
    type("secret1");
    config.findViewById(R.id.tv_repeat_interval).performClick();
    SettingsTest.idle();
    EditorMoreTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class).getChildAt(1).performClick();
    config.findViewById(R.id.tv_save_path).performClick();
    Intent picker = shadowOf(config).getNextStartedActivity();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
    shadowOf(config).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(FolderProvider.pick()));
    config.findViewById(R.id.btn_save).performClick();
    // Saving finishes the activity; that is the sign the configuration was accepted.
    assertTrue(config.isFinishing());

    BackupConfig saved = ObsaVan.getInstance().getBackupConfig();
    assertEquals("daily", saved.getBackupRepeatInterval());
    assertEquals("secret1", saved.getBackupPassword());
    // The app enqueues under this unique work name; its first WorkInfo must be waiting to run.
    WorkManagerImpl workManager = WorkManagerImpl.getInstance(settings);
    WorkInfo work = workManager.getWorkInfosForUniqueWork("backupWork").get().get(0);
    assertEquals(WorkInfo.State.ENQUEUED, work.getState());
    // Room rejects database reads on the main thread by default, so the WorkSpec query runs on a
    // pool thread and get() waits for it.
    WorkSpec spec = CompletableFuture.supplyAsync(() ->
        workManager.getWorkDatabase().workSpecDao().getWorkSpec(work.getId().toString())).get();
    // One day is 86,400,000 ms, the period the daily choice must have scheduled.
    assertEquals(TimeUnit.DAYS.toMillis(1), spec.intervalDuration);

    // The worker's run, with what was scheduled.
    BackupWorker worker = new BackupWorker(settings, new WorkerParameters(work.getId(), spec.input, work.getTags(),
        new WorkerParameters.RuntimeExtras(), 0, 0, null, null, null, null, null));
    assertEquals(ListenableWorker.Result.success(), worker.doWork());
    assertEquals(1, FolderProvider.files().length);
    assertTrue(ObsaVan.getInstance().getBackupConfig().isLastBackupSuccess());

    // The scheduled backup must restore as the manual one does: the deleted note comes back from
    // the config screen's restore button with its id.
    DbHelper.getInstance().deleteNote(note.get_id());
    config = openBackupConfig(settings);
    config.findViewById(R.id.btn_restore).performClick();
    askedForPassword("secret1");
    confirmRestore();
    assertEquals(note.get_id(), notes("Plan").get(0).get_id());
  }
}
