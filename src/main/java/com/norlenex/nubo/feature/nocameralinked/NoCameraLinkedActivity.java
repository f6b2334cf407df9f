/*
 * Shown to an account with no camera. Its only control logs out through the account manager, and
 * the callback passed to logout then opens screen 3 through the navigator.
 */
package com.norlenex.nubo.feature.nocameralinked;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.norlenex.nubo.R;
import com.norlenex.nubo.application.M2Application;

import shared.mobile.app.navigation.Navigator;

/**
 * Shown to an account that has no camera yet; it can only log out from here.
 */
public class NoCameraLinkedActivity extends AppCompatActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, NoCameraLinkedActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_camera_linked);
        findViewById(R.id.no_camera_linked_logout).setOnClickListener(v ->
                M2Application.getAccountManager().logout(() -> Navigator.INSTANCE.startScreen(3)));
    }
}
