/*
 * Sends the logged-in user's profile changes to the backend as a multipart form and applies the
 * reply. doInBackground builds the form with the current language as a query parameter, and
 * records in isSuccess whether its result is a response body or an error message. onPostExecute
 * runs on the main thread: for a successful JSON reply it replaces the logged-in user with the
 * returned data, marked as updated. Progress bar and dialogs are shown only when the activity is a
 * ProfileActivity, while the user update happens for any BaseActivity.
 */
package com.obsavan.android.async;

import android.os.AsyncTask;

import com.obsavan.android.BaseActivity;
import com.obsavan.android.ObsaVan;
import com.obsavan.android.ProfileActivity;
import com.obsavan.android.R;
import com.obsavan.android.helpers.LanguageHelper;
import com.obsavan.android.models.User;
import com.obsavan.android.utils.MultipartUtility;
import com.obsavan.android.utils.Utilities;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileTask extends AsyncTask<String, Void, String> {
    private WeakReference<BaseActivity> profileActivityWeakReference;
    /**
     * Static, so one Gson instance serves every task.
     */
    private static Gson gson = new Gson();
    /**
     * Written on the background thread and read in onPostExecute; true means result is the raw
     * response body.
     */
    private boolean isSuccess = false;

    public UpdateProfileTask(BaseActivity profileActivity) {
        this.profileActivityWeakReference = new WeakReference<>(profileActivity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (profileActivityWeakReference.get() != null && profileActivityWeakReference.get() instanceof ProfileActivity) {
            profileActivityWeakReference.get().showProgressBar(R.string.updating_profile);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // Expects at least five params in this order: picture path, country, name, contact
            // number, new password.
            String profilePic = params[0];
            String country = params[1];
            String name = params[2];
            String contactNumber = params[3];
            String newPassword = params[4];

            MultipartUtility multipart = new MultipartUtility("https://www.app-backend.example/api/profile/save?lang="
                    + LanguageHelper.getCurrentLanguage(ObsaVan.getAppContext()), "UTF-8");
            // A null picture path or a null country leaves that part out of the form.
            if (profilePic != null) {
                multipart.addFilePart("profilePic", new File(profilePic));
            }
            multipart.addFormField("device_id", Utilities.getDeviceID(ObsaVan.getInstance()));
            Map<String, String> data = new HashMap<>();
            multipart.addFormField("email", ObsaVan.getInstance().getLoggedInUser().getEmail());
            multipart.addFormField("name", name);
            multipart.addFormField("contactNumber", contactNumber);
            if (country != null) {
                multipart.addFormField("country", country);
            }
            // The stored current password is always sent; newPassword is added only when it is
            // non-null and not empty.
            multipart.addFormField("password", ObsaVan.getInstance().getLoggedInUser().getPassword());
            if (newPassword != null && !newPassword.equalsIgnoreCase("")) {
                multipart.addFormField("newPassword", newPassword);
            }
            // Set before finish() sends the request; if that throws, the catches below reset it to
            // false.
            isSuccess = true;
            return multipart.finish().getBody();
        } catch (SocketException e) {
            isSuccess = false;
            return ObsaVan.getInstance().getString(R.string.network_error_occurred);
        } catch (IOException e) {
            isSuccess = false;
            Utilities.handleException(e);
            return ObsaVan.getInstance().getString(R.string.network_error_occurred);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (profileActivityWeakReference.get() != null) {
            BaseActivity profileActivity = profileActivityWeakReference.get();
            boolean updatingBaseActivity = profileActivity instanceof ProfileActivity;
            if (updatingBaseActivity) {
                profileActivity.hideProgressBar();
            }
            if (isSuccess) {
                try {
                    JSONObject responseObject = new JSONObject(result);
                    // optBoolean gives false when "success" is missing, so such replies take the
                    // error branch with the server message or a default.
                    if (responseObject.optBoolean("success")) {
                        // A missing or non-object data field throws JSONException, which ends in
                        // an error dialog with an empty message.
                        JSONObject userInfoObj = responseObject.getJSONObject("data");
                        if (userInfoObj != null) {
                            if (profileActivity instanceof ProfileActivity)
                                profileActivity.showMessageDialog(profileActivity.getResources().getString(R.string.success), responseObject.optString("message", "Updated."));
                            // The reply's user object becomes the logged-in user, marked as
                            // updated, whether or not the activity is a ProfileActivity.
                            User user = gson.fromJson(userInfoObj.toString(), User.class);
                            user.setInfoUpdated(true);
                            ObsaVan.getInstance().setLoggedInUser(user);
                        } else {
                            if (profileActivity instanceof ProfileActivity)
                                profileActivity.showMessageDialog(profileActivity.getResources().getString(R.string.error), responseObject.optString("message", "An error occurred."));
                        }
                    } else {
                        if (profileActivity instanceof ProfileActivity)
                            profileActivity.showMessageDialog(profileActivity.getResources().getString(R.string.error), responseObject.optString("message", "An error occurred."));
                    }
                } catch (JSONException e) {
                    // Reached when the body is not valid JSON, for example an HTML error page.
                    Utilities.handleException(e);
                    if (updatingBaseActivity) {
                        profileActivity.showMessageDialog(profileActivity.getResources().getString(R.string.error), "");
                    }
                }
            } else {
                // Here result is the localized network error text returned by doInBackground.
                if (updatingBaseActivity) {
                    profileActivity.showMessageDialog(profileActivity.getResources().getString(R.string.error), result);
                }
            }
        }
    }
}
