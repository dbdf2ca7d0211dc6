package com.obsavan.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obsavan.android.models.PasswordValidator;
import com.obsavan.android.utils.PasswordHelper;

/**
 * Base of the main screens' fragments: analytics logging through the hosting activity, and the
 * app lock. When the app is locked with a password, the password is asked once per app run
 * before a fragment initializes; a wrong or cancelled password closes the activity.
 */
public abstract class BaseFragment extends Fragment {

  /**
   * Set once the app password was given in this run.
   */
  private static boolean appUnlocked;

  /**
   * Sets the fragment up for the intent, after any password check.
   */
  public abstract void initialized(Intent intent);

  public void logEvent(String eventName, Bundle params) {
    if (getActivity() instanceof BaseActivity) {
      ((BaseActivity) getActivity()).logEvent(eventName, params);
    }
  }

  /**
   * Checks the app lock, then initializes the fragment for the intent.
   */
  public void checkIntentAndInitialize(Intent intent) {
    checkPassword(intent, null);
  }

  /**
   * Asks the app password when needed and initializes on success. The validator, if any, also
   * gets the result.
   */
  public void checkPassword(Intent intent, PasswordValidator passwordValidator) {
    boolean passwordNeeded = !appUnlocked && ObsaVan.getInstance().isAppLocked()
        && ObsaVan.getInstance().getUserPassword() != null;
    if (!passwordNeeded || !(getActivity() instanceof BaseActivity)) {
      initialized(intent);
      if (passwordValidator != null) {
        passwordValidator.onPasswordValidated(true);
      }
      return;
    }
    PasswordHelper.requestPassword((BaseActivity) getActivity(), R.string.enter_password_unlock,
        confirmed -> {
          if (getActivity() == null) {
            return;
          }
          if (confirmed) {
            appUnlocked = true;
            initialized(intent);
          } else {
            getActivity().finish();
          }
          if (passwordValidator != null) {
            passwordValidator.onPasswordValidated(confirmed);
          }
        });
  }
}
