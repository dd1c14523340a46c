/*
 * Inflates settings_activity as its whole view and adds no behaviour beyond what BaseFragment
 * gives.
 */
package com.callaza.horizon.settingFragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.callaza.horizon.base.BaseFragment
import com.callaza.horizon.pro.R

/**
 * The settings screen shown over the home screen under the tag "FRAGMENT_TAG". Its view carries the
 * skin background (BaseFragment) and holds the preference screens, which live in the activity's
 * fragment manager.
 */
class SettingsActivity : BaseFragment() {
    /**
     * attachToRoot is false because the fragment manager adds the returned view to container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.settings_activity, container, false)
}
