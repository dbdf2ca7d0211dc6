package com.obsavan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import backend.BackendServer;

import com.google.android.material.textfield.TextInputLayout;
import com.obsavan.android.models.User;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The account screens as the program joins them: the drawer's login button, sign-up, login, profile, password
 * reset, plans and attachment sync, all against the server replacement in stubs/backend.
 */
@RunWith(AndroidRunner.class)
public class AccountTest {

  static final String EMAIL = "jane@mail.example";
  static final String PASSWORD = "Secret#2024";

  @Before
  public void startBackend() throws Exception {
    org.robolectric.shadows.ShadowLog.stream = System.out;
    BackendServer.start(new File("target/backend"));
    // A device has an id; Robolectric's settings have none.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
  }

  /** Idles the main looper until the condition holds, for up to 10 s. */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue("timed out", condition.getAsBoolean());
  }

  /** Starts the activity that the given one started last, as Android would. */
  static <T extends Activity> T next(Activity from, Class<T> type) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertNotNull("nothing started", intent);
    assertEquals(type.getName(), intent.getComponent().getClassName());
    T activity = Robolectric.buildActivity(type, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  static void type(Activity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  /** Opens the sign-up screen from the drawer's login button, through the login screen. */
  static SignupActivity openSignup() {
    MainActivity main = MainScreenTest.start();
    main.findViewById(R.id.btnLogin).performClick();
    LoginActivity login = next(main, LoginActivity.class);
    login.findViewById(R.id.btn_signup).performClick();
    return next(login, SignupActivity.class);
  }

  /** Fills the sign-up form, the country picked from the picker, and submits it. */
  static void signup(SignupActivity signup, String name, String email) {
    type(signup, R.id.et_name, name);
    signup.findViewById(R.id.et_country).performClick();
    android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    ListView countries = picker.getListView();
    int france = 0;
    while (!"France".equals(countries.getItemAtPosition(france))) {
      france++;
    }
    shadowOf(countries).performItemClick(france);
    type(signup, R.id.et_email, email);
    type(signup, R.id.et_password, PASSWORD);
    type(signup, R.id.et_confirmPassword, PASSWORD);
    signup.findViewById(R.id.btn_submit).performClick();
  }

  static User signedUp() throws Exception {
    SignupActivity signup = openSignup();
    signup(signup, "jane doe", EMAIL);
    waitFor(() -> ObsaVan.getInstance().getLoggedInUser() != null);
    return ObsaVan.getInstance().getLoggedInUser();
  }

  @Test
  public void signUpCreatesTheAccountAndLogsIn() throws Exception {
    SignupActivity signup = openSignup();
    type(signup, R.id.et_password, "abc");
    assertEquals("Weak", ((TextView) signup.findViewById(R.id.password_strength)).getText().toString());
    signup(signup, "jane doe", EMAIL);
    assertEquals("France", ((TextView) signup.findViewById(R.id.et_country)).getText().toString());
    assertEquals("Very Strong",
        ((TextView) signup.findViewById(R.id.password_strength)).getText().toString());
    waitFor(() -> ObsaVan.getInstance().getLoggedInUser() != null);
    User user = ObsaVan.getInstance().getLoggedInUser();
    assertEquals("Jane Doe", user.getName());
    assertEquals(EMAIL, user.getEmail());
    assertEquals("France", user.getCountry());
    waitFor(() -> signup.isFinishing());
    assertEquals(MainActivity.class.getName(),
        shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
  }
}
