package com.norlenex.nubo.feature.nointernet;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.norlenex.nubo.R;
import com.norlenex.nubo.feature.splash.SplashActivity;

/**
 * Screen 4: the splash could not reach the cloud. Refresh starts the app again from the splash,
 * with the same launch extras.
 */
public class NoInternetActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);
        ((TextView) findViewById(R.id.error_message)).setText(getMessage());
        findViewById(R.id.no_internet_button).setOnClickListener(v -> {
            startActivity(SplashActivity.createStartIntentWithExtras(this, getIntent().getExtras()));
            finish();
        });
    }

    @StringRes
    protected int getMessage() {
        return R.string.NoInternetConnection;
    }
}
