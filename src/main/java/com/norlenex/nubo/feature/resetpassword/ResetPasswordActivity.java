/*
 * Prefills the email field from the intent's "EMAIL ADDRESS" extra and, on each send tap, asks the
 * user service to reset the password for the trimmed address. The result is shown as a message on
 * the main thread: a sent note on success and a generic retry note on any error. Each tap starts a
 * new request, and all pending requests are cleared when the screen is destroyed.
 */
package com.norlenex.nubo.feature.resetpassword;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * Asks the cloud to mail a password reset link to the address typed on the login screen.
 */
public class ResetPasswordActivity extends AppCompatActivity {

    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        EditText email = findViewById(R.id.reset_password_email);
        TextView message = findViewById(R.id.reset_password_message);
        email.setText(getIntent().getStringExtra("EMAIL ADDRESS"));
        findViewById(R.id.reset_password_send).setOnClickListener(v -> disposables.add(
                M2Application.getApiClient().getUserService().resetPassword(email.getText().toString().trim())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> message.setText(R.string.ResetPasswordSent),
                                error -> message.setText(R.string.AnErrorOccuredPleaseTryAgain))));
    }

    @Override
    protected void onDestroy() {
        // clear cancels pending requests so no callback sets text after destruction; unlike
        // dispose, it leaves the composite able to take new subscriptions.
        disposables.clear();
        super.onDestroy();
    }
}
