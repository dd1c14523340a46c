/*
 * Shows the built-in skins followed by the user's own images in a grid, stores the chosen index in
 * preferences and then closes. The own images are paths in a string set, and readCustomSkins sorts
 * them so an index means the same image here and wherever the set is read the same way. Picking a
 * new image copies it into the app's files, adds its path, reads the sorted list again and selects
 * the new entry's index.
 */
package com.callaza.horizon.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.callaza.horizon.pro.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Picks the background skin: one of the built-in skins or an image of the user's own. The choice is
 * kept in "selected.skin": 0-13 are the built-in skins normal1-normal14, 14 and above index the image
 * paths kept in "skins", in sorted order, as the background readers take them.
 */
public class SkinsActivity extends AppCompatActivity {
    /**
     * The array order sets indexes 0-13, so reordering it changes which skin a stored index means.
     */
    private static final int[] BUILT_IN_SKINS = {
            R.drawable.normal1, R.drawable.normal2, R.drawable.normal3, R.drawable.normal4,
            R.drawable.normal5, R.drawable.normal6, R.drawable.normal7, R.drawable.normal8,
            R.drawable.normal9, R.drawable.normal10, R.drawable.normal11, R.drawable.normal12,
            R.drawable.normal13, R.drawable.normal14};
    private static final int PICK_IMAGE_REQUEST = 1;

    private SharedPreferences preferences;
    /**
     * Always the sorted form of the "skins" set. It is read again after every addition, so adapter
     * positions and stored indexes agree.
     */
    private List<String> customSkins;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skins);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        customSkins = readCustomSkins();

        GridView skinsGrid = findViewById(R.id.skins_grid);
        skinsGrid.setAdapter(new SkinAdapter());
        skinsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectSkin(position);
            }
        });
        findViewById(R.id.skins_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickImage = new Intent(Intent.ACTION_GET_CONTENT);
                pickImage.setType("image/*");
                startActivityForResult(pickImage, PICK_IMAGE_REQUEST);
            }
        });
    }

    /** The own images' paths, in the order the background readers index them. */
    private List<String> readCustomSkins() {
        Set<String> skins = preferences.getStringSet("skins", null);
        // TreeSet sorts the paths by string order, so {"/b", "/a"} becomes ["/a", "/b"]; an absent
        // set gives an empty list.
        return skins == null ? new ArrayList<String>() : new ArrayList<>(new TreeSet<>(skins));
    }

    private void selectSkin(int skin) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // finish can follow immediately.
        preferences.edit().putInt("selected.skin", skin).apply();
        finish();
    }

    /**
     * Copies the picked image into the app's files, adds its path to "skins" and selects it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_REQUEST || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        File skinDir = new File(getFilesDir(), "skins");
        // The timestamp gives each pick its own file name, so a new image never overwrites an
        // earlier skin and its path is a new entry in the set.
        File skinFile = new File(skinDir, "skin_" + System.currentTimeMillis());
        // Opening the stream can fail with FileNotFoundException, which is an IOException, so the
        // toast shows and nothing is stored.
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            skinDir.mkdirs();
            try (OutputStream out = new FileOutputStream(skinFile)) {
                // Copies in 8 KB chunks until read returns -1 at the end of the stream, writing
                // only the bytes actually read.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            Toast.makeText(this, R.string.skin_not_saved, Toast.LENGTH_SHORT).show();
            return;
        }
        // Builds a new set rather than changing one returned by getStringSet, because
        // SharedPreferences does not allow callers to modify that set's contents.
        Set<String> skins = new HashSet<>(customSkins);
        skins.add(skinFile.getAbsolutePath());
        preferences.edit().putStringSet("skins", skins).apply();
        // Read again so the new path sits at its sorted place; with 14 built-in skins, a path that
        // sorts to index 2 is stored as 16.
        customSkins = readCustomSkins();
        selectSkin(BUILT_IN_SKINS.length + customSkins.indexOf(skinFile.getAbsolutePath()));
    }

    /** The built-in skins, then the own images. */
    private class SkinAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Positions below 14 are built-in skins and the rest are own images, matching the
            // stored index rule.
            return BUILT_IN_SKINS.length + customSkins.size();
        }

        @Override
        public Object getItem(int position) {
            return position < BUILT_IN_SKINS.length ? BUILT_IN_SKINS[position]
                    : customSkins.get(position - BUILT_IN_SKINS.length);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused as they are; only new ones get the crop scale and the
            // fixed thumbnail height.
            ImageView skinView = (ImageView) convertView;
            if (skinView == null) {
                skinView = new ImageView(SkinsActivity.this);
                skinView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                skinView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.skin_thumb_height)));
            }
            if (position < BUILT_IN_SKINS.length) {
                // fit() waits for the view's measured size, which the width from MATCH_PARENT and
                // the fixed height set above provide.
                Picasso.with(SkinsActivity.this).load(BUILT_IN_SKINS[position]).fit().centerCrop().into(skinView);
            } else {
                Picasso.with(SkinsActivity.this).load(new File(customSkins.get(position - BUILT_IN_SKINS.length)))
                        .fit().centerCrop().into(skinView);
            }
            return skinView;
        }
    }
}
