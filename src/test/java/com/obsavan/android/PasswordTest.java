/*
 * Follows one password from start to end: it is set in the settings, guards two switches, blocks a
 * locked note, and is removed through the security question. The steps reuse SettingsTest's
 * helpers and MainScreenTest's screen start. Each PasswordActivity or dialog step is followed by
 * idling, so later checks see the stored preferences.
 */
package com.obsavan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Note;
import com.obsavan.android.utils.EncryptionUtils;
import com.obsavan.android.utils.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

/** The app password: set in the settings, asked by locked notes, removed through the security question. */
@RunWith(AndroidRunner.class)
public class PasswordTest {

  /** Types into the field of the dialog that shows and presses its button. */
  static void answer(int field, String text, int button) {
    // Works on the latest AlertDialog, so the prompt being answered must be the last dialog shown.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(field)).setText(text);
    dialog.getButton(button).performClick();
    SettingsTest.idle();
  }

  static void fill(Activity activity, int field, String text) {
    ((EditText) activity.findViewById(field)).setText(text);
  }

  @Test
  public void passwordLocksNotesUntilTheSecurityAnswerRemovesIt() throws Exception {
    Note secret = new Note();
    secret.setTitle("Secret");
    secret.setContent("the safe code");
    secret.setLocked(true);
    DbHelper.getInstance().createNote(secret, false, false);
    ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class)))
        .setCanAuthenticate(true);
    SettingsActivity settings = SettingsTest.openSettings();
    // The option to hide locked content stays disabled until a password exists.
    assertFalse(SettingsTest.pref(settings, "settings_hide_locked_notes_content").isEnabled());

    SettingsTest.click(settings, "settings_password");
    Intent intent = shadowOf(settings).getNextStartedActivity();
    // The settings screen is paused while PasswordActivity runs and resumed after its result, as
    // when one screen covers another.
    SettingsTest.controller.pause();
    PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
    fill(password, R.id.password, "pw1234");
    fill(password, R.id.password_check, "pw1234");
    fill(password, R.id.question, "First pet?");
    fill(password, R.id.answer, "Rex");
    password.findViewById(R.id.password_confirm).performClick();
    assertTrue(password.isFinishing());
    // The stored password is the md5 of the typed text.
    assertEquals(EncryptionUtils.md5("pw1234"), ObsaVan.getInstance().getUserPassword());
    shadowOf(settings).receiveResult(intent, Activity.RESULT_OK, null);
    SettingsTest.controller.resume();

    // Settings opened before the password left the locked content hidden, as by default.
    String row = MainScreenTest.rows(MainScreenTest.start()).get(0);
    assertFalse(row, row.contains("Secret") || row.contains("the safe code"));
    // Both switches ask for the password before they change.
    SettingsTest.click(settings, "settings_hide_locked_notes_content");
    // Turning the switch asks for the password first, and the right password lets it change.
    answer(R.id.password_request, "pw1234", DialogInterface.BUTTON_POSITIVE);
    assertTrue(Utilities.isShowLockedNotesContent());
    SettingsTest.click(settings, "settings_use_biometric");
    answer(R.id.password_request, "pw1234", DialogInterface.BUTTON_POSITIVE);
    assertTrue(Utilities.isBiometricAuthenticationEnabled());
    // Turning biometrics off again needs no password.
    SettingsTest.click(settings, "settings_use_biometric");
    assertFalse(Utilities.isBiometricAuthenticationEnabled());

    MainActivity main = MainScreenTest.start();
    RecyclerView list = main.findViewById(R.id.list);
    MainScreenTest.rows(main);
    // Clicking the locked note's card asks for the password, and a wrong password leaves an error
    // on the field.
    list.getChildAt(0).findViewById(R.id.card_layout).performClick();
    SettingsTest.idle();
    answer(R.id.password_request, "wrong", DialogInterface.BUTTON_POSITIVE);
    assertNotNull(((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.password_request)).getError());
    // android.R.id.button3 is the neutral button, which opens the security question here; the
    // right answer removes the password.
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button3).performClick();
    SettingsTest.idle();
    answer(R.id.reset_password_answer, "Rex", DialogInterface.BUTTON_POSITIVE);
    // The password is removed after the dialog closes, so the test waits. The question is cleared
    // as well, and the note is no longer locked.
    SettingsTest.waitFor(() -> ObsaVan.getInstance().getUserPassword() == null);
    assertNull(ObsaVan.getSharedPreferences().getString("password_question", null));
    assertFalse(DbHelper.getInstance().getAllNotes(false).get(0).isLocked());
  }
}
