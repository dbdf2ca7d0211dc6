/*
 * Keeps one MainDataModel created with the ViewModel, so activity flags and saved navigation state
 * outlive configuration changes. Callers read it through getMainDataModel and change it in place
 * with setters. The LiveData is never given a new value or exposed for observing.
 */
package com.obsavan.android.models;

import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class MainActivityModel extends ViewModel {

    /**
     * Only set in the constructor, so getMainDataModel returns the same non-null instance every
     * time.
     */
    private final MutableLiveData<MainDataModel> uiState;

    public MainActivityModel() {
        uiState = new MutableLiveData<>(new MainDataModel());
    }


    public MainDataModel getMainDataModel() {
        return uiState.getValue();
    }

    public static final class MainDataModel {
        /**
         * Null until a caller stores a navigation controller state.
         */
        private Bundle navControllerState;
        /**
         * The only flag that defaults to true; the others start false.
         */
        private boolean afterNotebookSaveReturnToList = true;
        private boolean refreshNavigationMenu;
        private boolean passwordChecked;
        private boolean alarmPermissionDialogShown;

        public boolean isRefreshNavigationMenu() {
            return refreshNavigationMenu;
        }

        public void setRefreshNavigationMenu(boolean refreshNavigationMenu) {
            this.refreshNavigationMenu = refreshNavigationMenu;
        }

        public boolean isPasswordChecked() {
            return passwordChecked;
        }

        public void setPasswordChecked(boolean passwordChecked) {
            this.passwordChecked = passwordChecked;
        }


        public boolean isAfterNotebookSaveReturnToList() {
            return afterNotebookSaveReturnToList;
        }

        public void setAfterNotebookSaveReturnToList(boolean afterNotebookSaveReturnToList) {
            this.afterNotebookSaveReturnToList = afterNotebookSaveReturnToList;
        }


        public Bundle getNavControllerState() {
            return navControllerState;
        }

        public void setNavControllerState(Bundle navControllerState) {
            this.navControllerState = navControllerState;
        }

        public boolean isAlarmPermissionDialogShown() {
            return alarmPermissionDialogShown;
        }

        public void setAlarmPermissionDialogShown(boolean alarmPermissionDialogShown) {
            this.alarmPermissionDialogShown = alarmPermissionDialogShown;
        }
    }

}
