/*
 * Shows the account settings screen and keeps its switches in step with the server and the device.
 * onCreate binds the layout and wires every row once, while each onResume reloads the helpdesk
 * status and refreshes the fingerprint switch. onPause clears all pending subscriptions so that no
 * result reaches the views after the screen is paused. Two one-shot flags let the code move a
 * switch back itself without that change being handled as a new user action. Turning the helpdesk
 * switch on or off sends an update with an end time. Turning fingerprint off needs a fingerprint
 * check first.
 */
package com.norlenex.nubo.feature.accountsettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.databinding.DataBindingUtil;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.accountsettings.details.UserDetailsActivity;
import com.norlenex.nubo.feature.accountsettings.email.ChangeEmailActivity;
import com.norlenex.nubo.feature.accountsettings.password.ChangePasswordActivity;
import com.norlenex.nubo.feature.accountsettings.support.AllowSupportAccessWithEndTimeActivity;
import com.norlenex.nubo.feature.common.basetrackedactivites.BaseTrackedActionBarActivity;

import core.mobile.app.data.links.AppLinks;
import core.mobile.app.data.managers.device.FingerprintAuthManager;
import core.mobile.app.data.managers.device.SettingsManager;
import core.mobile.app.data.model.helpdesk.HelpdeskStatus;
import app.mobile.core.data.model.user.UserInfo;
import core.mobile.app.databinding.ActivityAccountSettingsBinding;
import app.log.Logger;
import core.mobile.app.ui.auth.AuthCallback;
import app.settings.logout.LogoutDialog;
import app.device.ColorResolver;
import app.device.KeyboardUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;

public class AccountSettingsActivity extends BaseTrackedActionBarActivity {

  private static final String TAG = "AccountSettingsActivity";

  /**
   * Timestamp pattern with milliseconds and a numeric zone offset such as +0000, used for the
   * helpdesk end time.
   */
  private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

  /**
   * Set just before a failed update moves the helpdesk switch back; onHelpdeskToggled consumes it
   * with getAndSet(false), so exactly one callback is skipped.
   */
  private final AtomicBoolean ignoreNextHelpdeskToggle = new AtomicBoolean();
  /**
   * Set by markFingerprintLocked so that the next fingerprint switch callback returns without
   * enabling fingerprint or asking for authentication again.
   */
  private final AtomicBoolean ignoreNextFingerprintToggle = new AtomicBoolean();
  /**
   * Holds every network subscription of this screen; onPause clears it, and onResume adds a new
   * helpdesk request.
   */
  private final CompositeDisposable disposables = new CompositeDisposable();

  private ActivityAccountSettingsBinding binding;
  private FingerprintAuthManager fingerprintHelper;

  private void loadHelpdeskStatus() {
    // The switch stays disabled until applyHelpdeskStatus re-enables it through setHelpdeskSwitch;
    // on an error the request only logs, so the switch stays disabled.
    binding.helpdeskSwitch.setEnabled(false);
    disposables.add(M2Application.getApiClient().getUserService()
        .getHelpdeskStatus()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(this::applyHelpdeskStatus, throwable -> {
          Logger.error(TAG, "getHelpdeskStatus()::" + throwable.getMessage());
        }));
  }

  private void setupViews() {
    binding.backButton.setOnClickListener(this::onBackClicked);
    setupSettingsSwitch();
    setupAccountItems();
    setupMenuItems();
    binding.logoutItem.setOnClickListener(this::onLogoutClicked);
  }

  private void onFirstItemClicked(View view) {
    openFirstApp();
  }

  private void onSecondItemClicked(View view) {
    openSecondApp();
  }

  private void onChangePasswordClicked(View view) {
    openChangePassword();
  }

  private void bindUserEmail(UserInfo userInfo) throws Exception {
    String email = userInfo.getEmail();
    binding.emailItem.setValue(email, ColorResolver.getColor(R.color.dark));
    // The click handler captures the email shown here, so ChangeEmailActivity gets the address
    // that was loaded.
    binding.emailItem.setOnClickListener(view -> onChangeEmailClicked(email, view));
  }

  private void onUserDetailsClicked(View view) {
    openUserDetails();
  }

  private void onFingerprintSwitchChanged(CompoundButton view, boolean isChecked) {
    handleFingerprintToggle(isChecked);
  }

  private void applyHelpdeskStatus(HelpdeskStatus help) throws Exception {
    setHelpdeskSwitch(help.isEnabled());
  }

  private void onBackClicked(View view) {
    onBackPressed();
  }

  private void onLogoutClicked(View view) {
    showLogoutDialog();
  }

  private void onHelpdeskToggleFailed(
      final CompoundButton buttonView, final boolean isChecked, Throwable error) throws Exception {
    Logger.error(TAG, "setHelpdeskEnabled()::Failed: " + error.getMessage());
    // setChecked fires the change listener when the state changes, so the flag must be set first;
    // otherwise the revert would be sent to the server as a new toggle.
    ignoreNextHelpdeskToggle.set(true);
    buttonView.setChecked(!isChecked);
  }

  private void onChangeEmailClicked(final String oldEmail, View view) {
    openChangeEmail(oldEmail);
  }

  private void onHelpdeskToggled(CompoundButton buttonView, boolean isChecked) {
    if (isChecked) {
      // This runs before the ignore check, so it also runs for a callback that the check then
      // skips.
      openAllowSupportAccess();
    }

    // Set when a failed update reverts the switch, so that revert is not sent again
    if (ignoreNextHelpdeskToggle.getAndSet(false)) {
      Logger.info(TAG, "onCheckedChanged()::Ignored");
      return;
    }

    DateTime now = DateTime.now();
    // Turning the switch on sends an end time 1000 years ahead and turning it off sends one 1000
    // years back, both in DATE_FORMAT.
    org.joda.time.base.AbstractDateTime endTime = isChecked ? now.plusYears(1000) : now.minusYears(1000);

    disposables.add(M2Application.getApiClient()
        .getUserService()
        .setHelpdeskEnabled(isChecked, endTime.toString(DATE_FORMAT))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(() -> {
          Logger.info(TAG, "setHelpdeskEnabled()::Success");
        }, throwable -> {
          onHelpdeskToggleFailed(buttonView, isChecked, throwable);
        }));
  }

  private void markFingerprintUnlocked() {
    // Reached after a successful fingerprint check while turning fingerprint off: the switch is
    // usable again and fingerprint is disabled to match the unchecked switch.
    binding.fingerprintSwitch.setEnabled(true);
    fingerprintHelper.setEnabled(false);
  }

  private void markFingerprintLocked() {
    // The switch is checked again because the check failed; the flag makes the toggle callback
    // expected from this change return without acting.
    ignoreNextFingerprintToggle.set(true);
    binding.fingerprintSwitch.setEnabled(true);
    binding.fingerprintSwitch.setSwitchChecked(true);
  }

  private void handleFingerprintToggle(boolean isChecked) {
    // Consumes the flag set by markFingerprintLocked, so setting the switch back to checked does
    // not count as a new request to enable fingerprint.
    if (ignoreNextFingerprintToggle.getAndSet(false)) {
      Logger.info(TAG, "onFingerprintAuthSwitchChecked()::Ignored");
      return;
    }

    if (isChecked) {
      fingerprintHelper.setEnabled(true);
    } else {
      // Turning fingerprint off needs a successful fingerprint check; the callbacks either confirm
      // the change or put the switch back.
      fingerprintHelper.authenticate(this, new AuthCallback() {
        @Override
        public void onAuthenticated() {
          super.onAuthenticated();
          markFingerprintUnlocked();
        }

        @Override
        public void onAuthenticationFailed() {
          super.onAuthenticationFailed();
          markFingerprintLocked();
        }
      });
    }
  }

  private void openFirstApp() {
    KeyboardUtils.launchIntent(this, AppLinks.createIntent(this, 1));
  }

  /**
   * The state is applied before the listener is attached. On later resumes, the listener from the
   * earlier call is taken off first, so applying the loaded state sends nothing.
   */
  private void setHelpdeskSwitch(boolean checked) {
    binding.helpdeskSwitch.setSwitchListener(null);
    binding.helpdeskSwitch.setSwitchChecked(checked);
    binding.helpdeskSwitch.setSwitchListener((button, val) -> AccountSettingsActivity.this.onHelpdeskToggled(button, val));
    // Re-enables the switch that loadHelpdeskStatus disabled before the request.
    binding.helpdeskSwitch.setEnabled(true);
  }

  private void showLogoutDialog() {
    new LogoutDialog(this).show();
  }

  private void openSecondApp() {
    KeyboardUtils.launchIntent(this, AppLinks.createIntent(this, 10));
  }

  private void openAllowSupportAccess() {
    startActivity(AllowSupportAccessWithEndTimeActivity.newIntent(this));
    overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
  }

  private void openChangeEmail(String oldEmail) {
    startActivity(ChangeEmailActivity.newIntent(this, oldEmail));
    overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
  }

  private void openChangePassword() {
    startActivity(ChangePasswordActivity.newIntent(this));
    overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
  }

  private void openUserDetails() {
    startActivity(UserDetailsActivity.newIntent(this));
    overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
  }

  /**
   * Lets outside code set the fingerprint lock state of a given instance; it takes the same path
   * as a failed check.
   */
  public static void lockFingerprintFor(AccountSettingsActivity activity) {
    activity.markFingerprintLocked();
  }

  public static void unlockFingerprintFor(AccountSettingsActivity activity) {
    activity.markFingerprintUnlocked();
  }

  public static Intent newIntent(Context packageContext) {
    return new Intent(packageContext, AccountSettingsActivity.class);
  }

  private void setupMenuItems() {
    // Empty value text, so the row shows only the icon.
    binding.firstAppItem.setValueWithIcon("", ColorResolver.getColor(R.color.cool_gray), R.drawable.another_app);
    binding.firstAppItem.setOnClickListener(this::onFirstItemClicked);

    binding.secondAppItem.setValueWithIcon("", ColorResolver.getColor(R.color.cool_gray), R.drawable.another_app);
    binding.secondAppItem.setOnClickListener(this::onSecondItemClicked);

    binding.versionItem.setValue("21.6.4", ColorResolver.getColor(R.color.dark));
  }

  private void setupSettingsSwitch() {
    SettingsManager settings = M2Application.getManagers().getSettingsManager();

    // The stored value is applied before the listener is attached, so setting up the switch writes
    // nothing back.
    binding.preferenceSwitch.setSwitchChecked(settings.isOptionEnabled());
    // Every toggle stores the new state in the settings manager.
    binding.preferenceSwitch.setSwitchListener((view, isChecked) -> {
      settings.setOptionEnabled(isChecked);

      if (isChecked) {
        settings.setOptionEnabled(true);
      } else {
        settings.setOptionEnabled(false);
      }
    });
  }

  private void setupAccountItems() {
    // For a managed account, the account section and its header are hidden, and no click handlers
    // or user request are set up.
    if (M2Application.getAccountStore().getActiveAccount().isManaged()) {
      binding.accountSection.setVisibility(View.GONE);
      binding.accountSectionHeader.setVisibility(View.GONE);
      return;
    }

    binding.changePasswordItem.setOnClickListener(this::onChangePasswordClicked);

    disposables.add(M2Application.getApiClient()
        .getUserService()
        .getUser()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(this::bindUserEmail, throwable -> {
          Logger.error(TAG, "getUser()::" + throwable.getMessage());
        }));

    binding.userDetailsItem.setOnClickListener(this::onUserDetailsClicked);
  }

  private void updateFingerprintSwitch() {
    // If fingerprint is not available, the switch is left as the layout defines it.
    if (fingerprintHelper.isAvailable()) {
      binding.fingerprintSwitch.setEnabled(true);
      binding.fingerprintSwitch.setVisibility(View.VISIBLE);
      binding.fingerprintSwitch.setSwitchChecked(fingerprintHelper.isEnabled());
      // The checked state is set before the listener is attached.
      binding.fingerprintSwitch.setSwitchListener(this::onFingerprintSwitchChanged);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // 2525 carries the outcome of an unlock request; RESULT_OK means unlocked
    if (requestCode == 2525) {
      // The unlock outcome goes to the same two markers that the fingerprint check uses.
      boolean unlocked = resultCode == Activity.RESULT_OK;

      Logger.debug(TAG, "onActivityResult()::Unlocked=" + unlocked);

      if (unlocked) {
        markFingerprintUnlocked();
      } else {
        markFingerprintLocked();
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Reverses the slide-in animation used when screens are opened from here.
    overridePendingTransition(R.anim.activity_in_from_left, R.anim.out_to_right);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The binding must exist before setupViews, because every setup method works on it.
    binding = DataBindingUtil.setContentView(this, R.layout.activity_account_settings);
    fingerprintHelper = M2Application.getManagers().getFingerprintAuthManager();
    setupViews();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Disposes pending requests, including the user request started in onCreate if it has not
    // finished yet.
    disposables.clear();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on each resume, so changes made on the support access screen show here when the user
    // returns.
    loadHelpdeskStatus();
    updateFingerprintSwitch();
  }
}
