/*
 * Runs the sign-up screen: it collects a name, country, email and password, checks them on submit,
 * and posts them as a form to the sign-up web endpoint through the shared Volley queue. On a
 * successful reply the returned user becomes the logged-in user. If the login-skipped preference
 * is set, local documents are first reassigned to that user; either way the main screen is opened
 * and this one closes. Picking a country, whether the device default at creation or a choice from
 * the picker dialog, sets selectedCountry, which validation and the request both read. It also
 * rewrites the dialling prefix in the contact field using countryTelephonicCode. The password
 * field's text watcher drives the strength bar.
 */
package com.obsavan.android;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.obsavan.android.helpers.LanguageHelper;
import com.obsavan.android.models.User;
import com.obsavan.android.utils.CountryCodes;
import com.obsavan.android.utils.Utilities;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.OnCountryPickerListener;
import com.ybs.passwordstrengthmeter.PasswordStrength;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TextWatcher only for the password field; of the three callbacks, only
 * afterTextChanged does any work.
 */
public class SignupActivity extends BaseActivity implements TextWatcher {
    private Button btn_signup;
    private CheckBox cb_terms;
    private TextView tv_terms_agree;
    private EditText et_email;
    private EditText et_password;
    private EditText et_cnfPassword;
    private EditText et_contactNo;
    private EditText et_name;

    /**
     * Null until a country is set; validation rejects null or fewer than two characters, and
     * getParams sends it as "country" when the request body is built.
     */
    private String selectedCountry;
    private EditText et_country;
    private HashMap<String,String> countryCodeMap = new HashMap<>();


    /**
     * Prefix last written into the contact field, such as "+33"; empty means none written yet,
     * which makes the next country change overwrite the whole contact text instead of swapping the
     * prefix.
     */
    private String countryTelephonicCode = "";
    private Button btn_reset;


    private ImageView iv_obsaVan;
    private TextInputLayout input_layout_name;
    private TextInputLayout input_layout_contact;
    private TextInputLayout input_layout_email;
    private TextInputLayout input_layout_password;
    private TextInputLayout input_layout_cnfpassword;

    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        gson = new Gson();
        btn_signup = findViewById(R.id.btn_submit);
        et_country = findViewById(R.id.et_country);
        et_email = findViewById(R.id.et_email);
        et_password = findViewById(R.id.et_password);
        cb_terms = findViewById(R.id.cb_terms);
        tv_terms_agree = findViewById(R.id.tv_terms_agree);
        et_password.addTextChangedListener(this);

        et_contactNo = findViewById(R.id.et_contactNo);
        et_cnfPassword = findViewById(R.id.et_confirmPassword);
        et_name = findViewById(R.id.et_name);


        btn_reset = findViewById(R.id.btn_reset);

        input_layout_name = findViewById(R.id.input_layout_name);
        // The country field opens the picker dialog on tap, so the value always comes from a
        // Country object.
        et_country.setOnClickListener(v -> setCountries());

        input_layout_contact = findViewById(R.id.input_layout_contact);
        input_layout_email = findViewById(R.id.input_layout_email);
        input_layout_password = findViewById(R.id.input_layout_password);
        input_layout_cnfpassword = findViewById(R.id.input_layout_cnfpassword);

        btn_signup.setOnClickListener(v -> validateSignup());
        // Clears the five text fields only; the selected country and the stored prefix keep their
        // values.
        btn_reset.setOnClickListener(v -> {
            et_contactNo.setText("");
            et_password.setText("");
            et_name.setText("");
            et_cnfPassword.setText("");
            et_email.setText("");
        });
        tv_terms_agree.setText(getTermsAgreeText());
        // Without LinkMovementMethod the links in the HTML span would show but would not react to
        // taps.
        tv_terms_agree.setMovementMethod(LinkMovementMethod.getInstance());
        iv_obsaVan = (ImageView) findViewById(R.id.iv_obsaVan);
        // Prefills from the device country; setCountry does nothing if that lookup returns null.
        setCountry(Utilities.getDeviceCountry());
    }

    /**
     * Swaps the dialling prefix on a country change. Example: stored prefix "+44", contact "+44
     * 7700" and a new code "33" give "+33 7700". String.replace changes every occurrence, not only
     * the leading one. On the first call the contact text is replaced by the bare prefix.
     */
    private void setCountry(Country country) {
        if(country !=null){
            selectedCountry = country.getName();
            et_country.setText(selectedCountry);
            // The country code is uppercased before the lookup, so CountryCodes is queried with
            // keys like "GB" whatever case the picker returns.
            String countryTelephonicCodeOfCountry = "+"+CountryCodes.getCode(country.getCode().toUpperCase());
            String contact = et_contactNo.getText().toString();
            String updatedContact;
            if(!countryTelephonicCode.isEmpty()){
                updatedContact = contact.replace(countryTelephonicCode, countryTelephonicCodeOfCountry);
            }else{
                updatedContact = countryTelephonicCodeOfCountry;
            }
            countryTelephonicCode = countryTelephonicCodeOfCountry;
            et_contactNo.setText(updatedContact);
        }
    }

    private Spanned getTermsAgreeText(){
        String htmlString="By Signing up you agree to our <a href=\"#\">Terms n Conditions</a> and <a href=\"#\">Privacy Policy</a>";
        // FROM_HTML_MODE_LEGACY turns both anchors into clickable URL spans whose target is "#".
        return Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * A new picker is built on every tap; its listener repeats the setCountry steps for the chosen
     * country.
     */
    private void setCountries(){

        countryCodeMap.clear();
        final CountryPicker picker = new CountryPicker.Builder().with(this)
                .listener(new OnCountryPickerListener() {
                    @Override public void onSelectCountry(Country country) {
                        selectedCountry = country.getName();
                        et_country.setText(selectedCountry);
                        String countryTelephonicCodeOfCountry = "+"+CountryCodes.getCode(country.getCode().toUpperCase());
                        String contact = et_contactNo.getText().toString();
                        String updatedContact;
                        if(!countryTelephonicCode.isEmpty()){
                            updatedContact = contact.replace(countryTelephonicCode, countryTelephonicCodeOfCountry);
                        }else{
                            updatedContact = countryTelephonicCodeOfCountry;
                        }
                        countryTelephonicCode = countryTelephonicCodeOfCountry;
                        et_contactNo.setText(updatedContact);
                    }
                })
                .build();
        picker.showDialog(this);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one error shows at a
     * time. Only the name error is cleared at the start; errors on the other fields stay visible
     * until every check passes.
     */
    private void validateSignup(){
        String email = et_email.getText().toString().trim();
        String password = et_password.getText().toString().trim();
        String cnfPassword = et_cnfPassword.getText().toString().trim();
        // The contact field is not validated; a fixed placeholder number is sent instead
        String contact = "+911111111111";
        String name =  et_name.getText().toString().trim();
        input_layout_name.setErrorEnabled(false);
        // The name is trimmed first, so "Al" passes and " A " fails.
        if(name.equals("") || name.length()<2){
            input_layout_name.setError(getResources().getString(R.string.err_name));
            et_name.requestFocus();
        }else if(selectedCountry==null || selectedCountry.equals("") || selectedCountry.length()<2){
            et_country.requestFocus();
            Utilities.showMessage(ObsaVan.getCurrentActivityContext(this),R.string.country_picker_header);
        }else if(email.equals("") || !Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            input_layout_email.setError(getResources().getString(R.string.err_useremail));
            et_email.requestFocus();
        }else if(password.equals("") || password.length()<6){
            input_layout_password.setError(getResources().getString(R.string.err_password));
            et_password.requestFocus();
        }else if(cnfPassword.equals("") || !password.equals(cnfPassword)){
            input_layout_cnfpassword.setError(getResources().getString(R.string.err_password));
            et_cnfPassword.requestFocus();
        }else {
            // Uppercases the first letter of each whitespace-separated word and leaves the rest
            // unchanged, so "jane doe" becomes "Jane Doe".
            name = WordUtils.capitalize(name);
            input_layout_cnfpassword.setErrorEnabled(false);
            input_layout_password.setErrorEnabled(false);
            input_layout_email.setErrorEnabled(false);
            input_layout_contact.setErrorEnabled(false);
            signup(name,contact,email,password);
        }
    }

    /**
     * Logs a sign_up event with LOGIN_SOURCE "account". CLEAR_TOP with NEW_TASK starts the main
     * screen fresh, and finish() keeps Back from returning to this form.
     */
    private void signupSuccess(){
        Bundle bundle = new Bundle();
        bundle.putString("LOGIN_SOURCE","account");
        logEvent("sign_up", bundle);
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Both listeners hide the progress bar first, and the progress bar is shown right after
     * queueing. The current language is sent as the lang query parameter.
     */
    private void signup(final String name, final String contactNumber, final String email, final String password){
        final StringRequest request = new StringRequest(Request.Method.POST, "https://www.signup-service.example/api/user/create/?lang="+ LanguageHelper.getCurrentLanguage(this), new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideProgressBar();
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    // optBoolean gives false when the key is missing or not a boolean, so such
                    // replies take the failure branch.
                    boolean success = jsonObject.optBoolean("success");

                    if(success){
                        // getJSONObject throws if "data" is absent; the catch below then shows the
                        // generic error toast.
                        JSONObject data = jsonObject.getJSONObject("data");
                        User user = gson.fromJson(data.toString(),User.class);
                        ObsaVan.getInstance().setLoggedInUser(user);
                        // When the user had skipped login, documents created locally are moved to
                        // the new account before navigating.
                        if(ObsaVan.getSharedPreferences().getBoolean("LOGIN_SKIPPED", false)){
                            updateNotesToLoggedInUser();
                        } else {
                            signupSuccess();
                        }
                    }else{

                        String message = jsonObject.optString("message", "Error Occured.");
                        Toast.makeText(SignupActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(SignupActivity.this, "Error Occured.", Toast.LENGTH_LONG).show();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressBar();
                int messageResource = R.string.error;
                // HTTP 409 is treated as an existing account and gets its own dialog, without
                // going through handleException.
                if(error.networkResponse != null && error.networkResponse.statusCode == 409){
                    showMessageDialog(R.string.error,R.string.account_already_exists);
                } else {
                    // Network-level failures get the offline message; every other error falls back
                    // to the generic error string.
                    if(error instanceof NetworkError || error instanceof NoConnectionError){
                        messageResource = R.string.device_offline;
                    }
                    Utilities.handleException(error);
                    Utilities.showMessage(SignupActivity.this,messageResource);
                }

            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it encodes the form body, so selectedCountry is read
                // then, not when signup() was called. Keys put here overwrite any with the same
                // name in the base map from Utilities.
                Map<String, String> params = Utilities.getRequestMap(getApplicationContext());
                params.put("name", name);
                params.put("country", selectedCountry);
                params.put("password", password);
                params.put("email", email);
                params.put("contactNumber", contactNumber);
                params.put("accountCreationSource","ACCOUNT");
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return super.parseNetworkResponse(response);
            }

        };
        // Passes a timeout argument of 0 together with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ObsaVan.getInstance().getRequestQueue().add(request);
        showProgressBar(R.string.please_wait, false);
    }

    /**
     * Runs the database update synchronously on the calling thread. Volley delivers responses on
     * the main thread, so the UI waits on it. On success or failure the user still ends up in
     * signupSuccess; a failure only adds a notice dialog first.
     */
    private void updateNotesToLoggedInUser() {
        showProgressBar(R.string.please_wait, false);
        try {
            DbHelper.getInstance().updateAllDocsOwnerToLoggedInUser();
            hideProgressBar();
            signupSuccess();
        } catch (Exception e) {
            hideProgressBar();
            Utilities.handleException(e);
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .iconRes(R.mipmap.ic_launcher)
                    .title(R.string.text_notice)
                    .content(R.string.notes_not_migrated)
                    .positiveText(R.string.ok)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            dialog.dismiss();
                            // Navigation continues after the user acknowledges that documents were
                            // not migrated.
                            signupSuccess();
                        }

                    })
                    .build();

            // Show Dialog
            dialog.show();
        }
    }

    /**
     * Required by TextWatcher; no work is needed before a change.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Required by TextWatcher; the strength update waits for afterTextChanged.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The whole current password text is passed on each edit, so the meter always reflects the
        // full value.
        updatePasswordStrengthView(editable.toString());
    }
    /**
     * Both views are looked up on every call. If the strength label is not visible, nothing is
     * changed, the bar included. Empty text clears the label and empties the bar.
     */
    private void updatePasswordStrengthView(String password) {
        ProgressBar strengthBar = findViewById(R.id.progressBar);
        TextView strengthView = findViewById(R.id.password_strength);
        if(strengthView.getVisibility() != View.VISIBLE)
            return;
        if (password.isEmpty()) {
            strengthView.setText("");
            strengthBar.setProgress(0);
            return;
        }
        PasswordStrength str = PasswordStrength.calculateStrength(password);
        strengthView.setText(str.getText(this));
        strengthView.setTextColor(str.getColor());

        // SRC_IN tints the bar's drawable with the strength colour while keeping its shape.
        strengthBar.getProgressDrawable().setColorFilter(str.getColor(), PorterDuff.Mode.SRC_IN);
        // The label text picks the fill: "Weak" gives 25, "Medium" 50, "Strong" 75, and any other
        // label 100.
        if (str.getText(this).equals("Weak")) {
            strengthBar.setProgress(25);
        } else if (str.getText(this).equals("Medium")) {
            strengthBar.setProgress(50);
        } else if (str.getText(this).equals("Strong")) {
            strengthBar.setProgress(75);
        } else {
            strengthBar.setProgress(100);
        }
    }
}
