/*
 * Handles a click in one of two do-not-show-again dialogs, chosen by type. Type 0 writes the
 * wave-gesture flag to the SharedPreferences passed as target. Any other type writes the
 * exclude-dialog flag to the FolderFragment's preferences. In both cases the flag is written only
 * when the checkbox is ticked, the dialog is dismissed, and the button index is not checked.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.callaza.horizon.ui.FolderFragment;

public final class DoNotShowAgainClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final CheckBox checkBox;
    public final Object target;

    public DoNotShowAgainClickListener(CheckBox checkBox, Object obj, int i) {
        this.type = i;
        this.checkBox = checkBox;
        this.target = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.type) {
            case 0:
                CheckBox checkBox = this.checkBox;
                SharedPreferences sharedPreferences = (SharedPreferences) this.target;
                // This branch dismisses before writing, while the other branch writes the
                // preference before dismissing.
                dialogInterface.dismiss();
                if (checkBox.isChecked()) {
                    sharedPreferences.edit().putBoolean("com.callaza.DO_NOT_SHOW_WAVE_GESTURE_DIALOG_KEY", true).apply();
                    return;
                }
                return;
            default:
                CheckBox checkBox2 = this.checkBox;
                FolderFragment folderFragment = (FolderFragment) this.target;
                if (checkBox2.isChecked()) {
                    SharedPreferences sharedPreferences2 = folderFragment.preferences;
                    sharedPreferences2.edit().putBoolean("com.callaza.DO_NOT_SHOW_AGAIN_EXCLUDE_DIALOG_KEY", true).apply();
                }
                dialogInterface.dismiss();
                return;
        }
    }
}
