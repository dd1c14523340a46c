/*
 * The item cannot change once built.
 */
package menu;

import android.graphics.drawable.Drawable;

/**
 * One row of a {@link ContextMenu}: the action id handed to the listener, the title and the icon shown.
 */
public class ContextMenuItem {
    /**
     * The id is handed to the listener as the action, and listeners switch on it. For example, 11
     * excludes a folder in the folder menu.
     */
    private final int id;
    private final String title;
    private final Drawable icon;

    public ContextMenuItem(int id, String title, Drawable icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
