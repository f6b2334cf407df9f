/*
 * Runs the welcome screen and its entry flow. The login button opens the login screen, and the
 * no-account button, hidden at start, opens a sign-up URL. A shake of the device or a tap on the
 * shake-to-demo view starts a loading animation, and two seconds later the presenter is asked to
 * proceed. The presenter answers through the CameraSetupView callbacks: an error shows a toast and
 * re-enables login, the no-camera case opens NoCameraLinkedActivity, and the dashboard case grows
 * a view before opening ZonesDashboardActivity. The sensor listener, shake subscription and
 * presenter attachment are created in onResume and released in onPause, so those fields are only
 * live between the two.
 */
package com.norlenex.nubo.feature.welcome;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.common.basetrackedactivites.BaseTrackedActivity;
import com.norlenex.nubo.feature.common.button.LoadingButtonView;
import com.norlenex.nubo.feature.login.LoginActivity;
import com.norlenex.nubo.feature.nocameralinked.NoCameraLinkedActivity;
import com.norlenex.nubo.feature.zones.activity.ZonesDashboardActivity;

import app.shake.ShakeDetector;
import app.shake.view.CameraSetupView;
import app.core.shared.feature.welcome.dialog.InfoDialog;
import app.core.shared.feature.welcome.presenter.CameraSetupPresenter;
import app.util.ThreadUtils;
import app.log.Logger;
import app.device.KeyboardUtils;
import app.device.SpannableUtils;
import com.google.android.gms.security.ProviderInstaller;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends BaseTrackedActivity implements CameraSetupView {
  /**
   * Request code sent with the runtime permission request that checkPermissions builds.
   */
  public static final int PERMISSION_REQUEST_CODE = 123;
  /**
   * Applied to both axes, so the expandable view grows to 40 times its size.
   */
  public static final int EXPAND_SCALE = 40;
  /**
   * Used both as the animation length and as the delay before the dashboard opens, so the activity
   * starts just as the expansion ends.
   */
  public static final int ANIMATION_DURATION_MS = 1000;
  private static final int EXIT_DELAY_MS = 3000;
  private static final String LOG_TAG = "WelcomeActivity";

  private SensorManager sensorManager;
  private ShakeDetector shakeListener;
  private Disposable shakeSubscription;
  private CameraSetupPresenter presenter;
  private LoadingButtonView loginButton;
  /**
   * Set by the first back press and cleared EXIT_DELAY_MS later; only a second press inside that
   * window exits.
   */
  private boolean exitPending;
  private View noAccountButton;

  public static Intent createIntent(Context context) {
    return new Intent(context, WelcomeActivity.class);
  }

  private boolean handleDebugLongPress(View v) {
    onDebugMenuOpened();
    return true;
  }

  private void expandAndOpenDashboard() {
    final View view = findViewById(R.id.expandable_view);

    resetButtonElevation();
    view.animate()
        .scaleX(EXPAND_SCALE)
        .scaleY(EXPAND_SCALE)
        .setDuration(ANIMATION_DURATION_MS)
        .start();

    // Posted on the animated view with the same 1000 ms delay rather than via an end listener, so
    // the timing depends on the two constants staying equal.
    view.postDelayed(new Runnable() {
      @Override public void run() {
        openZonesDashboard();
      }
    }, ANIMATION_DURATION_MS);
  }

  private void onDebugMenuOpened() {
  }

  private void startLoginAnimation() {
    // Returns early while the button reports loading, so repeated shakes or taps during the wait
    // don't schedule the presenter step a second time.
    if (loginButton.isLoading()) return;
    loginButton.startLoading();
    // Fixed 2000 ms pause between the loading animation starting and presenter.proceedAfterLogin.
    loginButton.postDelayed(new Runnable() {
      @Override
      public void run() {
        onLoginDelayFinished();
      }
    }, 2000);
  }

  private void openLogin() {
    startActivity(new Intent(this, LoginActivity.class));
  }

  private void startShakeSensor() {
    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    shakeListener = new ShakeDetector();
    // Accelerometer readings arrive at UI rate; ShakeDetector turns them into events on its
    // subject.
    sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);

    // observeOn puts onShakeDetected on the main thread, which it needs because it touches the
    // login button.
    shakeSubscription = shakeListener.getSubject()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe(new Consumer<String>() {
          @Override
          public void accept(String v) throws Exception {
            onShakeDetected(v);
          }
        });
  }

  private void initViews() {
    noAccountButton = findViewById(R.id.btn_no_account);
    // Hidden here, although setListeners still gives it a click listener.
    noAccountButton.setVisibility(View.GONE);

    loginButton = findViewById(R.id.login_button);

    // INVISIBLE keeps the logo's layout space while hiding it; the logo text starts empty.
    setLogoVisible(false);
    setLogoText("");
    findViewById(R.id.shake_to_demo_view).setVisibility(View.VISIBLE);
    findViewById(R.id.shake_to_demo_view).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onShakeDemoClicked(v);
      }
    });
  }

  private void requestPermissions(List<String> permissionsRequired) {
    ActivityCompat.requestPermissions(WelcomeActivity.this,
        permissionsRequired.toArray(new String[permissionsRequired.size()]),
        PERMISSION_REQUEST_CODE);
  }

  private void setListeners() {
    loginButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onLoginClicked(v);
      }
    });
    noAccountButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onNoAccountClicked(v);
      }
    });
    // Returning true from the long-click handler marks the event consumed, so no ordinary click
    // follows it.
    findViewById(R.id.activity_welcome_debug_menu_button).setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        return handleDebugLongPress(v);
      }
    });
  }

  private void showInfoDialog() {
    new InfoDialog(this).show();
  }

  private void showToast(@StringRes int message) {
    Toast t = Toast.makeText(this, getString(message), Toast.LENGTH_LONG);
    // Toast.getView can return null, in which case the centering step is skipped and the toast is
    // shown unchanged.
    TextView text = t.getView() == null ? null : t.getView().findViewById(android.R.id.message);
    if (text != null) text.setGravity(Gravity.CENTER);
    t.show();
  }

  private void stopShakeSensor() {
    // Relies on startShakeSensor having set both fields in onResume; calling this first would hit
    // null fields.
    sensorManager.unregisterListener(shakeListener);
    shakeSubscription.dispose();
  }

  private void openZonesDashboard() {
    startActivity(ZonesDashboardActivity.createIntent(this));
  }

  private void setLogoVisible(boolean visible) {
    View v = findViewById(R.id.eagle_eye_logo);
    v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }

  private void onShakeDemoClicked(View v) {
    startLoginAnimation();
  }

  private void resetExitPending() {
    exitPending = false;
  }

  private void showErrorAndEnableLogin(final int error) {
    showToast(error);
    // Re-enables the login button, which onResume always disables.
    loginButton.setButtonEnabled(true);
  }

  private void openNoCameraLinked() {
    startActivity(NoCameraLinkedActivity.createIntent(this));
  }

  private void checkPermissions() {
    List<String> permissionsRequired = new ArrayList<>();
    // Only denied permissions are collected; if both are already granted, no request is made.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)
      permissionsRequired.add(Manifest.permission.RECORD_AUDIO);
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
      permissionsRequired.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionsRequired.size() > 0) requestPermissions(permissionsRequired);
  }

  private void onLoginDelayFinished() {
    presenter.proceedAfterLogin();
  }

  private void onLoginClicked(View v) {
    openLogin();
  }

  @NonNull
  private String getBaseUrl() {
    return M2Application.getBaseUrl();
  }

  private void openSignUpPage() {
    // Sign-up is ignored while the loading animation runs.
    if (loginButton.isLoading()) return;
    // The base URL is used as a format pattern, with the localized Language string as its
    // argument.
    KeyboardUtils.openUrl(this, String.format(getBaseUrl(), getString(R.string.Language)));
  }

  private void onNoAccountClicked(View v) {
    openSignUpPage();
  }

  private void installTlsProvider() {
    // Only below Lollipop does it ask Play services to install an updated security provider,
    // asynchronously; success and failure are only logged, and any exception is caught and logged
    // so startup continues.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      try {
        ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
          @Override
          public void onProviderInstalled() {
            Logger.info(LOG_TAG, "onProviderInstalled: ");
          }

          @Override
          public void onProviderInstallFailed(int i, Intent intent) {
            Logger.info(LOG_TAG, "onProviderInstallFailed: " + i);
          }
        });
      } catch (Exception e) {
        Logger.error(LOG_TAG, "checkTls: ", e);
      }
    }
  }

  private void setLogoText(String text) {
    final TextView textView = findViewById(R.id.logo_text_view);
    textView.setText(text);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must come before setContentView, since Android rejects window features requested after
    // content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_welcome);
    presenter = new CameraSetupPresenter();

    initViews();
    setListeners();
    // Permissions are checked once per creation, not on every resume.
    checkPermissions();
  }

  @Override
  public void onPause() {
    super.onPause();
    stopShakeSensor();
    // The presenter is detached after the shake sensor stops, so no shake can reach it while
    // paused.
    presenter.detach();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Clears the application component's callback each time the screen returns to the foreground.
    M2Application.getAppComponent().setCallback(null);
    installTlsProvider();
    startShakeSensor();
    presenter.attach(this);
    // Login stays disabled after each resume until showErrorAndEnableLogin turns it back on.
    loginButton.setButtonEnabled(false);
  }

  @Override
  public void showErrorMessage(@StringRes final int error) {
    // Presenter callbacks start view work and activities, so each one is passed through
    // ThreadUtils.runOnMainThread.
    ThreadUtils.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        showErrorAndEnableLogin(error);
      }
    });
  }

  private void onShakeDetected(String v) throws Exception {
    startLoginAnimation();
  }

  private void resetButtonElevation() {
    // setElevation exists only from API 21, so both the button reset and the elevation change are
    // skipped on older devices.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      loginButton.resetState();
      noAccountButton.setElevation(0);
    }
  }

  @Override
  public void showNoCameraLinked() {
    ThreadUtils.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        openNoCameraLinked();
      }
    });
  }

  @Override
  public void showDashboard() {
    ThreadUtils.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        expandAndOpenDashboard();
      }
    });
  }

  @Override
  public void onBackPressed() {
    if (exitPending) {
      // Second press within the window: the activity finishes and System.exit(0) then ends the
      // whole process.
      finish();
      System.exit(0);
    } else {
      SpannableUtils.showToast(this, getString(R.string.PressAgainToExit), SpannableUtils.ToastDuration.Short);
      exitPending = true;
      // A Handler created on the main thread clears the flag after 3000 ms, so a press at second 4
      // shows the toast again instead of exiting.
      new Handler().postDelayed(new Runnable() {
        @Override public void run() {
          resetExitPending();
        }
      }, EXIT_DELAY_MS);
    }
  }
}
