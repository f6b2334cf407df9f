package com.norlenex.nubo.feature.zones.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.norlenex.nubo.R;

/**
 * The main screen: the account's zones.
 */
public class ZonesDashboardActivity extends AppCompatActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, ZonesDashboardActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zones_dashboard);
    }
}
