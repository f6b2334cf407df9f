/*
 * Lets the user change the account password by giving the current one and a new one of 6 to 64
 * characters. Both fields and the button call save, which validates them, disables the button and
 * sends both values through the user service, with the result handled on the main thread. Success
 * leaves the screen. On failure the button is enabled again. An error whose code means a wrong
 * current password is shown on the current-password field, and any other error goes to the general
 * error display.
 */
package com.norlenex.nubo.feature.accountsettings.password;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norlenex.nubo.R;
import com.norlenex.nubo.data.network.error.auth.AuthorizationError;
import com.norlenex.nubo.feature.accountsettings.base.BaseUserSettingsActivity;

import app.device.FormValidator;
import app.form.FormField;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Changes the account's password; the current one must be given.
 */
public class ChangePasswordActivity extends BaseUserSettingsActivity {

    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final int MAX_PASSWORD_LENGTH = 64;
    /**
     * The cloud's error code for a wrong current password.
     */
    private static final int WRONG_PASSWORD = 1;

    private FormField currentPasswordField;
    private FormField newPasswordField;

    public static Intent newIntent(Context context) {
        return new Intent(context, ChangePasswordActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_change_password, findViewById(R.id.container_fragment));
        currentPasswordField = setupFormField(R.id.current_password_field, FormValidator.FieldType.PASSWORD_FIELD, this::save);
        newPasswordField = setupFormField(R.id.new_password_field, FormValidator.FieldType.PASSWORD_FIELD, this::save);
        // Only the new password gets the 6..64 bounds; the current-password field gets no length
        // limit here, so its check is whatever the password field type applies.
        newPasswordField.setLengthLimits(MIN_PASSWORD_LENGTH, MAX_PASSWORD_LENGTH, getString(R.string.PasswordLength));
        findViewById(R.id.save_button).setOnClickListener(view -> save());
    }

    private void save() {
        // Both fields are checked, so both show their errors at once.
        boolean currentValid = currentPasswordField.validate();
        boolean newValid = newPasswordField.validate();
        if (!currentValid || !newValid) {
            return;
        }
        findViewById(R.id.save_button).setEnabled(false);
        // onBackPressed takes no value and is passed as the completion action, so the screen
        // closes as soon as the change completes.
        disposables.add(userService.changePassword(currentPasswordField.getText(), newPasswordField.getText())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onBackPressed, this::onSaveFailed));
    }

    private void onSaveFailed(Throwable error) {
        findViewById(R.id.save_button).setEnabled(true);
        // The failure is read as an AuthorizationError. A code of WRONG_PASSWORD marks the
        // current-password field with a mismatch message, and any other code, for example from a
        // network failure, falls to the general error display.
        if (new AuthorizationError(error).getErrorCode() == WRONG_PASSWORD) {
            currentPasswordField.showError(getString(R.string.PasswordDoesntMatch));
        } else {
            showError(error);
        }
    }

    @Override
    public void onAuthenticationResult(boolean isSuccessful) {
    }

    @Override
    public boolean shouldAnimateExit() {
        return true;
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.ChangePassword);
    }
}
