/*
 * Lets the logged-in user edit name, country, contact number, password and profile photo. onCreate
 * wires the views and listeners, then fills the form from the stored user. Tapping the photo opens
 * a picker. The chosen image is copied to a private file, cropped, then compressed and previewed,
 * and its path is left in imageUrl. The submit button validates the fields and hands imageUrl,
 * selectedCountry and the entered values to UpdateProfileTask, while the password field drives a
 * strength label and bar.
 */
package com.obsavan.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ImageViewCompat;

import com.bumptech.glide.request.RequestOptions;
import com.obsavan.android.async.UpdateProfileTask;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.User;
import com.obsavan.android.utils.CountryCodes;
import com.obsavan.android.utils.StorageHelper;
import com.obsavan.android.utils.Utilities;
import com.obsavan.glidelib.GlideApp;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputLayout;
import com.melvora.common.utils.CropUtils;
import com.melvora.data.media.MiMedia;
import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.ybs.passwordstrengthmeter.PasswordStrength;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class ProfileActivity extends BaseActivity implements TextWatcher {
    /**
     * Registered in onCreate before the activity starts, as the Activity Result API requires;
     * chooseImage launches it.
     */
    ActivityResultLauncher<PickVisualMediaRequest> launcher;
    private EditText et_email, et_name, et_country, et_password, et_cnfPassword, et_contactNo;
    private TextInputLayout input_layout_name, input_layout_contact, input_layout_email, input_layout_country,
            input_layout_password, input_layout_cnfpassword;
    /**
     * Set by the country dialog or from the stored user; null blocks submission in updateProfile,
     * otherwise it is sent as the country.
     */
    private String selectedCountry = null;
    private ShapeableImageView iv_profilePic;
    private Button btn_update;
    private ViewGroup croutonViewContainer, layout_form;
    private ProgressBar progressBar;
    /**
     * Kept across recreation under "picker_path" by onSaveInstanceState and read back in onCreate.
     */
    private String outputPath;
    private TextView strengthView;

    private final HashMap<String,String> countryCodeMap = new HashMap<>();
    /**
     * Dialing prefix last written into the contact field, as "+" plus the CountryCodes value;
     * empty until a country is picked in this session.
     */
    private String countryTelephonicCode = "";


    /**
     * Local file path of the last compressed image; stays null when no new photo is chosen and is
     * passed as-is to UpdateProfileTask.
     */
    private String imageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the saved picker path before the layout is built, so it survives rotation or
        // process recreation.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("picker_path")) {
                outputPath = savedInstanceState.getString("picker_path");
            }
        }
        setContentView(R.layout.activity_profile);
        // A null uri means the picker was dismissed without a choice, so nothing happens.
        launcher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            if (uri != null) {
                // Specific media item was selected
                onActivityResultManageReceivedFiles(uri);
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        et_country = findViewById(R.id.et_country);
        et_email = findViewById(R.id.et_email);
        croutonViewContainer = findViewById(R.id.crouton_handle);
        iv_profilePic = findViewById(R.id.iv_profilePic);
        et_password = findViewById(R.id.et_password);
        et_contactNo = findViewById(R.id.et_contactNo);
        et_cnfPassword = findViewById(R.id.et_confirmPassword);
        et_name = findViewById(R.id.et_Name);
        layout_form = findViewById(R.id.layout_form);
        iv_profilePic = findViewById(R.id.iv_profilePic);
        iv_profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseImage();
            }
        });
        input_layout_name = findViewById(R.id.input_layout_name);
        input_layout_contact = findViewById(R.id.input_layout_contact);
        input_layout_email = findViewById(R.id.input_layout_email);
        input_layout_password = findViewById(R.id.input_layout_password);
        input_layout_cnfpassword = findViewById(R.id.input_layout_cnfpassword);
        input_layout_country = findViewById(R.id.input_layout_country);
        progressBar = findViewById(R.id.progressBar);
        strengthView = findViewById(R.id.password_strength);
        et_password.addTextChangedListener(this);
        et_country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCountries();
            }
        });
        btn_update = findViewById(R.id.btn_submit);
        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateProfile();
            }
        });
        // Email is shown but cannot be edited; setProfileView disables it again.
        et_email.setEnabled(false);
        setProfileView();
    }

    private void setCountries() {
        countryCodeMap.clear();
        CountryPicker picker = new CountryPicker.Builder().with(this)
                .listener((Country country) -> {
                    selectedCountry = country.getName();
                    et_country.setText(country.getName());
                    // The picked ISO code is upper-cased before lookup, so "gb" and "GB" give the
                    // same prefix.
                    String code = "+" + CountryCodes.getCode(country.getCode().toUpperCase()) ;
                    String contactNo = et_contactNo.getText().toString();
                    // A prefix inserted earlier is swapped for the new one wherever it occurs: old
                    // "+1", field "+1555", new "+44" gives "+44555". On the first pick the whole
                    // field is replaced by the bare prefix, dropping any loaded or typed number.
                    if(!countryTelephonicCode.isEmpty()) {
                        contactNo = contactNo.replace(countryTelephonicCode,code);
                    } else {
                        contactNo = code;
                    }
                    countryTelephonicCode = code;
                    et_contactNo.setText(contactNo);
                })
                .build();
        picker.showDialog(this);
    }

    /**
     * Walks the view tree depth-first, clearing EditText errors and turning off TextInputLayout
     * error display, so each validation pass starts without stale messages.
     */
    private void clearForm(ViewGroup group) {
        for (int i = 0, count = group.getChildCount(); i < count; ++i) {
            View view = group.getChildAt(i);
            if (view instanceof EditText) {
                ((EditText) view).setError(null);
            }
            if (view instanceof TextInputLayout) {
                ((TextInputLayout) view).setErrorEnabled(false);
            }

            if (view instanceof ViewGroup && (((ViewGroup) view).getChildCount() > 0))
                clearForm((ViewGroup) view);
        }
    }

    /**
     * Checks run in order and stop at the first failure, so only one field shows an error and
     * takes focus. An empty password skips both password checks. The confirmation is compared
     * whenever a password is entered.
     */
    private void updateProfile() {
        clearForm(layout_form);
        String password = et_password.getText().toString().trim();
        String contact = et_contactNo.getText().toString().trim();
        String cnfPassword = et_cnfPassword.getText().toString().trim();
        String name = et_name.getText().toString().trim();
        // A trimmed name needs at least two characters; "A" or blank stops here.
        if (name.equals("") || name.length() < 2) {
            input_layout_name.setError(getResources().getString(R.string.err_name));
            et_name.requestFocus();
        } else if (selectedCountry == null) {
            input_layout_country.setError(getResources().getString(R.string.country_picker_header));
            et_country.requestFocus();
        } else if (!password.equals("") && password.length() < 6) {
            input_layout_password.setError(getResources().getString(R.string.err_password));
            et_password.requestFocus();
        } else if (!password.equals("") && !password.equals(cnfPassword)) {
            input_layout_cnfpassword.setError(getResources().getString(R.string.err_confirmpassword));
            et_cnfPassword.requestFocus();
        } else {
            // The name is sent upper-cased, so "ann lee" becomes "ANN LEE".
            name = name.toUpperCase();
            // When the device is offline the user gets a message and nothing is sent.
            if (Utilities.isOnline(this)) {
                update(name, contact, password);
            } else {
                Utilities.showMessage(this, R.string.device_offline);
            }
        }

    }

    /**
     * launch can throw when no app handles the picker request; the user then sees a message
     * instead of a crash.
     */
    private void chooseImage() {
        try {
            PickVisualMediaRequest pickRequest = new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build();
            launcher.launch(pickRequest);
        } catch (Exception e) {
            Utilities.handleException(e);
            Utilities.showMessage(this, R.string.no_application_can_perform_this_action);
        }
    }

    /**
     * Crop results arrive through this result callback keyed by CropUtils.CROP_IMAGE_REQUEST_CODE;
     * cancelled results and other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (intent != null && requestCode == CropUtils.CROP_IMAGE_REQUEST_CODE && resultCode == RESULT_OK)
            onCropComplete(intent);
    }

    /**
     * Reads the cropped media from the "mediaPreview" extra and forwards its uri; a missing extra
     * or null media is ignored.
     */
    private void onCropComplete(Intent data) {
        if (data.hasExtra("mediaPreview")) {
            MiMedia media = data.getParcelableExtra("mediaPreview");
            if (media != null) {
                insertImageAndUpload(media.getUri());
            }
        }
    }


    /**
     * Copies the picked content into an app-private file on an IO thread, then starts cropping it
     * on the main thread. If starting the crop throws, the uncropped file goes straight to
     * insertImageAndUpload.
     */
    private void onActivityResultManageReceivedFiles(Uri data) {
        showProgressBar(R.string.please_wait);
        if (data != null) {
            Maybe.fromCallable(() -> {
                        try {
                            String fileExtn = StorageHelper.getFileExtensionFromUri(ObsaVan.getAppContext(), data);
                            // Normalises the extension: an empty one becomes ".jpeg" and "png"
                            // becomes ".png".
                            if (StringUtils.isEmpty(fileExtn)) {
                                fileExtn = ".jpeg";
                            }
                            if (!fileExtn.trim().startsWith(".")) {
                                fileExtn = "." + fileExtn.trim();
                            }
                            return StorageHelper.createExternalStoragePrivateFile(ObsaVan.getAppContext(), data,
                                    fileExtn);
                        } catch (Exception e) {
                            Utilities.handleException(e);
                        }
                        // In RxJava 2 a null result makes the Maybe complete empty, so
                        // doOnComplete, not doOnSuccess, handles it.
                        return null;

                    }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(res -> {
                        hideProgressBar();
                        if (res != null) {
                            try {
                                CropUtils.INSTANCE.beginCrop(this, Uri.fromFile(res));
                            } catch (Exception e) {
                                Utilities.handleException(e);
                                insertImageAndUpload(Uri.fromFile(res));
                            }
                        }
                    }).doOnComplete(()-> {
                        // Success, empty and error outcomes each hide the progress bar.
                        hideProgressBar();
                    }).doOnError(err -> {
                        hideProgressBar();
                    })
                    .subscribe();
        }
    }

    /**
     * Compresses the image through Utilities.compressAndAddImage and decodes a bitmap of the
     * result off the main thread. On the main thread it keeps the attachment's file path in
     * imageUrl for the next submit and shows the bitmap; nothing is sent to the server here.
     */
    private void insertImageAndUpload(Uri media) {
        if (media != null) {
            showProgressBar(R.string.please_wait);
            Maybe.fromCallable(() -> {
                        try {
                            Attachment attachment = Utilities.compressAndAddImage(media);
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), attachment.getUri());
                            return new Pair<>(attachment, bitmap);
                        } catch (Exception e) {
                            Utilities.handleException(e);
                        }
                        return null;
                    }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(res -> {
                        hideProgressBar();
                        if (res != null) {
                            // Recorded before the preview, so a failed preview still keeps the new
                            // photo for submission.
                            imageUrl = res.first.getFilePath();
                            try {
                                iv_profilePic.setImageBitmap(res.second);
                            } catch (Exception e) {
                                Utilities.handleException(e);
                            }
                        } else {
                            Utilities.showMessage(this, R.string.error);
                        }
                    }).doOnComplete(() -> {
                        hideProgressBar();
                    }).doOnError(err -> {
                        hideProgressBar();
                    }).subscribe();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle out) {
        // Saved under the same key that onCreate reads back.
        out.putString("picker_path", outputPath);
        super.onSaveInstanceState(out);
    }

    /**
     * Fills the form from ObsaVan's logged-in user; with no user, only the disabled email field is
     * set up and everything else stays blank.
     */
    private void setProfileView() {
        User user = ObsaVan.getInstance().getLoggedInUser();
        et_email.setEnabled(false);
        if (user == null) return;

        if (user.getEmail() != null)
            et_email.setText(user.getEmail());

        if (user.getProfilePic() != null) {
            // Clears the tint so the loaded photo shows in its own colours. The placeholder covers
            // both loading and failure, and the image is fetched at 200x200, centre-cropped.
            ImageViewCompat.setImageTintList(iv_profilePic,null);


            GlideApp.with(this)
                    .load("https://www.app.example/api/get/attachment?id=" + user.getProfilePic())
                    .apply(RequestOptions.placeholderOf(R.drawable.placeholder))
                    .override(200, 200)
                    .centerCrop()
                    .error(R.drawable.placeholder)
                    .into(iv_profilePic);
        } else {
            iv_profilePic.setImageResource(R.drawable.placeholder);
        }

        // Stored even when the field shows nothing, so a user with a saved country passes the
        // country check without reopening the picker.
        selectedCountry = user.getCountry();
        if (user.getCountry() != null) {
            // Shows the stored country only when CountryCodes.getCountry recognises it; otherwise
            // the field is left empty.
            String country = CountryCodes.getCountry(user.getCountry()) != null ? user.getCountry() : "";
            et_country.setText(country);
        }
        if (user.getContactNumber() != null)
            et_contactNo.setText(user.getContactNumber().trim());
        if (user.getName() != null)
            et_name.setText(user.getName());


    }

    /**
     * UpdateProfileTask takes its arguments in this order: image path, country, name, contact,
     * password. imageUrl may be null and password may be empty.
     */
    private void update(String name, String contactNo, String password) {
        new UpdateProfileTask(this).execute(imageUrl, selectedCountry, name, contactNo, password);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Only edits to the password field reach this method, because the activity registers itself as
     * a watcher on et_password alone.
     */
    @Override
    public void afterTextChanged(Editable s) {
        updatePasswordStrengthView(s.toString());
    }

    private void updatePasswordStrengthView(String password) {
        // Scoring is skipped while the strength label is hidden.
        if (strengthView.getVisibility() != View.VISIBLE)
            return;

        // Empty input resets the label and bar instead of being scored.
        if (password.isEmpty()) {
            strengthView.setText("");
            progressBar.setProgress(0);
            return;
        }

        PasswordStrength str = PasswordStrength.calculateStrength(password);

        strengthView.setText(str.getText(this));
        strengthView.setTextColor(str.getColor());

        progressBar.getProgressDrawable().setColorFilter(str.getColor(),
                PorterDuff.Mode.SRC_IN);
        // Maps the label text to bar progress: "Weak" gives 25, "Medium" 50, "Strong" 75, and any
        // other text 100.
        if (str.getText(this).equals("Weak")) {
            progressBar.setProgress(25);
        } else if (str.getText(this).equals("Medium")) {
            progressBar.setProgress(50);
        } else if (str.getText(this).equals("Strong")) {
            progressBar.setProgress(75);
        } else {
            progressBar.setProgress(100);
        }
    }
}
