/*
 * Shows a splash screen with a loading animation while it picks an authentication path, then hands
 * off to the next screen. Each onResume restarts the animation and handles the launch intent
 * again. A VIEW intent is a deep link: its access_token query parameter drives token
 * authentication after logout and a local cache clear. Any other intent goes through runWhenReady
 * and a TLS provider step to guest authentication. The authentication result code is mapped to a
 * screen ID and to whether a biometric check comes first, and the volatile isPaused flag stops
 * work while paused and after the first result.
 */
package com.norlenex.nubo.feature.splash;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.common.basetrackedactivites.BiometricCheckActivity;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import app.events.OAuthToken;
import app.device.KeyboardUtils;
import app.device.SpannableUtils;
import app.log.Logger;
import shared.mobile.app.navigation.Navigator;
import shared.mobile.app.session.authentication.AccessTokenAuthenticationTask;
import app.login.AuthenticationTask;
import shared.mobile.app.session.authentication.GuestAuthenticationTask;
import shared.mobile.app.ui.common.dialog.AlertDialogBuilder;

public class SplashActivity extends BiometricCheckActivity
{
    /**
     * Passed as the first argument of GooglePlayServicesUtil.getErrorDialog.
     */
    private static final int DIALOG_REQUEST_CODE = 100;
    /**
     * Passed as the third argument of GooglePlayServicesUtil.getErrorDialog.
     */
    private static final int BIOMETRIC_REQUEST_CODE = 1234;
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String ACCESS_TOKEN_KEY = "access_token";

    private static final String TAG = "SplashActivity";
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private volatile boolean isPaused;

    /**
     * Extras from a non-VIEW intent, forwarded to whichever screen opens next; the deep-link path
     * does not update them.
     */
    private Bundle launchExtras;

    /**
     * Kept so onPause can dismiss it if it is still showing.
     */
    private Dialog notificationDialog;
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static Intent createStartIntent(Context context)
    {
        // Null extras give a plain intent for this activity.
        return createStartIntentWithExtras(context, null);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static Intent createStartIntentWithExtras(Context context, Bundle extras)
    {
        Intent intent = new Intent(context, SplashActivity.class);

        if (extras != null)
        {
            intent.putExtras(extras);
        }
        return intent;
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, so this call sits
        // between them.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_splash_screen);

        hideBrandLogo(findViewById(R.id.eagle_eye_logo));

        // Runs once per creation, not on every resume.
        checkNotificationsEnabled();
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onPause()
    {
        super.onPause();

        // Set first so any authentication result that arrives while paused is dropped.
        isPaused = true;

        if (notificationDialog != null && notificationDialog.isShowing())
        {
            notificationDialog.dismiss();
        }
        hideLoadingAnimation();
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onResume()
    {
        super.onResume();

        // handleIntent runs on every resume, so coming back to this activity starts authentication
        // again from the same intent.
        isPaused = false;

        showLoadingAnimation();
        handleIntent(getIntent());
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void hideBrandLogo(View logoView)
    {
        logoView.setVisibility(View.INVISIBLE);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void checkNotificationsEnabled()
    {
        // The dialog appears only when KeyboardUtils reports that notifications are unavailable.
        if (!KeyboardUtils.areNotificationsAvailable(this))
            {
                showNotificationsDialog();
            }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void showNotificationsDialog()
    {
        notificationDialog = GooglePlayServicesUtil.getErrorDialog(DIALOG_REQUEST_CODE, this, BIOMETRIC_REQUEST_CODE);

        // Dismissing the dialog shows a long toast.
        notificationDialog.setOnDismissListener(dialog -> SplashActivity.this.onNotificationsDismissed(dialog));

        notificationDialog.show();
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void onNotificationsDismissed(DialogInterface dialog)
    {
        SpannableUtils.showToast(this, getString(R.string.NotificationsUnavailable), SpannableUtils.ToastDuration.Long);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void showLoadingAnimation()
    {
        try
        {
            ImageView animationView = findViewById(R.id.activity_splash_animation_view);

            animationView.setImageResource(R.drawable.loading_animation_grey);
            animationView.setVisibility(View.VISIBLE);
            // Starting is posted to the view's queue so the AnimationDrawable starts once the view
            // is ready. A drawable that is not an AnimationDrawable throws ClassCastException,
            // which is logged.
            animationView.post(((AnimationDrawable) animationView.getDrawable())::start);
        }
        catch (ClassCastException e)
        {
            Logger.error(TAG, "showLoadingAnimation: ", e);
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void hideLoadingAnimation()
    {
        try
        {
            ImageView animationView = findViewById(R.id.activity_splash_animation_view);

            ((AnimationDrawable) animationView.getDrawable()).setVisible(false, false);

            animationView.setVisibility(View.GONE);
        }
        catch (ClassCastException e)
        {
            Logger.error(TAG, "showLoadingAnimation: ", e);
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void handleIntent(Intent intent)
    {
        // Three paths: a null intent goes to guest authentication via runWhenReady; a VIEW intent
        // goes to the deep link at once, without runWhenReady; any other intent saves its extras
        // first and then goes to guest authentication.
        if (intent == null)
        {
            runWhenReady(this::onStartWithoutIntent);
        }
        else
        if (Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            handleDeepLink(intent.getData());
        }
        else
        {
            launchExtras = intent.getExtras();

            runWhenReady(this::onStartWithExtras);
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void onStartWithoutIntent()
    {
        // Same steps as onStartWithExtras; those extras matter only through launchExtras, saved in
        // handleIntent.
        installTlsThen(this::startGuestAuthentication);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void onStartWithExtras()
    {
        installTlsThen(this::startGuestAuthentication);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void handleDeepLink(Uri authUri)
    {
        OAuthToken oauthToken = parseOAuthToken(authUri);

        // The token is processed only in the logout callback, so the cache clear and the temporary
        // token come after the old session ends.
        M2Application.getAccountManager().logout(() -> SplashActivity.this.processOAuthToken(oauthToken));
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private OAuthToken parseOAuthToken(Uri authUri)
    {
        // Uri.getQueryParameter returns null when the parameter is missing, so the token can hold
        // a null value.
        String accessTokenValue = authUri.getQueryParameter(ACCESS_TOKEN_KEY);

        return new OAuthToken(accessTokenValue);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void processOAuthToken(OAuthToken oauthToken)
    {
        Logger.info(TAG, "processUri()::Logout completed");

        // The temporary token is set before AccessTokenAuthenticationTask runs so the task can
        // pick it up.
        M2Application.getLocalCache().clear();
        M2Application.getAccountManager().setTemporaryToken(oauthToken);

        runAuthenticationTask(new AccessTokenAuthenticationTask());
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void startGuestAuthentication()
    {
        runAuthenticationTask(new GuestAuthenticationTask());
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void runAuthenticationTask(AuthenticationTask task)
    {
        if(isPaused)
        {
            return;
        }
        M2Application.getAuthenticationManager().authenticate(task, this::onAuthenticationResult);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @f.a.a_2
    private void onAuthenticationResult(int accessResult)
    {
        // Only the first result is acted on: isPaused is set to true here, so later callbacks
        // return until onResume clears it.
        if(isPaused)
        {
            return;
        }
        boolean useBiometric = false;

        isPaused = true;

        // Any code not listed opens screen 3 without a biometric check. For example, code 1 sets
        // biometric and screen 2, while code 5 falls through to screen 3 directly.
        int screenId = 3;

        switch(accessResult)
        {
            case 0:
                useBiometric = true;
                screenId = 8;
                break;

            case 1:
                useBiometric = true;
                screenId = 2;
                break;

            case 4:
                screenId = 4;
                break;

            case 7:
                useBiometric = true;
                screenId = 7;
                break;

            case 10:
                screenId = 5;
                break;
        }
        final int finalScreenId = screenId;
        final boolean finalUseBiometric = useBiometric;

        // Navigation is posted to the UI thread.
        runOnUiThread(()-> openScreen(finalUseBiometric, finalScreenId));
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void openScreen(boolean useBiometric, int screenId)
    {
        if(useBiometric)
        {
            // The screen opens behind a biometric check.
            startScreenWithBiometricCheck(screenId, launchExtras);
        }
        else
            {
                Navigator.INSTANCE.startScreen(screenId, launchExtras);
            }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void showTlsError()
    {
        // Pressing Continue goes on to guest authentication despite the TLS error.
        new AlertDialogBuilder(this)
                .setTitle(getString(R.string.Error))
                .setMessage(getString(R.string.TlsError))
                .setPositiveButton(getString(R.string.Continue))
                .setPositiveAction(SplashActivity.this::startGuestAuthentication)
                .build()
                .show();
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void installTlsThen(Runnable runnable)
    {
        // The provider install runs only below Lollipop. Because runnable.run is inside the try,
        // any exception from the install or from starting authentication is logged and the TLS
        // error dialog is shown on the UI thread.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                ProviderInstaller.installIfNeeded(this);

                runnable.run();
            }
            catch(Exception e)
            {
                Logger.error(TAG, "installTls: ", e);

                runOnUiThread(SplashActivity.this::showTlsError);
            }
        }
        else
        {
            runnable.run();
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed()
    {
        // Disable "Back" button...
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
}
