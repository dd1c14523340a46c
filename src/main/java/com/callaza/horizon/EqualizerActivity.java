/*
 * Edits equalizer settings without playing audio. A silent Equalizer on a fresh session supplies
 * the band frequencies, the level range and the presets, and the slider positions are mapped onto
 * that range. The preset spinner and the band sliders drive each other. Moving a slider switches
 * the spinner to custom, while picking a preset moves the sliders without triggering that switch.
 * Each change is saved to the preferences, and band changes are also broadcast as levels.
 */
package com.callaza.horizon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.callaza.horizon.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The equalizer screen: presets, five bands, bass boost, virtualizer, volume and the on/off switch.
 * The choices are kept in the preferences MusicService reads when it sets up its players
 * ("current_preset", "slider_one".."slider_five", "bass", "virtualizer", "volume", "equalizer_enabled"); band levels,
 * volume and the switch also reach the running service at once as local broadcasts.
 */
public class EqualizerActivity extends AppCompatActivity {
    /**
     * Parallel arrays indexed by band number: preference key, default slider step, slider view and
     * label view.
     */
    private static final String[] BAND_KEYS = {"slider_one", "slider_two", "slider_three", "slider_four", "slider_five"};
    /**
     * The defaults are slider steps from 0 to 100, not band levels.
     */
    private static final int[] BAND_DEFAULTS = {60, 50, 50, 50, 60};
    private static final int[] BAND_SEEK_BARS = {R.id.equalizer_band_1, R.id.equalizer_band_2,
            R.id.equalizer_band_3, R.id.equalizer_band_4, R.id.equalizer_band_5};
    private static final int[] BAND_LABELS = {R.id.equalizer_band_1_label, R.id.equalizer_band_2_label,
            R.id.equalizer_band_3_label, R.id.equalizer_band_4_label, R.id.equalizer_band_5_label};

    private SharedPreferences preferences;
    private LocalBroadcastManager localBroadcastManager;
    /** Plays nothing: its own audio session gives the device's bands and presets. */
    private Equalizer equalizer;
    /**
     * The lowest band level in millibels, which is step 0 of every slider.
     */
    private short minLevel;
    /** Band level per slider step: sliders run 0-100 over the band level range, as in MusicService. */
    private int scale;
    private Spinner presetSpinner;
    private final SeekBar[] bandSeekBars = new SeekBar[BAND_KEYS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Priority 0 on a newly generated session, so it is attached to no player.
        equalizer = new Equalizer(0, audioManager.generateAudioSessionId());
        short[] range = equalizer.getBandLevelRange();
        minLevel = range[0];
        // Integer division: a range of -1500 to 1500 gives 3000 / 100 = 30 per step, and a range
        // under 100 gives 0.
        scale = (range[1] - range[0]) / 100;

        SwitchCompat equalizerSwitch = findViewById(R.id.equalizer_switch);
        // The switch defaults to on when no choice is stored.
        equalizerSwitch.setChecked(preferences.getBoolean("equalizer_enabled", true));
        equalizerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("equalizer_enabled", isChecked).apply();
                // One action for each state, with no extra.
                localBroadcastManager.sendBroadcast(new Intent(isChecked
                        ? "com.callaza.horizon.ENABLE_EQUALIZER" : "com.callaza.horizon.DISABLE_EQUALIZER"));
            }
        });

        for (int band = 0; band < BAND_KEYS.length; band++) {
            TextView bandLabel = findViewById(BAND_LABELS[band]);
            // getCenterFreq gives milliHertz, so dividing by 1000 shows Hz; for example, 60000
            // shows as 60.
            bandLabel.setText(getString(R.string.equalizer_band_frequency, equalizer.getCenterFreq((short) band) / 1000));
            bandSeekBars[band] = findViewById(BAND_SEEK_BARS[band]);
            // Set before the listener is attached, so restoring the stored position sends nothing.
            bandSeekBars[band].setProgress(preferences.getInt(BAND_KEYS[band], BAND_DEFAULTS[band]));
            final int thisBand = band;
            bandSeekBars[band].setOnSeekBarChangeListener(new SeekBarListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only changes made by the user count; the positions that useCustomBands and
                    // usePreset set would otherwise mark the curve custom again.
                    if (fromUser) {
                        onBandMoved(thisBand, progress);
                    }
                }
            });
        }

        presetSpinner = findViewById(R.id.equalizer_presets);
        List<String> presetNames = new ArrayList<>();
        presetNames.add(getString(R.string.equalizer_custom));
        // The device's preset count and names come from the silent equalizer.
        for (short preset = 0; preset < equalizer.getNumberOfPresets(); preset++) {
            presetNames.add(equalizer.getPresetName(preset));
        }
        ArrayAdapter<String> presetAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, presetNames);
        presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        presetSpinner.setAdapter(presetAdapter);
        // Entry 0 is the custom curve of the sliders, entry n the device's preset n - 1.
        presetSpinner.setSelection(preferences.getInt("current_preset", -1) + 1, false);
        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection lands here, whether made by hand or in code, including the
                // switch to custom after a slider moves.
                if (position == 0) {
                    useCustomBands();
                } else {
                    usePreset((short) (position - 1));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final TextView bassLabel = findViewById(R.id.bass_label);
        SeekBar bassSeekBar = findViewById(R.id.bass_seekbar);
        // Bass is stored as raw progress; the default 550 shows as 55.
        bassSeekBar.setProgress(preferences.getInt("bass", 550));
        bassLabel.setText(getString(R.string.equalizer_bass, bassSeekBar.getProgress() / 10));
        bassSeekBar.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                bassLabel.setText(getString(R.string.equalizer_bass, progress / 10));
                // Saved on every move, with no broadcast.
                preferences.edit().putInt("bass", progress).apply();
            }
        });

        final TextView virtualizerLabel = findViewById(R.id.virtualizer_label);
        SeekBar virtualizerSeekBar = findViewById(R.id.virtualizer_seekbar);
        // The default 100 shows as 10.
        virtualizerSeekBar.setProgress(preferences.getInt("virtualizer", 100));
        virtualizerLabel.setText(getString(R.string.equalizer_virtualizer, virtualizerSeekBar.getProgress() / 10));
        virtualizerSeekBar.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                virtualizerLabel.setText(getString(R.string.equalizer_virtualizer, progress / 10));
                preferences.edit().putInt("virtualizer", progress).apply();
            }
        });

        final TextView volumeLabel = findViewById(R.id.volume_label);
        SeekBar volumeSeekBar = findViewById(R.id.volume_seekbar);
        // Stored as a gain from 0 to 1; the default 1.0 puts the slider at 100.
        volumeSeekBar.setProgress(Math.round(preferences.getFloat("volume", 1f) * 100));
        volumeLabel.setText(getString(R.string.equalizer_volume, volumeSeekBar.getProgress()));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                volumeLabel.setText(getString(R.string.equalizer_volume, progress));
                // For example, progress 75 is stored and sent as 0.75.
                float volume = progress / 100f;
                preferences.edit().putFloat("volume", volume).apply();
                Intent volumeIntent = new Intent("com.callaza.horizon.VOLUME");
                volumeIntent.putExtra("volume", volume);
                localBroadcastManager.sendBroadcast(volumeIntent);
            }
        });
    }

    /**
     * A moved slider makes the curve custom: the curve as shown is kept in the slider preferences
     * and the band's level is sent.
     */
    private void onBandMoved(int band, int progress) {
        // All five positions are saved, not only the moved one, since a preset may have set the
        // others without saving them.
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < BAND_KEYS.length; i++) {
            editor.putInt(BAND_KEYS[i], bandSeekBars[i].getProgress());
        }
        // Written in the same edit as the positions, marking the curve as custom.
        editor.putInt("current_preset", -1).apply();
        // For example, step 50 with scale 30 and minimum -1500 gives level 0.
        sendBandLevel(band, (short) (progress * scale + minLevel));
        if (presetSpinner.getSelectedItemPosition() != 0) {
            // Selecting custom triggers the spinner listener, which runs useCustomBands and
            // resends all bands from the positions just saved.
            presetSpinner.setSelection(0);
        }
    }

    /**
     * Restores the saved custom curve onto the sliders and sends every band's level.
     */
    private void useCustomBands() {
        // -1 is the stored marker for the custom curve.
        preferences.edit().putInt("current_preset", -1).apply();
        for (int band = 0; band < BAND_KEYS.length; band++) {
            int progress = preferences.getInt(BAND_KEYS[band], BAND_DEFAULTS[band]);
            bandSeekBars[band].setProgress(progress);
            sendBandLevel(band, (short) (progress * scale + minLevel));
        }
    }

    /** Sends the preset's band levels and shows them on the sliders. */
    private void usePreset(short preset) {
        // The device's preset index is stored, so the spinner restores it one entry further down.
        preferences.edit().putInt("current_preset", preset).apply();
        // Applied only to the silent equalizer, so that its band levels can be read back.
        equalizer.usePreset(preset);
        for (int band = 0; band < BAND_KEYS.length; band++) {
            short level = equalizer.getBandLevel((short) band);
            // With a zero scale the sliders stay where they are, but the levels are still sent.
            if (scale != 0) {
                // For example, level 300 with minimum -1500 and scale 30 gives step 60.
                bandSeekBars[band].setProgress((level - minLevel) / scale);
            }
            sendBandLevel(band, level);
        }
    }

    /**
     * Broadcasts one band's level locally to the running service.
     */
    private void sendBandLevel(int band, short level) {
        Intent bandIntent = new Intent("com.callaza.horizon.UPDATE_BAND_LEVEL");
        // The band number goes out as a short, like the level.
        bandIntent.putExtra("band_number", (short) band);
        bandIntent.putExtra("band_level", level);
        localBroadcastManager.sendBroadcast(bandIntent);
    }

    @Override
    protected void onDestroy() {
        // Frees the silent equalizer's native resources when the screen closes.
        equalizer.release();
        super.onDestroy();
    }

    /** A SeekBar listener for screens that act only on progress changes. */
    private abstract static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
