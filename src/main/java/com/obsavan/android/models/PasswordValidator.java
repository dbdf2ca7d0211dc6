/*
 * Callback that receives the outcome of a password check as a boolean.
 */
package com.obsavan.android.models;

public interface PasswordValidator {
    void onPasswordValidated(boolean result);
}
