/*
 * Runs a login screen: it validates the email and password fields, passes them to the
 * application's authentication service, and turns the numeric result into an error message, a
 * navigation, or an expanding-background animation followed by a delayed screen change. onCreate
 * builds the views and wires the listeners. onResume creates the Handler that the success path
 * posts to and resets the button and session, while onPause drops any pending posts. A global
 * layout listener keeps the login button and the expandable background vertically centred on the
 * button holder. Back navigation restarts the welcome screen in a fresh task instead of finishing
 * normally.
 */
package com.norlenex.nubo.feature.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.common.basetrackedactivites.BaseTrackedActionBarActivity;
import com.norlenex.nubo.feature.resetpassword.ResetPasswordActivity;
import com.norlenex.nubo.feature.welcome.WelcomeActivity;

import lib.core.thread.BackgroundRunner;
import shared.mobile.app.ui.widget.button.ButtonView;
import shared.mobile.app.ui.widget.button.PurpleButtonView;
import shared.mobile.app.navigation.Navigator;
import app.login.DemoLoginTask;
import app.device.FormValidator;
import app.device.KeyboardUtils;

public class LoginActivity extends BaseTrackedActionBarActivity
        implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Duration of the background scale animation started on a successful login.
     */
    private static final int ANIMATION_DURATION_MS = 1000;
    /**
     * Navigation waits this long after the expand animation starts, so the 1000 ms expansion ends
     * about 500 ms before the screen changes.
     */
    private static final int LOGIN_DELAY_MS = 1_500;

    /**
     * Passed unchanged to FormValidator.onFocusChanged for both fields.
     */
    private static final int VALIDATION_FLAGS = 64;
    private RelativeLayout mRootView;
    private View mExpandableBackground;
    private PurpleButtonView mLoginButton;
    private TextView mPassError, mEmailError;
    private ImageView mEmailTag, mPassTag, mPassEye;
    private EditText mEmailField, mPasswordField;
    private View mLoginBtnHolder, mEmailUnderline, mPasswordUnderline, mForgotPass;
    /**
     * Starts true only so that the toggle call in setupViews flips it to false and masks the
     * password; after that it mirrors whether the password is shown as plain text.
     */
    private boolean mPasswordVisible = true; // default is true;
    /**
     * Created anew in each onResume and cleared in onPause, so a delayed navigation posted after a
     * successful login is dropped if the screen pauses first.
     */
    private Handler mHandler;
    private Context mContext;

    @Override
    public void onBackPressed() {
        // There is no super call: instead of finishing, the welcome screen is started with
        // CLEAR_TASK plus NEW_TASK, which wipes the current task and leaves the welcome screen as
        // its only activity.
        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mContext = this;
        setupViews();
        setListeners();
    }

    /**
     * Runs on every layout pass of the root view. It reads the holder's on-screen Y and centres
     * both the background and the button on it, e.g. a holder at Y 800 and a 120 px button put the
     * button at Y 740.
     */
    @Override
    public void onGlobalLayout() {
        int[] buttonLocationOnScreen = {0, 0};
        mLoginBtnHolder.getLocationOnScreen(buttonLocationOnScreen);
        mExpandableBackground.setY(buttonLocationOnScreen[1]
                - (mExpandableBackground.getHeight() / 2));
        mLoginButton.getView().setY(buttonLocationOnScreen[1]
                - (mLoginButton.getView().getHeight() / 2));
    }

    @Override
    public void onPause() {
        super.onPause();
        // mHandler is null only before the first onResume.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mHandler = new Handler();
        // The login button and the session manager are reset each time the screen becomes visible.
        mLoginButton.reset(false);
        M2Application.getSessionManager().reset();
    }

    public void setListeners() {
        mLoginButton.setOnClickListener(this::onLoginClicked);
        mPassEye.setOnClickListener(this::onPasswordEyeClicked);
        mForgotPass.setOnClickListener(this::onForgotPasswordClicked);
        mEmailField.setOnFocusChangeListener(this::onEmailFocusChanged);
        mPasswordField.setOnFocusChangeListener(this::onPasswordFocusChanged);
        // Enter or Done on the password field takes the same path as tapping the button.
        mPasswordField.setOnEditorActionListener(this::onEditorAction);
        findViewById(R.id.activity_login_back_button).setOnClickListener(this::onBackClicked);
    }

    public void showErrorMessage(String message) {
        // Hands the view update to BackgroundRunner.run; showErrorRes and outside callers both
        // pass through here.
        BackgroundRunner.run(() -> {
            showError(message);
        });
    }

    /**
     * Shows one message under the password field and marks both underlines, because an
     * authentication failure is not tied to a single field.
     */
    private void showError(final String errorMessage) {
        mPassError.setText(errorMessage);
        mPassError.setVisibility(View.VISIBLE);
        FormValidator.setUnderlineError(mEmailUnderline);
        FormValidator.setUnderlineError(mPasswordUnderline);
    }

    /**
     * Despite the name, this resets the error state: it clears both underline errors and hides the
     * error view, leaving the invalid-password text loaded but invisible.
     */
    public void showInvalidPassword() {
        FormValidator.clearUnderlineError(mEmailUnderline);
        FormValidator.clearUnderlineError(mPasswordUnderline);
        mPassError.setVisibility(View.INVISIBLE);
        mPassError.setText(getString(R.string.InvalidPassword));
    }

    private void setupViews() {
        mRootView = (RelativeLayout)findViewById(R.id.login_screen_rootview);
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        setSupportActionBar( (Toolbar)findViewById(R.id.activity_login_top_bar) );
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
        }
        mPassEye = (ImageView)findViewById(R.id.login_password_eye);
        mEmailField = (EditText)findViewById(R.id.login_email);
        mPasswordField = (EditText)findViewById(R.id.login_password);
        // The input type is set before togglePasswordVisibility. Because mPasswordVisible starts
        // true, that first toggle applies the masking transformation.
        mPasswordField.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD
        );
        togglePasswordVisibility( );
        mEmailTag = (ImageView)findViewById(R.id.login_email_tag);
        mPassTag = (ImageView)findViewById(R.id.login_pass_tag);
        mEmailUnderline = findViewById(R.id.login_email_underline);
        mPasswordUnderline = findViewById(R.id.login_pass_underline);
        mPassError = (TextView)findViewById(R.id.login_pass_error);
        mEmailError = (TextView)findViewById(R.id.login_email_error);
        mExpandableBackground = findViewById(R.id.expandable_background);
        mLoginBtnHolder = findViewById(R.id.login_button_holder);

        // Wraps the purple button container; the button's label, progress, reset, click and expand
        // preparation all go through this object.
        mLoginButton = new ButtonView((ViewGroup)findViewById(R.id.layout_purple_button_container));
        mLoginButton.setLabel(getString(R.string.Login));
        mForgotPass =  findViewById(R.id.login_forgot_password);
        // INVISIBLE keeps the link's space in the layout.
        mForgotPass.setVisibility(View.INVISIBLE);
        showAppVersion();
    }

    /**
     * Both validators run before their results are combined, so each field shows its own error
     * even when the other field fails.
     */
    private boolean validateInputs() {
        boolean emailValid = FormValidator.validate(mContext, mEmailField, null,
                mEmailUnderline, mEmailError, FormValidator.FieldType.EMAIL_FIELD, false, 0);
        boolean passValid = FormValidator.validate(mContext, mPasswordField, null,
                mPasswordUnderline, mPassError, FormValidator.FieldType.PASSWORD_FIELD, false, 0);
        return emailValid && passValid;
    }

    private void onLoginSuccess() {
        animateExpand();
        // Navigation is posted on mHandler, so onPause cancels it if the user leaves during the
        // animation.
        mHandler.postDelayed(() -> Navigator.INSTANCE.startScreen(8), LOGIN_DELAY_MS);
    }

    private void onLoginClicked(View button) {
        attemptLogin();
    }

    private void onPasswordEyeClicked(View view) {
        togglePasswordVisibility();
    }

    private void onForgotPasswordClicked(View btn) {
        openResetPassword();
    }

    private void onEmailFocusChanged(View view, boolean hasFocus) {
        FormValidator.onFocusChanged(
                mContext,
                hasFocus,
                FormValidator.FieldType.EMAIL_FIELD,
                mEmailTag,
                mEmailField,
                mEmailUnderline,
                mEmailError,
                null,
                VALIDATION_FLAGS
        );
    }

    private void onPasswordFocusChanged(View view, boolean hasFocus) {
        FormValidator.onFocusChanged(
                mContext,
                hasFocus,
                FormValidator.FieldType.PASSWORD_FIELD,
                mPassTag,
                mPasswordField,
                mPasswordUnderline,
                mPassError,
                null,
                VALIDATION_FLAGS
        );
    }

    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Fires for a hardware Enter key event or the soft keyboard's Done action. Returning false
        // leaves the action unconsumed, so the editor's default handling still runs.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                || actionId == EditorInfo.IME_ACTION_DONE) {
            mLoginButton.click();
        }
        return false;
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Wraps onLoginSuccess in runOnUiThread because it animates views and posts to mHandler. The
     * authentication callback calls this rather than calling onLoginSuccess directly.
     */
    private void onLoginSuccessOnUi() {
        runOnUiThread(this::onLoginSuccess);
    }

    private void attemptLogin() {
        // Errors are reset and focus is cleared before validation, so validation's own error
        // display starts from a clean state.
        hideKeyboardAndResetErrors();
        boolean isValid = validateInputs();
        if (isValid) {
            // Progress is shown only when both fields pass; otherwise the validator's field errors
            // stay visible and nothing is sent.
            mLoginButton.showProgress();
            performLogin(mEmailField.getText().toString(), mPasswordField.getText().toString());
        }
    }

    private void performLogin(String email, String password) {
        DemoLoginTask task = new DemoLoginTask(email, password);
        // The callback reports the login outcome as a numeric result code
        M2Application.getAuthentication().authenticate(task, result -> {
            // Result 0 leads to the success animation, and 7 and 1 navigate directly. Listed
            // failure codes show their own message, and any unlisted code falls to the generic
            // error. Only the error cases reset the button; the navigation cases leave it showing
            // progress.
            switch (result) {
                case 0:
                    onLoginSuccessOnUi();
                    break;
                case 5:
                    showErrorRes(R.string.UserCouldNotBeFound);
                    break;
                case 6:
                    showErrorRes(R.string.PasswordDoesntMatch);
                    break;
                case 4:
                    showErrorRes(R.string.NoInternetConnection);
                    break;
                case 7:
                    Navigator.INSTANCE.startScreen(7);
                    break;
                case 1:
                    navigateToNextScreen();
                    break;
                case 8:
                    showErrorRes(R.string.BlockedUserError);
                    break;
                default:
                    showErrorRes(R.string.AnErrorOccuredPleaseTryAgain);
            }
        });
    }

    /**
     * Every failure in performLogin goes through here, so the message is shown and the button is
     * reset for another attempt.
     */
    private void showErrorRes(@StringRes int error) {
        showErrorMessage(getString(error));
        mLoginButton.reset(true);
    }

    private void clearFocusFields() {
        mEmailField.clearFocus();
        mPasswordField.clearFocus();
    }

    /**
     * showInvalidPassword is used here only to reset errors before a new attempt.
     */
    private void hideKeyboardAndResetErrors() {
        KeyboardUtils.hideKeyboard(mContext);
        showInvalidPassword();
        clearFocusFields();
    }

    private void showAppVersion() {
        TextView tvVersion = (TextView) findViewById(R.id.app_version_text_view);
        tvVersion.setText(String.format("%s : %s",
                getString(R.string.AppVersion),
                "21.6.4"
        ));
    }

    private void animateExpand() {
        // The operands are ints, so the ratio is computed in integer arithmetic before widening to
        // float: a 2000 px root and a 200 px background give 4000 / 200 = 20. scaleXBy and
        // scaleYBy then add this to the current scale.
        float scale = mRootView.getHeight() * 2 / mExpandableBackground.getHeight();
        mLoginButton.prepareExpand();
        // Makes the background opaque before growing it across the screen.
        mExpandableBackground.setAlpha(1f);
        mExpandableBackground.animate().scaleXBy( scale )
                .scaleYBy( scale )
                .setDuration(ANIMATION_DURATION_MS)
                .start();
    }

    private void navigateToNextScreen() {
        Navigator.INSTANCE.startScreen(2, null);
    }

    private void openResetPassword() {
        Intent resetPasswordIntent = new Intent(this, ResetPasswordActivity.class);
        String email = mEmailField.getText().toString();
        // The current email text, empty if nothing was typed, is passed under the "EMAIL ADDRESS"
        // key.
        resetPasswordIntent.putExtra("EMAIL ADDRESS", email);
        startActivity(resetPasswordIntent);
    }

    private void togglePasswordVisibility() {
        // Each branch flips the eye selection, the transformation and the flag together. After
        // each swap the selection is moved to the end, so the cursor sits after the last
        // character.
        if (mPasswordVisible) {
            mPassEye.setSelected(false);
            mPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mPasswordField.setSelection( mPasswordField.length() );
            mPasswordVisible = false;
        } else {
            mPassEye.setSelected(true);
            mPasswordField.setTransformationMethod( HideReturnsTransformationMethod.getInstance() );
            mPasswordField.setSelection( mPasswordField.length() );
            mPasswordVisible = true;
        }
    }
}
