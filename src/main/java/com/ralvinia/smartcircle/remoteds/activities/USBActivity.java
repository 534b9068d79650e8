/*
 * Logs its creation under tag RDSUSB, reads the launching intent without using it, and finishes at
 * once in onCreate.
 */
package com.ralvinia.smartcircle.remoteds.activities;

import base.BaseActivity;
import timber.log.Timber;

import android.os.Bundle;
import android.util.Log;

public class USBActivity extends BaseActivity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("RDSUSB", "USBActivity onCreate");
        try {
            getIntent();
        } catch (Exception ex) {
            Timber.e(ex);
        }
        finish();
    }
}
