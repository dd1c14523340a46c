/*
 * Turns on row picking in the all-songs adapter and swaps the fragment's floating menu for the
 * multiselect bar by animation. RelativeLayoutHideListener and LinearLayoutShowListener receive
 * the fragment so they can change the two views as the fades run. With no adapter or an empty
 * list, only a short message is shown.
 */
package app.allsongs.listeners

import android.view.View
import android.widget.Toast
import com.callaza.horizon.Utility
import com.callaza.horizon.ui.allsongs.AllSongsFragment

/**
 * The RayMenu's multiselect button: with songs listed, taps on rows now pick them, the RayMenu fades
 * out and the multiselect bar fades in.
 */
class MultiselectClickListener(private val fragment: AllSongsFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        val adapter = fragment.songAdapter
        // A null adapter is treated the same as an empty list.
        if (adapter != null && adapter.songs.size > 0) {
            adapter.initiateMultiSelect()
            Toast.makeText(fragment.requireContext(), "Multiselect Initiated", Toast.LENGTH_SHORT).show()
            val fadeIn = Utility.fadeInAnimation()
            val fadeOut = Utility.fadeOutAnimation()
            fadeOut.setAnimationListener(RelativeLayoutHideListener(fragment))
            fadeIn.setAnimationListener(LinearLayoutShowListener(fragment))
            // The fade-in starts 300 ms late, so the bar appears after the menu has begun to fade.
            fadeIn.startOffset = 300
            // Clearing first drops any animation still attached from an earlier tap before the new
            // fades are set.
            fragment.multiselectOptionHolder!!.clearAnimation()
            fragment.rayMenu!!.clearAnimation()
            fragment.rayMenu!!.animation = fadeOut
            fragment.multiselectOptionHolder!!.animation = fadeIn
        } else {
            Toast.makeText(fragment.requireContext(), "No Songs Found", Toast.LENGTH_SHORT).show()
        }
    }
}
