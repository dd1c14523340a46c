/*
 * Base of the home activity. In onCreate it starts and binds MusicService. On connection it stores
 * the binder's service both in its own field and in the activity-scoped HomeViewModel, then calls
 * the subclass hook. It asks for the storage permission when it is missing and posts the answer to
 * a LiveData. Each onResume reapplies the full-screen flags and reloads the background from the
 * skin preferences, so a change made in settings shows on return.
 */
package base

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.WindowManager
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager

import com.callaza.horizon.pro.R
import com.callaza.horizon.services.MusicService
import com.callaza.horizon.ui.home.HomeViewModel
import com.nostra13.universalimageloader.core.ImageLoader

import utils.BitmapLoader
import utils.BlurUtils

import java.io.File

/**
 * The home's base: starts and binds the MusicService and hands it over once bound, asks for the
 * storage permission, and shows the skin the preferences choose behind the screen.
 */
abstract class BaseActivity : AppCompatActivity() {
    /** The bound service; null until the binding is made. */
    var service: MusicService? = null
    /**
     * Assigned first in onCreate, before onResume reads it.
     */
    lateinit var mSharedPrefs: SharedPreferences
    /**
     * Set by the subclass; while it is null, the background is left alone.
     */
    var backgroundImage: ImageView? = null
    var imageLoader: ImageLoader = ImageLoader.getInstance()

    /** Whether the storage permission was granted, posted when the answer to the request arrives. */
    val permissionLiveData = MutableLiveData<Boolean>()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            service = (binder as MusicService.MusicBinder).getService()
            // ViewModelProvider on the activity returns the same HomeViewModel to every caller
            // scoped to this activity, so fragments that observe serviceLiveData receive the
            // service too.
            ViewModelProvider(this@BaseActivity).get(HomeViewModel::class.java).serviceLiveData.value = service
            // Called after both stores, so the subclass can read service and the view model
            // already holds it.
            onMusicServiceConnected()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            service = null
            // Cleared in both places, so observers stop using a service that is gone.
            ViewModelProvider(this@BaseActivity).get(HomeViewModel::class.java).serviceLiveData.value = null
        }
    }

    /** Called once the service is bound and [service] is set. */
    abstract fun onMusicServiceConnected()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Started as well as bound, so playback goes on once the activity is gone.
        val intent = Intent(this, MusicService::class.java)
        startService(intent)
        // BIND_AUTO_CREATE creates the service if the start above has not done so yet; the
        // connection receives it asynchronously.
        bindService(intent, connection, Context.BIND_AUTO_CREATE)
        if (!hasStoragePermission()) {
            // The answer arrives in onRequestPermissionsResult under this request code.
            ActivityCompat.requestPermissions(this, arrayOf(storagePermission()), STORAGE_PERMISSION_REQUEST)
        }
    }

    override fun onResume() {
        super.onResume()
        updateBackground()
        // The full-screen preference is applied from its stored value; a change while shown is
        // applied by the settings' listener.
        if (mSharedPrefs.getBoolean("pref_key_full_screen", false)) {
            // The two flags contradict each other, so the opposite one is cleared before this one
            // is set.
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        }
    }

    override fun onDestroy() {
        // Unbound before the superclass tears down, matching the bind in onCreate.
        unbindService(connection)
        super.onDestroy()
    }

    /** Whether the songs on the device may be read: READ_MEDIA_AUDIO from API 33 on, READ_EXTERNAL_STORAGE before. */
    fun hasStoragePermission(): Boolean =
        ContextCompat.checkSelfPermission(this, storagePermission()) == PackageManager.PERMISSION_GRANTED

    private fun storagePermission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO
        else Manifest.permission.READ_EXTERNAL_STORAGE

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == STORAGE_PERMISSION_REQUEST) {
            // An empty result array means the request was interrupted, and it is posted as false.
            permissionLiveData.value =
                grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Shows the chosen skin in [backgroundImage]: grad6 when the background is turned off; skins 0 to
     * 13 are the drawables normal1 to normal14; from 14 on, the sorted image paths of "skins". Blurred
     * when the preference asks for it. A skin that cannot be found or loaded leaves the image as it is.
     */
    private fun updateBackground() {
        val view = backgroundImage ?: return
        // The show-background preference defaults to true, so with no stored value the skin is
        // shown.
        if (!mSharedPrefs.getBoolean("pref_key_show_background_image", true)) {
            view.setImageResource(R.drawable.grad6)
            return
        }
        try {
            // Skin 10 is the default, which is the drawable normal11.
            val skin = mSharedPrefs.getInt("selected.skin", 10)
            val blur = mSharedPrefs.getBoolean("pref_key_blur_background", false)
            if (skin < 14) {
                // For example, skin 3 looks up @drawable/normal4 by name in this package.
                val resourceId = resources.getIdentifier("@drawable/normal${skin + 1}", null, packageName)
                if (blur) {
                    BlurUtils.active = true
                    val blurred = BlurUtils.blur(this, BitmapFactory.decodeResource(resources, resourceId))
                    view.setImageDrawable(BitmapDrawable(resources, blurred))
                } else {
                    view.setImageResource(resourceId)
                }
            } else {
                // A string set has no order, so the paths are sorted to give each skin number a
                // fixed file; with no stored set the list is empty.
                val skins = mSharedPrefs.getStringSet("skins", null)?.sorted().orEmpty()
                // For example, skin 15 with three stored paths takes the second path in sorted
                // order; skin 17 is out of range and nothing changes.
                if (skin - 14 < skins.size) {
                    val file = File(skins[skin - 14])
                    if (file.exists()) {
                        if (blur) {
                            // Decoded at the screen's size before the blur makes another bitmap.
                            val metrics = resources.displayMetrics
                            val bitmap = BitmapLoader.decodeFile(file.absolutePath, metrics.widthPixels, metrics.heightPixels)
                            BlurUtils.active = true
                            // A null blur result leaves the current image.
                            BlurUtils.blur(this, bitmap)?.let { view.setImageDrawable(BitmapDrawable(resources, it)) }
                        } else {
                            imageLoader.displayImage("file://" + file.absolutePath, view)
                        }
                    }
                }
            }
        } catch (e: OutOfMemoryError) {
            // The current background stays.
        }
    }

    companion object {
        /**
         * The request code that tells this activity's permission answer apart from others.
         */
        private const val STORAGE_PERMISSION_REQUEST = 1
    }
}
