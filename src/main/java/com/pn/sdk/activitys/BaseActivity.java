package com.pn.sdk.activitys;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the SDK's activities: AppCompat, for the support fragment manager and AlertDialog.
 */
public class BaseActivity extends AppCompatActivity {
}
