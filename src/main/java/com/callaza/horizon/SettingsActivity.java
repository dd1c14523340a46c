/*
 * Shows the app's settings screen: a preference fragment drawn over a background image picked from
 * a stored skin index, optionally blurred. All state is shared through the default
 * SharedPreferences. The activity listens for changes to it only between onResume and onPause, and
 * applies three of them live: full-screen window flags, the background blur, and the hand-wave
 * gesture start or stop broadcasts. The nested fragment wires preference clicks to other
 * activities, a store page, a share chooser and a sleep-timer dialog. That dialog saves a duration
 * plus the moment it was saved, so the remaining time can be rebuilt on the next visit.
 */
package com.callaza.horizon;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.a.c;
import android.support.v7.a.d;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.callaza.horizon.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Set;

/**
 * Also acts as the preference change listener for itself, so the fragment's edits are applied to
 * this window while it is in the foreground.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends d implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Obtained in onCreate from com.f.a.b.d_2.a(); updateBackground passes it a file URI and
     * backgroundView when a custom skin is shown without blur.
     */
    private com.f.a.b.d_2 imageLoader;

    /**
     * Full-screen image behind the preference fragment; updateBackground replaces its content, and
     * leaves it as it was when no image can be resolved.
     */
    private ImageView backgroundView;

    /**
     * Default preferences, assigned in onCreate and again in onResume; read by updateBackground
     * and by the wave-gesture branch of the listener.
     */
    private SharedPreferences preferences;

    /**
     * Runs only while registered in onResume. Only the full-screen, blur and hand-wave keys are
     * handled; any other key falls through and is ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if (key.equals("pref_key_full_screen")) {
            boolean fullScreen = preferences.getBoolean(key, false);
            // The opposite flag is cleared before the new one is set so FLAG_FULLSCREEN and
            // FLAG_FORCE_NOT_FULLSCREEN are never both on; onResume repeats this same logic on
            // return.
            if (fullScreen) {
                getWindow().clearFlags(
                        android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().setFlags(
                        android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(
                        android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().setFlags(
                        android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                        android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        } else if (key.equals("pref_key_blur_background")) {
            // Redraws from scratch because the blurred and unblurred images come from different
            // paths in updateBackground.
            updateBackground();
        } else if (key.equals("pref_key_hand_wave")) {
            boolean gesture = preferences.getBoolean(key, false);
            // Turning the gesture on broadcasts the start action and may show an explanatory
            // dialog; turning it off only broadcasts the stop action.
            if (gesture) {
                sendBroadcast(new Intent("hand.wave.gesture.start"));
                // Reads through the activity field, not the callback parameter; both are the
                // default preferences.
                boolean doNotShow = this.preferences.getBoolean("com.callaza.DO_NOT_SHOW_WAVE_GESTURE_DIALOG_KEY",
                        false);
                // The dialog keeps appearing on each enable until one of its buttons records the
                // do-not-show flag.
                if (!doNotShow) {
                    final c.a_2 builder = new c.a_2(this);
                    View dialogView = LayoutInflater.from(SettingsActivity.this).inflate(
                            R.layout.wave_gesture_dialog_view, null);
                    final CheckBox doNotShowAgainCheckBox = (CheckBox) dialogView
                            .findViewById(R.id.dialog_do_not_show_again);
                    doNotShowAgainCheckBox.setTypeface(Typeface.createFromAsset(getAssets(),
                            "fonts/JosefinSans-Regular.ttf"));
                    final CheckBox finalDoNotShowAgainCheckBox = doNotShowAgainCheckBox;
                    // The Hints button opens Hints scrolled to the bottom with request code 202
                    // and sets the do-not-show flag whether or not the checkbox is ticked.
                    builder.b(dialogView).a("Hints", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent hintsIntent = new Intent(SettingsActivity.this, Hints.class);
                            hintsIntent.putExtra("com.callaza.SCROLL_TO_BOTTOM_KEY", true);
                            startActivityForResult(hintsIntent, 202);
                            SettingsActivity.this.preferences
                                    .edit()
                                    .putBoolean("com.callaza.DO_NOT_SHOW_WAVE_GESTURE_DIALOG_KEY", true)
                                    .apply();
                        }
                    })
                            .b("Close", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Close stores the flag only when the checkbox is ticked, so
                                    // an unticked Close shows the dialog again on the next enable.
                                    if (finalDoNotShowAgainCheckBox.isChecked()) {
                                        SettingsActivity.this.preferences
                                                .edit()
                                                .putBoolean("com.callaza.DO_NOT_SHOW_WAVE_GESTURE_DIALOG_KEY",
                                                        true)
                                                .apply();
                                    }
                                }
                            });
                    // The dialog is built before its window exists to restyle, so the gradient
                    // background is set between a() and show().
                    c alert = builder.a();
                    alert.getWindow().setBackgroundDrawableResource(R.drawable.grad5);
                    alert.show();
                }
            } else {
                // Disabling sends only the stop broadcast; the do-not-show flag is left untouched.
                sendBroadcast(new Intent("hand.wave.gesture.stop"));
            }
        }

    }

    /**
     * Sets up the layout, locks portrait, prepares the object stored in imageLoader and installs
     * the preference fragment. Background and window flags are left to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        backgroundView = (ImageView) findViewById(R.id.settings_background);

        // If b() on the obtained object returns false, AppUtils.initImageLoader() runs before the
        // object is used.
        imageLoader = com.f.a.b.d_2.a();
        if (!imageLoader.b()) {
            AppUtils.initImageLoader();
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // replace rather than add, so a recreated activity ends with one fragment in the container
        // instead of a stacked second copy.
        getFragmentManager().beginTransaction().replace(R.id.settings_fragment, new GeneralPreferenceFragment()).commit();

    }

    /**
     * The custom exit animation is set after super, which finishes the activity, so it applies to
     * that finish.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.transition_top_in, R.anim.transition_bottom_out);
    }

    /**
     * Re-reads settings on every return, so a skin picked in SkinsActivity or a value changed
     * elsewhere shows without a restart.
     */
    @Override
    protected void onResume() {
        super.onResume();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Paired with the unregister in onPause; the two must stay balanced or callbacks reach a
        // paused activity.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        updateBackground();
        boolean fullScreen = preferences.getBoolean("pref_key_full_screen", false);
        if (fullScreen) {
            getWindow().clearFlags(
                    android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(
                    android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(
                    android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(
                    android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    private void updateBackground() {
        try {
            int selectedSkinIndex = preferences.getInt("selected.skin", 10);
            boolean blur = preferences.getBoolean("pref_key_blur_background", false);
            // indices below 14 are built-in skins, the rest index the saved custom skin paths
            if (selectedSkinIndex < 14) {
                // Built-in drawables are numbered from 1 while the index starts at 0, so index 0
                // maps to normal1 and index 13 to normal14.
                int bgResId = selectedSkinIndex + 1;
                final String uri = "@drawable/normal" + bgResId;
                final int imageResource = getResources().getIdentifier(uri, null,
                        getPackageName());
                // Blurring needs a Bitmap, so the resource is decoded in full and wrapped in a
                // BitmapDrawable; without blur the resource id is set directly.
                if (blur) {
                    Bitmap maxBlur = BlurUtils.blur(this,
                            BitmapFactory.decodeResource(
                                    getResources(), imageResource));
                    Drawable drawable = new BitmapDrawable(getResources(),
                            maxBlur);
                    backgroundView.setImageDrawable(drawable);
                } else {
                    backgroundView.setImageResource(imageResource);
                }
            } else {
                // Custom skin paths come from the "skins" set. Index 14 takes the first path in
                // sorted order, 15 the second, and so on. A missing set is treated as an empty
                // list.
                Set<String> skinsSet = preferences.getStringSet("skins", null);
                // The stored set has no defined order, so it is copied and sorted to give each
                // index a stable path.
                ArrayList<String> skins = new ArrayList<>();
                if (skinsSet != null) {
                    for (String skinUri : skinsSet) {
                        skins.add(skinUri);
                    }
                }
                // Example: skins {"/b.jpg", "/a.jpg"} sort to ["/a.jpg", "/b.jpg"]; index 15 gives
                // 15 - 14 = 1, so "/b.jpg" is chosen.
                Collections.sort(skins);

                // An index past the end of the list, or a path whose file no longer exists,
                // changes nothing and leaves the previous image in place.
                if (selectedSkinIndex - 14 < skins.size()) {
                    String imagePath = skins.get(selectedSkinIndex - 14);
                    File file = new File(imagePath);
                    if (file.exists()) {
                        // Screen size in pixels bounds the decode, so a large photo is loaded at a
                        // size near the display rather than at full resolution.
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        int viewHeight = dm.heightPixels;
                        int viewWidth = dm.widthPixels;
                        Bitmap bitmap = AppUtils.decodeSampledBitmap(file.getAbsolutePath(), viewWidth, viewHeight);
                        if (blur) {
                            Bitmap maxBlur = BlurUtils.blur(this, bitmap);
                            // A null blur result is skipped, again leaving the old image.
                            if (maxBlur != null) {
                                Drawable drawable = new BitmapDrawable(getResources(),
                                        maxBlur);
                                backgroundView.setImageDrawable(drawable);
                            }
                        } else {
                            String uri = "file://" + imagePath;
                            imageLoader.a(uri, backgroundView);
                        }
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            com.d.a.a_2.a(e);
        }
    }

    /**
     * Stops change callbacks while other screens, such as Hints or SkinsActivity, are in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Builds its list from R.xml.pref_general; each key looked up here must exist there, because
     * the results are used without a null check.
     */
    public static final class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);

            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Preference rateThisAppPreference = findPreference("rate_this_app");
            rateThisAppPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // If no app handles the market URI, the exception is swallowed and the click
                    // still counts as handled.
                    String appPackageName = "com.callaza.horizon.pro";
                    Uri playStoreUri = Uri.parse("market://details?id=" + appPackageName);
                    Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, playStoreUri);
                    try {
                        startActivity(playStoreIntent);
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;
                }
            });
            Preference shareThisAppPreference = findPreference("share_this_app");
            shareThisAppPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Sends a plain-text share through a chooser; as above, a missing handler is
                    // ignored.
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                            "Control your Music using Gestures with Impulse Music Player https://play.google.com/store/apps/details?id=com.callaza.impulse.free");
                    try {
                        startActivity(Intent.createChooser(shareIntent, "Select an action"));
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;
                }
            });
            final Preference sleepTimerPReference = findPreference("pref_key_sleep_timer");
            sleepTimerPReference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A new dialog and fresh fields are created on each click, so the fields
                    // always start empty, even while a timer runs.
                    c.a_2 builder = new c.a_2(getActivity());
                    View dialogView = LayoutInflater.from(getActivity()).inflate(
                            R.layout.sleep_timer_view, null);
                    final EditText hoursText = (EditText) dialogView.findViewById(R.id.sleep_timer_hrs);
                    // simulate a tap so the hours field takes focus once the dialog is shown
                    Runnable executeHoursTextViewGestureEvent = new Runnable() {
                        @Override
                        public void run() {
                            // A synthetic down/up pair at (0,0) focuses the hours field; it is
                            // posted 200 ms later so it lands after the dialog is on screen.
                            hoursText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                    MotionEvent.ACTION_DOWN, 0, 0, 0));
                            hoursText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                    MotionEvent.ACTION_UP, 0, 0, 0));
                        }
                    };
                    Handler handler = new Handler();
                    handler.postDelayed(executeHoursTextViewGestureEvent, 200);
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                            .getSystemService(Service.INPUT_METHOD_SERVICE);
                    // Requested at once with SHOW_IMPLICIT; the delayed tap is the step that
                    // actually focuses the field.
                    inputMethodManager.showSoftInput(hoursText, InputMethodManager.SHOW_IMPLICIT);

                    final EditText minutesText = (EditText) dialogView.findViewById(R.id.sleep_timer_min);
                    final EditText secondsText = (EditText) dialogView.findViewById(R.id.sleep_timer_sec);
                    hoursText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Two characters move focus on, e.g. typing "01" in hours jumps to
                            // minutes. Seconds has no watcher, so focus stays there.
                            if (s.length() == 2) {
                                minutesText.setFocusableInTouchMode(true);
                                minutesText.requestFocus();
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    minutesText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (s.length() == 2) {
                                secondsText.setFocusableInTouchMode(true);
                                secondsText.requestFocus();
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    builder.b(dialogView).a("Set", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // All three fields must be non-empty. Otherwise the summary says "not
                            // set", but any running timer and its stored keys are left as they
                            // were.
                            if (hoursText.length() > 0 && minutesText.length() > 0 && secondsText.length() > 0) {
                                int hrs = Integer.parseInt(hoursText.getText().toString());
                                int min = Integer.parseInt(minutesText.getText().toString());
                                int sec = Integer.parseInt(secondsText.getText().toString());
                                // Example: 1 h, 30 min, 15 s gives 3,600,000 + 1,800,000 + 15,000
                                // = 5,415,000 ms.
                                int millis = hrs * 60 * 60 * 1000 + min * 60 * 1000 + sec * 1000;
                                String timeString = AppUtils.formatTime(getActivity(), millis);
                                sleepTimerPReference.setSummary(timeString + " left");
                                AppUtils.startSleepTimer(getActivity(), millis);
                                // Duration and save moment are stored separately; the fragment's
                                // onCreate subtracts the time since saving to show what is left.
                                preferences.
                                        edit().
                                        putLong("SLEEP_TIMER_TIME_KEY",
                                                millis)
                                        .apply();

                                preferences.
                                        edit().
                                        putLong("SLEEP_TIMER_SAVING_TIME_KEY",
                                                Calendar.getInstance().getTimeInMillis()).apply();
                            } else {
                                sleepTimerPReference.setSummary("not set");
                            }
                        }
                    }).b("Reset", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reset removes only the duration key. With it gone the remaining-time
                            // check reads -1 and shows "not set", whatever save moment remains.
                            AppUtils.cancelSleepTimer(getActivity());
                            hoursText.setText("");
                            minutesText.setText("");
                            secondsText.setText("");
                            sleepTimerPReference.setSummary("not set");
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            prefs.edit().remove("SLEEP_TIMER_TIME_KEY").apply();
                            dialog.dismiss();
                        }
                    });
                    c alert = builder.a();
                    alert.getWindow().setBackgroundDrawableResource(R.drawable.grad5);
                    alert.show();
                    // Returns false, unlike the other handlers, which return true.
                    return false;
                }
            });

            // Remaining time is stored duration minus time since saving. Example: 600,000 ms saved
            // 240,000 ms ago leaves 360,000 ms, passed to AppUtils.formatTime for the summary.
            long sleepTimerPrevTime = preferences.getLong("SLEEP_TIMER_TIME_KEY", -1);
            if (sleepTimerPrevTime != -1) {
                long savedTime = preferences.getLong("SLEEP_TIMER_SAVING_TIME_KEY", -1);
                long currentTime = Calendar.getInstance().getTimeInMillis();
                long time = currentTime - savedTime;
                // An elapsed time equal to or past the duration shows "not set". A missing save
                // moment reads -1, making the elapsed time huge, and also ends here.
                if (sleepTimerPrevTime - time > 0) {
                    String timeString = AppUtils.formatTime(getActivity(),
                            sleepTimerPrevTime - time);
                    sleepTimerPReference.setSummary(timeString + " left");
                } else {
                    sleepTimerPReference.setSummary("not set");
                }
            } else {
                sleepTimerPReference.setSummary("not set");
            }


            final Preference excludeFolderPreference = findPreference("pref_key_exclude_folder");
            excludeFolderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Started from the fragment with request code 701, so any result returns to
                    // this fragment rather than the activity.
                    Intent intent = new Intent(getActivity(), ExcludeFolderActivity.class);
                    startActivityForResult(intent, 701);
                    return true;
                }
            });
            findPreference("hints_activity").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent hintsActivityIntent = new Intent(getActivity(), Hints.class);
                    // Request code 700, distinct from 202 used when Hints is opened from the
                    // wave-gesture dialog.
                    startActivityForResult(hintsActivityIntent, 700);
                    return true;
                }
            });

            findPreference("skin_activity").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Request code 600; the chosen skin appears when onResume of the activity
                    // calls updateBackground on return.
                    Intent intent = new Intent(getActivity(), SkinsActivity.class);
                    startActivityForResult(intent, 600);
                    return true;
                }
            });

            findPreference("equalizer_activity").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), EqualizerActivity.class);
                    startActivityForResult(intent, 650);
                    // Only this launch sets a transition, applied to the activity after
                    // startActivityForResult.
                    getActivity().overridePendingTransition(R.anim.right_to_left_transition, R.anim.left_to_right_transition);
                    return true;
                }
            });
        }
    }

}
