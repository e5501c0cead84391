/*
 * Shows three check boxes, each tied to one key of the private "MainActivity" preferences file: it
 * shows the stored value, and any change is written straight back, so no separate save step is
 * needed.
 */
package com.obnenor.flavio.flashlight;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The settings of the popup menu as check boxes, on the preferences file that MainActivity's
 * getPreferences uses, with the same defaults.
 */
public class SettingsActivity extends AppCompatActivity {
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        prefs = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        bindCheckBox(R.id.lightStart, "lightStart", false);
        bindCheckBox(R.id.lightStop, "lightStop", true);
        bindCheckBox(R.id.sound, "sound", true);
    }

    /**
     * The box starts from the stored value, or from the default when the key was never written.
     * Each toggle writes at once with commit, which returns only after the file is written.
     */
    private void bindCheckBox(int id, String key, boolean defaultValue) {
        CheckBox checkBox = findViewById(id);
        checkBox.setChecked(prefs.getBoolean(key, defaultValue));
        checkBox.setOnCheckedChangeListener((view, checked) -> prefs.edit().putBoolean(key, checked).commit());
    }
}
