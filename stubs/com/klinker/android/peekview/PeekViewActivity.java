// Stand-in for the PeekView library's activity (com.klinker.android.peekview), which no registry
// serves: the zones dashboard's host must be one; the app calls none of its peek members.
package com.klinker.android.peekview;

import androidx.appcompat.app.AppCompatActivity;

public class PeekViewActivity extends AppCompatActivity {
}
