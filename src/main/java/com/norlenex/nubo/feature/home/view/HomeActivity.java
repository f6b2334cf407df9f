package com.norlenex.nubo.feature.home.view;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Placeholder for the zone home screen (owner's area), so that Navigator ids 1 and 6 have a screen.
 */
public class HomeActivity extends AppCompatActivity {
}
