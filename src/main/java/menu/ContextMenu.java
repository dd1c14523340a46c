/*
 * Rows are stored once and built into views on each show, which makes and keeps a new popup. The
 * listener is read at click time, so it may be set after show.
 */
package menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.callaza.horizon.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup menu of rows (icon and title) shown below the view it is shown for. Picking a row closes
 * the popup and hands the listener the row's position and its item's action id.
 */
public class ContextMenu {
    private final Context context;
    /**
     * The order rows are added in is the order they show in, and it gives the position handed to
     * the listener.
     */
    private final List<ContextMenuItem> items = new ArrayList<>();
    private OnMenuItemSelectedListener listener;
    private PopupWindow window;

    public ContextMenu(Context context) {
        this.context = context;
    }

    /** Adds a row; rows show in the order they were added. */
    public void add(ContextMenuItem item) {
        items.add(item);
    }

    public OnMenuItemSelectedListener getListener() {
        return listener;
    }

    public void setListener(OnMenuItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Shows the rows in a popup below the given view. */
    public void show(View anchor) {
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < items.size(); i++) {
            // These are copies for the click listener: position is the row's index, and the action
            // passed on is the item's id, not its position.
            final int position = i;
            final ContextMenuItem item = items.get(i);
            // The row is inflated against rows so its layout params fit a vertical list, but it is
            // not attached. addView below attaches it.
            View row = inflater.inflate(R.layout.context_menu_item, rows, false);
            ((ImageView) row.findViewById(R.id.context_menu_icon)).setImageDrawable(item.getIcon());
            ((TextView) row.findViewById(R.id.context_menu_title)).setText(item.getTitle());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup closes before the listener runs, so a listener that opens a dialog
                    // or another menu does so with this popup already gone. With no listener, the
                    // click just closes the popup.
                    window.dismiss();
                    if (listener != null) {
                        listener.onMenuItemSelected(ContextMenu.this, position, item.getId());
                    }
                }
            });
            rows.addView(row);
        }
        // Wrapped in a scroll view, so a menu taller than the screen can scroll.
        ScrollView scroller = new ScrollView(context);
        scroller.addView(rows);
        window = new PopupWindow(scroller, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.context_menu_background, null));
        window.showAsDropDown(anchor);
    }

    /** Told which row was picked: its position in the menu and its item's action id. */
    public interface OnMenuItemSelectedListener {
        void onMenuItemSelected(ContextMenu menu, int position, int action);
    }
}
