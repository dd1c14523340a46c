/*
 * Builds a scrolling list of hint rows from the hints string array and adjusts it by two boolean
 * intent extras. Each array entry is inflated into its own TextView and appended in array order,
 * so the row order follows the resource. One extra defers a scroll to the end until after layout;
 * the other reveals a button that finishes the activity.
 */
package com.callaza.horizon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.callaza.horizon.pro.R;

/**
 * Lists the hints on the app's gestures; the hand-wave hint is the last one. With
 * "com.callaza.SCROLL_TO_BOTTOM_KEY" the list opens scrolled to its end. Opened at the first start
 * ("appStart"), it shows a button that closes it.
 */
public class Hints extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hints);

        LinearLayout hintsList = findViewById(R.id.hints_list);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The array is read at run time, so adding or reordering hints needs only a resource
        // change; an empty array leaves the list empty.
        for (String hint : getResources().getStringArray(R.array.hints)) {
            // Inflated with attachToRoot false, so the row gets layout params from hintsList
            // without being attached; addView then attaches it exactly once.
            TextView hintView = (TextView) inflater.inflate(R.layout.hint_item, hintsList, false);
            hintView.setText(hint);
            hintsList.addView(hintView);
        }

        if (getIntent().getBooleanExtra("com.callaza.SCROLL_TO_BOTTOM_KEY", false)) {
            final ScrollView scrollView = findViewById(R.id.hints_scroll);
            // Posted, so that it scrolls once the list has been laid out.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }

        if (getIntent().getBooleanExtra("appStart", false)) {
            Button doneButton = findViewById(R.id.hints_done);
            doneButton.setVisibility(View.VISIBLE);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
