/*
 * Base screen for the user settings flows, shared by their subclasses. onCreate sets the common
 * layout, puts the subclass title in the toolbar, wires the back button, and gets the fragment
 * manager, user service and fingerprint manager for subclasses. Authentication results reach the
 * abstract onAuthenticationResult from two places: authenticateThenRun and the unlock request
 * result in onActivityResult. Subclasses add their subscriptions to disposables, which are cleared
 * in onDestroy.
 */
package com.norlenex.nubo.feature.accountsettings.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.common.basetrackedactivites.BaseTrackedActionBarActivity;

import core.mobile.app.data.managers.device.FingerprintAuthManager;
import app.api.user.UserService;
import core.mobile.app.ui.auth.AuthCallback;
import shared.mobile.app.ui.common.dialog.AlertDialogBuilder;

import app.device.FormValidator;
import app.form.FormField;

import io.reactivex.disposables.CompositeDisposable;

public abstract class BaseUserSettingsActivity extends BaseTrackedActionBarActivity {

  /**
   * Subscriptions added by subclasses; they are disposed in onDestroy, not on pause.
   */
  public final CompositeDisposable disposables = new CompositeDisposable();

  public FragmentManager fragmentManager;
  public UserService userService;

  /**
   * Holds the most recent dialog from showError; each call replaces it, so dismissErrorDialog
   * closes only the newest one.
   */
  private Dialog errorDialog;
  private FingerprintAuthManager fingerprintHelper;

  private void onBackButtonClicked(View view) {
    onBackPressed();
  }

  private void dismissErrorDialog() {
    errorDialog.dismiss();
  }

  public void authenticateThenRun() {
    // If any of these three conditions holds, no prompt is shown and the result is false, so
    // subclasses get the same value here as for a failed check.
    if (M2Application.getSecurityState().isUnlocked() || !fingerprintHelper.isAvailable() || !fingerprintHelper.isEnabled()) {
      onAuthenticationResult(false);
    } else {
      fingerprintHelper.authenticate(this, new AuthCallback() {
        @Override
        public void onAuthenticated() {
          super.onAuthenticated();
          onAuthenticationResult(true);
        }

        @Override
        public void onAuthenticationFailed() {
          super.onAuthenticationFailed();
          onAuthenticationResult(false);
        }
      });
    }
  }

  public abstract void onAuthenticationResult(boolean isSuccessful);

  public abstract boolean shouldAnimateExit();

  public abstract String getToolbarTitle();

  public void showError(Throwable error) {
    errorDialog = new AlertDialogBuilder(this)
        .setTitle(getString(R.string.Error))
        .setMessage(error.getMessage())
        .setPositiveButton(getString(R.string.GotIt))
        .setPositiveAction(this::dismissErrorDialog)
        .build();
    errorDialog.show();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 2525 carries the outcome of an unlock request; RESULT_OK means unlocked
    if (requestCode == 2525) {
      onAuthenticationResult(resultCode == Activity.RESULT_OK);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Subclasses choose the slide-out animation; if they return false, the default transition is
    // used.
    if (shouldAnimateExit()) overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before the findViewById calls below, and before subclasses add
    // fragments to container_fragment after super.onCreate.
    setContentView(R.layout.activity_base_user_settings);
    fragmentManager = getSupportFragmentManager();
    userService = M2Application.getApiClient().getUserService();
    fingerprintHelper = M2Application.getManagers().getFingerprintAuthManager();
    ((TextView) findViewById(R.id.toolbar_title_view)).setText(getToolbarTitle());
    findViewById(R.id.back_view).setOnClickListener(this::onBackButtonClicked);
  }

  @Override public void onDestroy() {
    // Pending requests are disposed before the activity is torn down, so none of them reaches a
    // destroyed screen.
    disposables.clear();
    super.onDestroy();
  }

  public Fragment getCurrentFragment() {
    // Returns whatever is in the shared container, or null if nothing has been added yet.
    return getSupportFragmentManager().findFragmentById(R.id.container_fragment);
  }

  /**
   * Binds a form row (layout_form_field) under rowId as a field of the given type.
   */
  public FormField setupFormField(int rowId, FormValidator.FieldType type, Runnable onDone) {
    // The row must contain all five form_field child views; they are passed to FormField in the
    // order tag, input, underline, error, eye.
    View row = findViewById(rowId);
    FormField field = new FormField(row.findViewById(R.id.form_field_tag), row.findViewById(R.id.form_field_input),
        row.findViewById(R.id.form_field_underline), row.findViewById(R.id.form_field_error), row.findViewById(R.id.form_field_eye));
    field.setup(type, true, onDone);
    return field;
  }
}
