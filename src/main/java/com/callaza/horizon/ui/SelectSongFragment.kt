/*
 * Shows the library's songs in a checkable list and returns the checked ids to the fragment that
 * opened it. The adapter gets a copy of the view model's song list plus the preset ids, which are
 * null when no argument was passed. The select all, unselect all and done buttons all act on that
 * single adapter instance.
 */
package com.callaza.horizon.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.callaza.horizon.Adapters.SelectSongViewAdapter
import com.callaza.horizon.PlaylistDetailFragment
import com.callaza.horizon.pro.R
import com.callaza.horizon.ui.home.HomeViewModel

/**
 * The song picker of a playlist: the library's songs with check boxes, those whose ids come in
 * under [SONG_IDS_KEY] checked and locked. Done hands the checked songs, under the same key, to the
 * target fragment (PlaylistDetailFragment.RESULT_OK) and closes the picker.
 */
class SelectSongFragment : Fragment() {
    val viewModel: HomeViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.select_song_fragment, container, false)
        // Copying allSongs means checking songs here never changes the shared view model list.
        val adapter = SelectSongViewAdapter(
            requireContext(),
            ArrayList(viewModel.allSongs),
            arguments?.getLongArray(SONG_IDS_KEY)
        )
        val songList: RecyclerView = rootView.findViewById(R.id.select_song_list)
        songList.layoutManager = LinearLayoutManager(requireContext())
        songList.adapter = adapter
        rootView.findViewById<View>(R.id.select_all).setOnClickListener { adapter.selectAll() }
        rootView.findViewById<View>(R.id.unselect_all).setOnClickListener { adapter.unselectAll() }
        rootView.findViewById<View>(R.id.select_song_done).setOnClickListener {
            val intent = Intent()
            intent.putExtra(SONG_IDS_KEY, adapter.checkedItems)
            // With no target fragment the result is dropped, but the picker still closes. The
            // result is delivered before popBackStack, so the target has it as it comes back.
            targetFragment?.onActivityResult(targetRequestCode, PlaylistDetailFragment.RESULT_OK, intent)
            parentFragmentManager.popBackStack()
        }
        return rootView
    }

    companion object {
        const val SONG_IDS_KEY = "com.callaza.SONG_IDS_KEY"
    }
}
