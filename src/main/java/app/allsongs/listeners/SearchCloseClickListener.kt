package app.allsongs.listeners

import android.content.Context
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import com.callaza.horizon.ui.allsongs.AllSongsFragment

/*
    Listener that closes the search box: hides the soft keyboard, restores the full song list,
    fades the search box out and fades the RayMenu back in
 */

class SearchCloseClickListener(private val fragment:AllSongsFragment) : View.OnClickListener {

        override fun onClick(view: View) {
            val imm = fragment.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(fragment.searchBox!!.windowToken, 0)
            if(fragment.songAdapter!=null)
            {
                // The shown list is emptied and refilled from unfilteredSongs, then the adapter is
                // notified so the list shows every song again. With no adapter, only the
                // animations run.
                fragment.songAdapter!!.songs.clear()
                fragment.songAdapter!!.songs.addAll(fragment.songAdapter!!.unfilteredSongs!!)

                fragment.songAdapter!!.notifyDataSetChanged()

            }

            val fadeIn = AlphaAnimation(0.0f, 1.0f)
            fadeIn.interpolator = DecelerateInterpolator()
            fadeIn!!.duration = 500
            val fadeOut = AlphaAnimation(1.0f, 0.0f)
            fadeOut!!.interpolator = AccelerateInterpolator()
            fadeOut!!.duration = 400
            fadeOut!!.setAnimationListener(SearchClearHideListener(fragment))

            fadeIn!!.setAnimationListener(RelativeLayoutShowListener(fragment))
            // The 400 ms offset equals the fade-out duration, so the RayMenu starts fading in only
            // once the search box has faded out.
            fadeIn!!.startOffset = 400
            fragment.searchBoxHolder!!.clearAnimation()
            fragment.searchBoxHolder!!.animation = fadeOut
            fragment.rayMenu!!.clearAnimation()
            fragment.rayMenu!!.animation = fadeIn
            fragment.rayMenu!!.expand()

        }
    }
