package com.norlenex.nubo.feature.common.basetrackedactivites;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's screens without an action bar.
 */
public abstract class BaseTrackedActivity extends AppCompatActivity {
}
