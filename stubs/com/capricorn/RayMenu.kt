/*
 * Stands in for com.capricorn.RayMenu (the ray menu library, not served): written from its callers.
 * A control button with a row of item buttons that fan out from it when the menu expands and fold
 * back into it when the menu collapses.
 */
package com.capricorn

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.callaza.horizon.pro.R

/**
 * A menu of item buttons beside a control button. Tapping the control switches the menu between
 * expanded and collapsed; tapping an item collapses the menu and runs the item's listener.
 */
class RayMenu(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    private val control = ImageView(context)
    private val items = ArrayList<View>()

    /** True while the item buttons are shown. The menu starts collapsed. */
    var isExpanded = false
        private set

    init {
        control.id = View.generateViewId()
        control.setImageResource(R.drawable.ray_menu_control)
        control.setOnClickListener { switchState() }
        addView(control, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            addRule(ALIGN_PARENT_START)
            addRule(CENTER_VERTICAL)
        })
    }

    /** Adds [item] after the last item; a tap on it collapses the menu and calls [listener]. */
    fun addItem(item: View, listener: OnClickListener) {
        item.id = View.generateViewId()
        val anchor = items.lastOrNull() ?: control
        addView(item, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            addRule(END_OF, anchor.id)
            addRule(CENTER_VERTICAL)
            marginStart = resources.getDimensionPixelSize(R.dimen.ray_menu_item_spacing)
        })
        item.visibility = if (isExpanded) View.VISIBLE else View.INVISIBLE
        item.setOnClickListener { view ->
            switchState()
            listener.onClick(view)
        }
        items.add(item)
    }

    /** Shows the items if the menu is collapsed. */
    fun expand() {
        if (!isExpanded) {
            switchState()
        }
    }

    /** Expands a collapsed menu or collapses an expanded one, animating each item. */
    fun switchState() {
        isExpanded = !isExpanded
        val duration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        items.forEachIndexed { index, item ->
            // Each item travels between its own place and the control's place.
            val towardsControl = (control.left - item.left).toFloat()
            val delay = duration / items.size * index
            if (isExpanded) {
                item.visibility = View.VISIBLE
                item.translationX = towardsControl
                item.alpha = 0f
                item.animate().translationX(0f).alpha(1f)
                    .setDuration(duration).setStartDelay(delay)
            } else {
                item.animate().translationX(towardsControl).alpha(0f)
                    .setDuration(duration).setStartDelay(delay).withEndAction {
                        item.visibility = View.INVISIBLE
                        item.translationX = 0f
                    }
            }
        }
    }
}
