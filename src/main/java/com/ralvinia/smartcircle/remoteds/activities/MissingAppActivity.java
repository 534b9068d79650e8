/*
 * Full-screen screen that reads the "PackageName" intent extra and puts it into the
 * label_missing_app message; its button finishes the activity.
 */
package com.ralvinia.smartcircle.remoteds.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import base.BaseActivity;

import com.ralvinia.smartcircle.remoteds.R;

/**
 * Tells that the app a campaign wants to open is not installed; OK or Back closes it.
 */
public class MissingAppActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missing_app);
        // The root goes to BaseActivity before initWindow, so the immersive flags and the
        // visibility listener land on this view instead of the decor view.
        View root = findViewById(R.id.missingAppLayout);
        initMainView(root);
        initWindow(true);
        initNavigation();

        String packageName = getIntent().getStringExtra("PackageName");
        TextView message = findViewById(R.id.missingAppMessage);
        // A missing extra becomes an empty string, so the message never shows the word "null".
        message.setText(getString(R.string.label_missing_app, packageName == null ? "" : packageName));
        findViewById(R.id.missingAppButton).setOnClickListener(view -> finish());
    }
}
