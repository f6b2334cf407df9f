/*
 * Lets the user replace the account's email address. onCreate inflates the form into the base
 * screen's container, wires one email field and the save button to save, and sets the current
 * address from the launching intent as the input's hint. save validates the field, disables the
 * button and sends the new address through the user service. The returned user is cached with the
 * session manager before the result reaches the main thread. Success leaves the screen; failure
 * re-enables the button and shows the error.
 */
package com.norlenex.nubo.feature.accountsettings.email;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.accountsettings.base.BaseUserSettingsActivity;

import app.device.FormValidator;
import app.form.FormField;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Changes the account's email; the current one shows as the field's hint.
 */
public class ChangeEmailActivity extends BaseUserSettingsActivity {

    private static final String OLD_EMAIL = "OLD_EMAIL";

    private FormField emailField;

    /**
     * onCreate reads this address back under OLD_EMAIL and uses it only as the hint; a null
     * address just leaves the hint empty.
     */
    public static Intent newIntent(Context context, String oldEmail) {
        return new Intent(context, ChangeEmailActivity.class).putExtra(OLD_EMAIL, oldEmail);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_change_email, findViewById(R.id.container_fragment));
        // save is passed as the field's callback as well as the button's click, so both paths go
        // through the same validation.
        emailField = setupFormField(R.id.new_email_field, FormValidator.FieldType.EMAIL_FIELD, this::save);
        ((EditText) findViewById(R.id.new_email_field).findViewById(R.id.form_field_input))
                .setHint(getIntent().getStringExtra(OLD_EMAIL));
        findViewById(R.id.save_button).setOnClickListener(view -> save());
    }

    private void save() {
        if (!emailField.validate()) {
            return;
        }
        // Disabled before the request so repeated taps can't start a second change; onSaveFailed
        // turns it back on.
        findViewById(R.id.save_button).setEnabled(false);
        // cacheUser runs inside map, before observeOn, so the session already holds the new user
        // when the screen closes.
        disposables.add(userService.changeEmail(emailField.getText())
                .map(M2Application.getSessionManager()::cacheUser)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> onBackPressed(), this::onSaveFailed));
    }

    private void onSaveFailed(Throwable error) {
        findViewById(R.id.save_button).setEnabled(true);
        showError(error);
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
        return getString(R.string.ChangeEmail);
    }
}
