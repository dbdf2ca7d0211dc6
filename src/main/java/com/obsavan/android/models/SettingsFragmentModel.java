/*
 * Keeps one SettingsDataModel created with the ViewModel. getDetailDataModel returns that same
 * instance, which callers change in place through its setters, and the LiveData is never
 * reassigned.
 */
package com.obsavan.android.models;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SettingsFragmentModel extends ViewModel {

    private final MutableLiveData<SettingsDataModel> uiState;

    public SettingsFragmentModel() {
        uiState = new MutableLiveData<>(new SettingsDataModel());
    }


    public SettingsDataModel getDetailDataModel() {
        return uiState.getValue();
    }

    public static final class SettingsDataModel {
        /**
         * Null until set; googleDrive starts false.
         */
        private String password;
        private boolean googleDrive;

        public boolean isGoogleDrive() {
            return googleDrive;
        }

        public void setGoogleDrive(boolean googleDrive) {
            this.googleDrive = googleDrive;
        }


        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }
}
