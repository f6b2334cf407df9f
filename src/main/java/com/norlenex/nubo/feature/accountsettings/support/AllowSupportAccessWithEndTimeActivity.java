/*
 * Shows a screen where the user picks how long support access should last. The screen places
 * AllowSupportAccessFragment in the base container and receives the choice through
 * onDurationSelected. That method turns the choice code into an end timestamp and sends
 * setHelpdeskEnabled(true, ...). On success or failure alike, the screen finishes with a slide-out
 * animation. No authentication is used here, and a back press uses the default transition.
 */
package com.norlenex.nubo.feature.accountsettings.support;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.accountsettings.base.BaseUserSettingsActivity;

import core.mobile.app.ui.account.support.AllowSupportAccessFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AllowSupportAccessWithEndTimeActivity extends BaseUserSettingsActivity implements AllowSupportAccessFragment.Listener {

  private static final String TAG = "AllowSupportAccessWithEndTimeActivity";

  @Override
  public void onAuthenticationResult(boolean isSuccessful) {

  }

  private void onAllowSucceeded() throws Exception {
    finish();
    overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
  }

  private void onAllowFailed(Throwable error) throws Exception {
    // Finishes the same way as on success.
    finish();
    overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
  }

  public static Intent newIntent(Context context) {
    return new Intent(context, AllowSupportAccessWithEndTimeActivity.class);
  }

  private void showSupportFragment() {
    // This needs fragmentManager, which super.onCreate sets, so it is called only after that.
    fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).add(R.id.container_fragment, AllowSupportAccessFragment.newInstance(),
        "AllowSupportAccessFragment").commit();
  }

  @Override
  public boolean shouldAnimateExit() {
    return false;
  }

  @Override
  public void onDurationSelected(Integer duration) {
    // Same pattern as the main settings screen, formatted in the default time zone.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    Date currentDate = new Date();
    Date durationDate = new Date();

    // Code 0 gives a far-future end time; 1 to 4 grant 4, 12, 24 or 48 hours
    switch (duration) {
      case 0:
        durationDate = new Date(currentDate.getTime() * 99);
        break;
      case 1:
        // Example: case 1 adds 1000*60*60*4 = 14,400,000 ms. Case 4 adds 172,800,000 ms, which
        // still fits in int arithmetic. Any other code leaves the end time at the current moment.
        durationDate = new Date(currentDate.getTime() + (1000 * 60 * 60 * 4));
        break;
      case 2:
        durationDate = new Date(currentDate.getTime() + (1000 * 60 * 60 * 12));
        break;
      case 3:
        durationDate = new Date(currentDate.getTime() + (1000 * 60 * 60 * 24));
        break;
      case 4:
        durationDate = new Date(currentDate.getTime() + (1000 * 60 * 60 * 48));
    }

    disposables.add(M2Application.getApiClient()
        .getUserService()
        .setHelpdeskEnabled(true, simpleDateFormat.format(durationDate))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(this::onAllowSucceeded, this::onAllowFailed));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    showSupportFragment();
  }

  @Override
  public String getToolbarTitle() {
    return getString(R.string.Helpdesk);
  }
}
