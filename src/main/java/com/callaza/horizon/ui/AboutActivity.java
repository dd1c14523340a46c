/*
 * Fills the about screen's version line from string resources and the build configuration.
 */
package com.callaza.horizon.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.callaza.horizon.BuildConfig;
import com.callaza.horizon.pro.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView versionView = findViewById(R.id.about_version);
        // about_version is a format string that takes the app name first and the build's version
        // name second.
        versionView.setText(getString(R.string.about_version, getString(R.string.app_name), BuildConfig.VERSION_NAME));
    }
}
