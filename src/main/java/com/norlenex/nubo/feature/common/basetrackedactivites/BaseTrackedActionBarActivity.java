package com.norlenex.nubo.feature.common.basetrackedactivites;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's screens that set their own toolbar as the action bar.
 */
public abstract class BaseTrackedActionBarActivity extends AppCompatActivity {

    public void navigateBack() {
        onBackPressed();
    }
}
