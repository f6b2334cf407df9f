/*
 * An account-settings screen that loads the user through userService and fills three form rows. On
 * save it validates every field before sending an update. A successful update is cached through
 * the session manager, then the screen closes. A failure turns the save button back on and shows
 * the error. Every subscription goes into the base activity's disposables.
 */
package com.norlenex.nubo.feature.accountsettings.details;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.accountsettings.base.BaseUserSettingsActivity;

import app.device.FormValidator;
import app.form.FormField;
import app.mobile.core.data.model.user.UserInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Shows and changes the user's name, phone and company.
 */
public class UserDetailsActivity extends BaseUserSettingsActivity {

    private FormField nameField;
    private FormField phoneField;
    private FormField companyField;

    public static Intent newIntent(Context context) {
        return new Intent(context, UserDetailsActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The form is inflated into the base layout's container before the setupFormField calls,
        // since they look up rows inside it.
        getLayoutInflater().inflate(R.layout.activity_user_details, findViewById(R.id.container_fragment));
        // Each field gets the same save routine as the button, so either path runs the same
        // validation.
        nameField = setupFormField(R.id.name_field, FormValidator.FieldType.NAME_FIELD, this::save);
        phoneField = setupFormField(R.id.phone_field, FormValidator.FieldType.PHONE_FIELD, this::save);
        companyField = setupFormField(R.id.company_field, FormValidator.FieldType.COMPANY_NAME_FIELD, this::save);
        findViewById(R.id.save_button).setOnClickListener(view -> save());
        // Results come back on the main thread because showUser writes to views.
        disposables.add(userService.getUser()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showUser, this::showError));
    }

    private void showUser(UserInfo user) {
        setInput(R.id.name_field, user.getName());
        setInput(R.id.phone_field, user.getPhone());
        setInput(R.id.company_field, user.getCompany());
    }

    /**
     * Each row id names a container whose inner form_field_input view holds the text, so the text
     * is set through the row and not through the FormField.
     */
    private void setInput(int rowId, String text) {
        ((TextView) findViewById(rowId).findViewById(R.id.form_field_input)).setText(text);
    }

    private void save() {
        // Every field is checked, so all show their errors at once.
        boolean nameValid = nameField.validate();
        boolean phoneValid = phoneField.validate();
        boolean companyValid = companyField.validate();
        if (!nameValid || !phoneValid || !companyValid) {
            return;
        }
        // Disabled while the request runs so a second tap can't send a duplicate update;
        // onSaveFailed turns it back on.
        findViewById(R.id.save_button).setEnabled(false);
        // cacheUser runs in map before observeOn, so it runs on the upstream thread rather than
        // the main thread, and only after a successful update.
        disposables.add(userService.updateUser(nameField.getText(), phoneField.getText(), companyField.getText())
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
        return getString(R.string.UserDetails);
    }
}
