/*
 * Sets the fragment's root view background from the user's preferences each time the fragment
 * resumes. onViewCreated loads the default shared preferences, and onResume launches a coroutine
 * that runs the public setBackground. That method reads preferences and decodes images on the IO
 * dispatcher. It then hands either a resource id or a BitmapDrawable to the private overload,
 * which switches to the main dispatcher to assign it to the view. Subclasses inherit this
 * behaviour and the shared mSharedPrefs field.
 */
package com.callaza.horizon.base

import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import com.callaza.horizon.pro.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import utils.BitmapLoader
import utils.BlurUtils

import java.io.File

abstract class BaseFragment : Fragment() {
    /**
     * Initialized in onViewCreated and read by setBackground, which is only started from onResume,
     * after the view exists.
     */
    lateinit var mSharedPrefs: SharedPreferences

    override fun onResume() {
        super.onResume()
        // Launched in lifecycleScope so the background work is cancelled when the fragment's
        // lifecycle is destroyed.
        lifecycleScope.launch {
            setBackground()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
    }

    /**
     * Picks one of three sources: the grad6 resource when background images are turned off, a
     * bundled skin drawable for skin keys below 14, or an image file for higher keys, with
     * optional blur for the last two.
     */
    suspend fun setBackground() {
        withContext(Dispatchers.IO) {
            // The preference defaults to true, so images are shown until the user turns them off.
            if (!mSharedPrefs.getBoolean("pref_key_show_background_image", true)) {
                setBackground(drawID = R.drawable.grad6)
            } else {
                // An OutOfMemoryError thrown while decoding or blurring a large image is
                // swallowed, so the view keeps whatever background it had.
                try {
                    // Defaults to 10 when no skin was chosen, which resolves to drawable/normal11
                    // below.
                    val skinKey = mSharedPrefs.getInt("selected.skin", 10)
                    val blurBackground = mSharedPrefs.getBoolean("pref_key_blur_background", false)

                    // For all standard skins (normal1, normal2, ...)
                    if (skinKey < 14) {
                        // Skin keys start at 0 but drawable names start at 1, e.g. skin key 0 maps
                        // to normal1 and 13 maps to normal14.
                        val drawable = "drawable/normal${skinKey + 1}"
                        val resourceId =
                            resources.getIdentifier(drawable, null, context?.packageName)
                        // Set background for standard skin
                        when (blurBackground) {
                            true -> {
                                //Load a bitmap from drawable
                                val bitmap = BitmapFactory.decodeResource(resources, resourceId)
                                //Blur and Set that bitmap as background
                                BlurUtils.active = true
                                val blurredBitmap = BlurUtils.blur(context, bitmap)
                                val blurredBitmapDrawable =
                                    BitmapDrawable(resources, blurredBitmap)
                                setBackground(drawable = blurredBitmapDrawable)
                            }
                            else -> {
                                // Without blur the resource id is passed on directly, so no bitmap
                                // is decoded on this path.
                                setBackground(drawID = resourceId)
                            }
                        }
                    } else {
                        //Load list of all custom skins to get name of skin selected by user
                        val customSkinList =
                            mSharedPrefs.getStringSet("skins", null)?.sorted().orEmpty()

                        //custom Skin index starts from >= 14 but list index from 0
                        val index = skinKey - 14
                        // Custom skin entries are image paths sorted alphabetically, so skin key
                        // 14 picks the first path and 15 the second; a key past the end of the
                        // list returns and leaves the current background unchanged.
                        if (index >= customSkinList.size)
                            return@withContext //OutofIndexException

                        val skinName =
                            customSkinList[index]
                        val file = File(skinName) //Path to image
                        //Load a bitmap from saved file
                        if (file.exists()) {
                            // The display size in pixels is read here so the decode call can
                            // receive the screen width and height.
                            val metrics = requireContext().resources.displayMetrics
                            val displayHeight = metrics.heightPixels
                            val displayWidth = metrics.widthPixels
                            val bitmap =
                                BitmapLoader.decodeFile(file.absolutePath, displayWidth, displayHeight)
                            when (blurBackground) {
                                true -> {
                                    BlurUtils.active = true
                                    val blurredBitmap = BlurUtils.blur(context, bitmap)
                                    // Only a non-null blur result is applied; otherwise the
                                    // previous background stays.
                                    if (blurredBitmap != null) {
                                        val blurredBitmapDrawable =
                                            BitmapDrawable(resources, blurredBitmap)
                                        setBackground(drawable = blurredBitmapDrawable)
                                    }
                                }
                                else -> {
                                    val drawable = BitmapDrawable(resources, bitmap)
                                    setBackground(drawable = drawable)
                                }
                            }
                        }
                    }

                } catch (e: OutOfMemoryError) {
                    // Keep the current background if the image cannot be loaded
                }
            }
        }
    }

    /**
     * Assigns either a drawable resource or a ready BitmapDrawable to the fragment's root view. A
     * drawID of 0 or more takes priority over drawable, and with both defaults the background is
     * set to null.
     */
    private suspend fun setBackground(
        drawID: Int = -1,
        drawable: BitmapDrawable? = null
    ) {
        // View properties must be changed on the main thread, so this switches away from the IO
        // context of the caller.
        withContext(Dispatchers.Main) {
            // view is null once the fragment's view has been destroyed, and then nothing is set.
            view?.apply {
                when {
                    // The resource is resolved through the activity, so a detached fragment, whose
                    // activity is null, gets a null background.
                    drawID > -1 -> background = activity?.getDrawable(drawID)
                    else -> background = drawable
                }
            }
        }
    }
}
