/*
 * Drives the app's real activities under Robolectric against a local backend started by
 * BackendServer, using static helpers that either work the UI as a user would (typing, clicks,
 * dialog buttons, activity results) or call the backend's HTTP endpoints directly to set up
 * accounts and check outcomes. Activities are chained by taking the intent the previous one
 * started and building the next from it, and background work is awaited by idling the main looper
 * in a polling loop. The logged-in user, database and preferences live in the app singleton, so
 * setup calls such as account() or loggedIn() come before the screens are opened.
 */
package com.obsavan.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import backend.BackendServer;

import com.couchbase.lite.MutableArray;
import com.couchbase.lite.MutableDocument;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.melvora.presentation.cropper.CropImageActivity;
import com.obsavan.android.async.UploadAttachmentsWorker;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.helpers.FeaturesHelper;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.User;
import com.obsavan.android.utils.StorageHelper;
import com.obsavan.android.utils.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account screens as the program joins them: the drawer's login button, sign-up, login, profile, password
 * reset, plans and attachment sync, all against the server replacement in stubs/backend.
 */
@RunWith(AndroidRunner.class)
public class AccountTest {

  /**
   * Shared by the UI forms, account() and serverLogin(), which always logs in with this address.
   */
  static final String EMAIL = "jane@mail.example";
  /**
   * The sign-up test expects this password to be rated "Very Strong"; the password-change test
   * uses it as the old password.
   */
  static final String PASSWORD = "Secret#2024";

  /**
   * Started before each test and stopped only once, after the whole class.
   */
  @Before
  public void startBackend() throws Exception {
    BackendServer.start(new File("target/backend"));
  }

  @AfterClass
  public static void stopBackend() {
    BackendServer.stop();
  }

  /** Idles the main looper until the condition holds, for up to 10 s. */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // At most 500 rounds of a 20 ms sleep, about 10 s plus idle time; each round runs the tasks
    // queued on the main looper so results posted from background work get delivered.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    // One last idle gives a condition met during the final sleep its chance; otherwise the
    // assertion fails with "timed out".
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue("timed out", condition.getAsBoolean());
  }

  /** Starts the activity that the given one started last, as Android would. */
  static <T extends Activity> T next(Activity from, Class<T> type) {
    // Taking the intent removes it from the shadow's queue, so a later call sees the next one; it
    // fails when nothing was started or another class was.
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertNotNull("nothing started", intent);
    assertEquals(type.getName(), intent.getComponent().getClassName());
    // Built from the started intent so its extras reach the new activity; setup runs it through
    // create, start and resume.
    T activity = Robolectric.buildActivity(type, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /**
   * Sets the text directly, which fires the field's text watchers but sends no key events.
   */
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

  /** Picks the named country in the country picker the field opens. */
  static void pickCountry(Activity activity, int field, String name) {
    activity.findViewById(field).performClick();
    // The picker is a platform android.app.AlertDialog with a list, unlike the appcompat dialogs
    // used elsewhere.
    ListView countries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    int position = 0;
    // Scans rows until one equals the name, so the name must be in the list.
    while (!name.equals(countries.getItemAtPosition(position))) {
      position++;
    }
    // Runs the list's click listener as a tap would, which sets the field and closes the picker.
    shadowOf(countries).performItemClick(position);
  }

  /** A small PNG photo in the app's cache, as a picker gives one. */
  static Uri photo() throws Exception {
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
    // A 64 by 48 blue bitmap; PNG is lossless, so the quality of 100 has no effect.
    Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLUE);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return Uri.fromFile(file);
  }

  static byte[] get(String url) throws Exception {
    return new URL(url).openConnection().getInputStream().readAllBytes();
  }

  /** Fills the sign-up form, the country picked from the picker, and submits it. */
  static void signup(SignupActivity signup, String name, String email) {
    type(signup, R.id.et_name, name);
    pickCountry(signup, R.id.et_country, "France");
    type(signup, R.id.et_email, email);
    type(signup, R.id.et_password, PASSWORD);
    type(signup, R.id.et_confirmPassword, PASSWORD);
    signup.findViewById(R.id.btn_submit).performClick();
  }

  /** Makes an account on the server replacement, as the sign-up screen does, and returns its reply's user. */
  static User account(String name, String email) throws Exception {
    // The body is sent as form fields, with the same password and country the UI sign-up uses.
    HttpURLConnection connection = (HttpURLConnection)
        new URL("https://www.signup-service.example/api/user/create/?lang=en").openConnection();
    connection.setDoOutput(true);
    connection.getOutputStream().write(("name=" + name + "&email=" + email + "&password=" + PASSWORD
        + "&country=France").getBytes(StandardCharsets.UTF_8));
    String reply = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // Only the reply's "data" object is mapped to User, through Gson.
    return new Gson().fromJson(new JSONObject(reply).getJSONObject("data").toString(), User.class);
  }

  /** A logged-in user with an account on the server replacement. */
  static User loggedIn() throws Exception {
    User user = account("Jane Doe", EMAIL);
    // Sets the user on the app singleton directly, skipping the login screen.
    ObsaVan.getInstance().setLoggedInUser(user);
    return user;
  }

  /** The HTTP status of a login on the server replacement with that password. */
  static int serverLogin(String password) throws Exception {
    HttpURLConnection connection = (HttpURLConnection)
        new URL("https://www.signup-service.example/api/user/login/").openConnection();
    connection.setDoOutput(true);
    connection.getOutputStream().write(("email=" + EMAIL + "&password=" + password).getBytes(StandardCharsets.UTF_8));
    // Only the status is read: the tests expect 200 for a working password and 406 for a replaced
    // one.
    return connection.getResponseCode();
  }

  /** A note of the logged-in user with a new local attachment holding the given bytes. */
  static Note noteWithAttachment(byte[] bytes, long size) throws Exception {
    Note note = MainScreenTest.note("Trip", "photos", System.currentTimeMillis());
    // The same file name is used on each call, so a second call overwrites the first file.
    File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "scan.txt");
    Files.write(file.toPath(), bytes);
    Attachment attachment = StorageHelper.createAttachmentFromFile(RuntimeEnvironment.getApplication(), file,
        "text/plain");
    // The recorded size can differ from the real bytes, which lets the limit test claim
    // CMN_FREE_SIZE with three bytes.
    attachment.setSize(size);
    note.addAttachment(attachment);
    // Saved so the upload worker finds it among the local attachments.
    DbHelper.getInstance().updateNoteAttachments(note, true);
    return note;
  }

  /** Runs the upload worker as WorkManager does: made through its constructor, then started. */
  static ListenableWorker.Result upload() throws Exception {
    // Tagged uploadAttachmentsWorker, with empty input data and a fresh single-thread executor.
    WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
        Collections.singletonList("uploadAttachmentsWorker"), new WorkerParameters.RuntimeExtras(), 1, 0,
        Executors.newSingleThreadExecutor(), null, null, null, null);
    // startWork returns a future; get waits up to 20 s and throws if the work has not finished by
    // then.
    return new UploadAttachmentsWorker(RuntimeEnvironment.getApplication(), parameters).startWork()
        .get(20, TimeUnit.SECONDS);
  }

  /** The texts of the dialog shown last. */
  static String dialogTexts() {
    // Fails unless a dialog exists and is still showing, then collects all texts of its window.
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog != null && dialog.isShowing());
    return MainScreenTest.texts(dialog.getWindow().getDecorView());
  }

  /**
   * Depth-first in layout order, which the password-change test relies on: current, new, then
   * confirm.
   */
  static List<EditText> editTexts(View view, List<EditText> found) {
    if (view instanceof EditText) {
      found.add((EditText) view);
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        editTexts(((ViewGroup) view).getChildAt(i), found);
      }
    }
    return found;
  }

  /** The texts of a list's rows, laid out on a tall screen. */
  static List<String> rows(RecyclerView list) {
    // Measured exactly at 480 by 8000 px so the list lays out every row that fits that height as a
    // child, not only a phone screen's worth.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 8000);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      rows.add(MainScreenTest.texts(list.getChildAt(i)).trim());
    }
    return rows;
  }

  /** The shown settings screen's preference with that key. */
  static Preference preference(SettingsActivity settings, String key) {
    // The settings fragment sits in the settings_content container; preferences are looked up by
    // key.
    return ((SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_content))
        .findPreference(key);
  }

  @Test
  public void signUpCreatesTheAccountAndLogsIn() throws Exception {
    SignupActivity signup = openSignup();
    // Typing a short password alone already shows the "Weak" rating.
    type(signup, R.id.et_password, "abc");
    assertEquals("Weak", ((TextView) signup.findViewById(R.id.password_strength)).getText().toString());
    // Typed in lower case; the stored name is then expected as "Jane Doe".
    signup(signup, "jane doe", EMAIL);
    assertEquals("France", ((TextView) signup.findViewById(R.id.et_country)).getText().toString());
    assertEquals("Very Strong",
        ((TextView) signup.findViewById(R.id.password_strength)).getText().toString());
    // Sign-up completes in the background, so the test waits for the logged-in user to appear.
    waitFor(() -> ObsaVan.getInstance().getLoggedInUser() != null);
    User user = ObsaVan.getInstance().getLoggedInUser();
    assertEquals("Jane Doe", user.getName());
    assertEquals(EMAIL, user.getEmail());
    assertEquals("France", user.getCountry());
    waitFor(() -> signup.isFinishing());
    assertEquals(MainActivity.class.getName(),
        shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void signUpRefusesAnExistingEmailAndAnEmptyName() throws Exception {
    // The email is registered first so the later submit hits an existing account.
    account("Jane Doe", EMAIL);
    SignupActivity signup = openSignup();
    // An empty name stops the form with err_name on the name layout.
    signup(signup, "", EMAIL);
    assertEquals(signup.getString(R.string.err_name),
        ((TextInputLayout) signup.findViewById(R.id.input_layout_name)).getError().toString());
    signup(signup, "john", EMAIL);
    // The duplicate email is reported in an appcompat dialog; nobody is logged in and the screen
    // stays open.
    waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    assertTrue(dialogTexts().contains(signup.getString(R.string.account_already_exists)));
    assertNull(ObsaVan.getInstance().getLoggedInUser());
    assertFalse(signup.isFinishing());
  }

  @Test
  public void logInShowsTheUserInTheDrawerAndLogOutClearsTheData() throws Exception {
    account("Jane Doe", EMAIL);
    MainActivity main = MainScreenTest.start();
    main.findViewById(R.id.btnLogin).performClick();
    LoginActivity login = next(main, LoginActivity.class);
    type(login, R.id.et_email, EMAIL);
    type(login, R.id.et_password, "wrong-password");
    login.findViewById(R.id.btn_login).performClick();
    // A wrong password answers with the invalid_credentials toast while the login screen stays.
    waitFor(() -> ShadowToast.getLatestToast() != null);
    assertEquals(login.getString(R.string.invalid_credentials), ShadowToast.getTextOfLatestToast());
    type(login, R.id.et_password, PASSWORD);
    login.findViewById(R.id.btn_login).performClick();
    waitFor(() -> login.isFinishing());
    main = next(login, MainActivity.class);
    assertEquals("Jane Doe", ((TextView) main.findViewById(R.id.navdrawer_name)).getText().toString());
    assertEquals(EMAIL, ((TextView) main.findViewById(R.id.navdrawer_title)).getText().toString());
    // Once logged in, the drawer shows name and email and hides its login button.
    assertEquals(View.GONE, main.findViewById(R.id.btnLogin).getVisibility());

    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(EMAIL, preference(settings, "settings_email").getSummary().toString());
    preference(settings, "settings_signout").performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor(() -> settings.isFinishing());
    SplashActivity splash = next(settings, SplashActivity.class);
    assertNull(ObsaVan.getInstance().getLoggedInUser());
    // Sign-out clears both the singleton's user and the stored "user_object" preference, then the
    // splash leads to a main screen with the login button back.
    assertFalse(ObsaVan.getSharedPreferences().contains("user_object"));
    main = next(splash, MainActivity.class);
    assertEquals(View.VISIBLE, main.findViewById(R.id.btnLogin).getVisibility());
  }

  @Test
  public void logInKeepsTheGroupOfANoteTheUserAlreadyOwns() throws Exception {
    User user = account("Jane Doe", EMAIL);
    Note note = MainScreenTest.note("Team", "agenda", 1000L);
    // The note's document is edited to belong to the user and to carry a second, group channel
    // besides the user's own.
    MutableDocument document = ObsaVan.getInstance().getDatabase().getDocument(note.get_id()).toMutable();
    document.setString("owner", user.getId());
    document.setArray("channels", new MutableArray(List.of("channel:" + user.getId(), "channel:groupG1")));
    ObsaVan.getInstance().getDatabase().save(document);
    // Marks login as skipped earlier, so logging in now meets a note created before login.
    ObsaVan.getSharedPreferences().edit().putBoolean("LOGIN_SKIPPED", true).commit();
    MainActivity main = MainScreenTest.start();
    main.findViewById(R.id.btnLogin).performClick();
    LoginActivity login = next(main, LoginActivity.class);
    type(login, R.id.et_email, EMAIL);
    type(login, R.id.et_password, PASSWORD);
    login.findViewById(R.id.btn_login).performClick();
    waitFor(() -> login.isFinishing());
    // After login the channels must be unchanged, including their order.
    assertEquals(List.of("channel:" + user.getId(), "channel:groupG1"),
        ObsaVan.getInstance().getDatabase().getDocument(note.get_id()).getArray("channels").toList());
  }

  @Test
  public void editProfileSavesNameCountryAndCroppedPhotoAndShowsThemInTheDrawer() throws Exception {
    loggedIn();
    MainActivity main = MainScreenTest.start();
    main.findViewById(R.id.profile_image).performClick();
    ProfileActivity profile = next(main, ProfileActivity.class);
    type(profile, R.id.et_password, "New#Secret1");
    // A new password without its confirmation is refused with err_confirmpassword on the confirm
    // layout.
    profile.findViewById(R.id.btn_submit).performClick();
    assertEquals(profile.getString(R.string.err_confirmpassword),
        ((TextInputLayout) profile.findViewById(R.id.input_layout_cnfpassword)).getError().toString());
    // The password is cleared so the later submit saves only name, country and photo.
    type(profile, R.id.et_password, "");
    type(profile, R.id.et_Name, "Jane Marie");
    pickCountry(profile, R.id.et_country, "Germany");
    ImageView picture = profile.findViewById(R.id.iv_profilePic);
    Drawable placeholder = picture.getDrawable();
    // Robolectric lists every started activity among those started for a result: skip the earlier ones.
    while (shadowOf(profile).getNextStartedActivityForResult() != null) {
    }
    // Tapping the picture starts the image pick; its result carries the photo URI.
    picture.performClick();
    ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
    shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo()));
    // The pick result leads the screen to start the cropper for a result, awaited here.
    waitFor(() -> shadowOf(profile).peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
    CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
    // Menu item 1 of the cropper finishes it with its result, which is handed back to the profile
    // screen.
    shadowOf(cropper).clickMenuItem(1);
    shadowOf(profile).receiveResult(crop.intent, shadowOf(cropper).getResultCode(),
        shadowOf(cropper).getResultIntent());
    // A new drawable shows the cropped photo has been loaded.
    waitFor(() -> picture.getDrawable() != placeholder);
    profile.findViewById(R.id.btn_submit).performClick();
    waitFor(() -> ObsaVan.getInstance().getLoggedInUser().getProfilePic() != null);
    User user = ObsaVan.getInstance().getLoggedInUser();
    // The saved name is expected in upper case, and the photo id must fetch a non-empty body from
    // the backend.
    assertEquals("JANE MARIE", user.getName());
    assertEquals("Germany", user.getCountry());
    assertTrue(get("https://www.app.example/api/get/attachment?id=" + user.getProfilePic()).length > 0);
    main = MainScreenTest.start();
    assertEquals("JANE MARIE", ((TextView) main.findViewById(R.id.navdrawer_name)).getText().toString());
  }

  @Test
  public void forgotPasswordResetsItWithTheRequestedCode() throws Exception {
    account("Jane Doe", EMAIL);
    MainActivity main = MainScreenTest.start();
    main.findViewById(R.id.btnLogin).performClick();
    LoginActivity login = next(main, LoginActivity.class);
    login.findViewById(R.id.btn_forgot_password).performClick();
    PasswordResetActivity reset = next(login, PasswordResetActivity.class);
    type(reset, R.id.et_email, EMAIL);
    reset.findViewById(R.id.btn_reset_password).performClick();
    // Sending the email reveals the code and new-password fields.
    waitFor(() -> reset.findViewById(R.id.layout_changePassword).getVisibility() == View.VISIBLE);
    type(reset, R.id.et_otp, "wrong");
    type(reset, R.id.et_newPassword, "New#Secret1");
    type(reset, R.id.et_confirmNewPassword, "New#Secret1");
    // Wait for the dialog that the tap opens, after any shown before.
    Dialog earlier = ShadowDialog.getLatestDialog();
    reset.findViewById(R.id.btn_reset_password).performClick();
    waitFor(() -> ShadowDialog.getLatestDialog() != earlier);
    // A wrong code gives a dialog whose text starts with "ERROR", and the screen stays.
    assertTrue(dialogTexts(), dialogTexts().startsWith("ERROR"));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertFalse(reset.isFinishing());
    // The valid code is fetched from the backend's test endpoint for this username.
    type(reset, R.id.et_otp, new String(get("https://www.sample-app.example/test/resetkey?username=" + EMAIL),
        StandardCharsets.UTF_8));
    reset.findViewById(R.id.btn_reset_password).performClick();
    // The "ERROR" dialog was closed by its positive button, so a showing dialog is the new one.
    waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
    assertTrue(dialogTexts(), dialogTexts().startsWith("SUCCESS"));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(reset.isFinishing());
    // The new password must now log in on the server.
    assertEquals(200, serverLogin("New#Secret1"));
  }

  @Test
  public void changePasswordFromSettings() throws Exception {
    loggedIn();
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    preference(settings, "settings_changepassword").performClick();
    android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    List<EditText> fields = editTexts(dialog.getWindow().getDecorView(), new ArrayList<>());
    (fields.get(0)).setText(PASSWORD);
    (fields.get(1)).setText("New#Secret1");
    (fields.get(2)).setText("New#Secret1");
    // Fields are filled as current, new and confirm, then the dialog is confirmed.
    dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
    assertTrue(dialogTexts(), dialogTexts().startsWith("SUCCESS"));
    assertEquals(200, serverLogin("New#Secret1"));
    // After the change only the new password works; the old one is refused with 406.
    assertEquals(406, serverLogin(PASSWORD));
  }

  @Test
  public void plansShowTheirFeaturesAndBuyingAnswersUnpaid() throws Exception {
    loggedIn();
    MainActivity main = MainScreenTest.start();
    TextView upgrade = main.findViewById(R.id.tv_pro);
    assertEquals(main.getString(R.string.upgrade), upgrade.getText().toString());
    upgrade.performClick();
    SubscriptionPlansActivity plans = next(main, SubscriptionPlansActivity.class);
    // Billing can't connect here: the screen says so; back closes the notice and leaves the plans.
    Dialog unavailable = ShadowDialog.getLatestDialog();
    // Billing cannot connect in the test, so the screen first shows an error notice, whose texts
    // collapse to "Error Error OK".
    assertEquals("Error Error OK", MainScreenTest.texts(unavailable.getWindow().getDecorView()).trim()
        .replaceAll("\\s+", " "));
    unavailable.cancel();
    ViewPager pager = plans.findViewById(R.id.container);
    List<String> free = rows(pager.getChildAt(0).findViewById(R.id.features_view));
    // The first page's feature rows must include these two texts.
    assertTrue(free.toString(), free.contains("Monthly uploads 100MB") && free.contains("Groups"));
    // Idling after the page change lets the pager create the third page before its button is read.
    pager.setCurrentItem(2);
    shadowOf(Looper.getMainLooper()).idle();
    Button select = pager.getChildAt(2).findViewById(R.id.btn_select);
    assertEquals(plans.getString(R.string.plus), select.getText().toString());
    select.performClick();
    Dialog plan = ShadowDialog.getLatestDialog();
    ((RadioButton) plan.findViewById(R.id.radio_monthly)).setChecked(true);
    plan.findViewById(R.id.tv_next).performClick();
    waitFor(() -> ShadowDialog.getLatestDialog() != plan);
    // The purchase fails with an error dialog; the level stays cmn_free, nothing is recorded as
    // bought, and a new main screen still offers the upgrade.
    assertTrue(dialogTexts(), dialogTexts().contains(plans.getString(R.string.error)));
    assertEquals("cmn_free", FeaturesHelper.getUsersSubscriptionLevel().getSku());
    assertNull(ObsaVan.getInstance().getPurchasedSku());
    assertEquals(main.getString(R.string.upgrade),
        ((TextView) MainScreenTest.start().findViewById(R.id.tv_pro)).getText().toString());
  }

  @Test
  public void attachmentsUploadToTheServerAndDownloadBack() throws Exception {
    loggedIn();
    byte[] bytes = "receipt 42".getBytes(StandardCharsets.UTF_8);
    Note note = noteWithAttachment(bytes, bytes.length);
    assertEquals(ListenableWorker.Result.success(), upload());
    // A successful upload leaves no local attachments and marks the note's attachment as synced.
    assertTrue(DbHelper.getInstance().getLocalAttachments().isEmpty());
    Attachment synced = DbHelper.getInstance().getNote(note.get_id()).getAttachmentsList().get(0);
    assertTrue(synced.isSynced());
    // The attachment URL returns exactly the uploaded bytes.
    assertArrayEquals(bytes, get(Utilities.getAttachmentURL(synced)));

    // Deleting the local copy and clearing caches makes the next read of the note fetch the file
    // again.
    new File(Uri.parse(synced.getUriPath()).getPath()).delete();
    DbHelper.clearCaches();
    File downloaded = new File(DbHelper.getInstance().getNote(note.get_id()).getAttachmentsList().get(0).getUri()
        .getPath());
    // The file is filled by a background download, so the test waits until it reaches the original
    // length.
    waitFor(() -> downloaded.length() == bytes.length);
    assertArrayEquals(bytes, Files.readAllBytes(downloaded.toPath()));
  }

  @Test
  public void attachmentsOverTheMonthlyLimitStayLocal() throws Exception {
    loggedIn();
    // Only three bytes, but the recorded size equals the free plan's monthly limit.
    noteWithAttachment("big".getBytes(StandardCharsets.UTF_8), FeaturesHelper.CMN_FREE_SIZE);
    assertEquals(ListenableWorker.Result.success(), upload());
    // The worker still reports success while the attachment stays local.
    assertEquals(1, DbHelper.getInstance().getLocalAttachments().size());
  }
}
