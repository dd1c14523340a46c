/*
 * Builds nine audio effects on construction, three per player session. Each is made inside a try
 * that turns a failed creation into null, and every other member reaches the effects through safe
 * calls, so a missing effect is skipped rather than failing.
 */
package helpers

import android.content.Context
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.Virtualizer
import com.callaza.horizon.services.MusicService

/**
 * The equalizer, bass boost and virtualizer of each of the service's three players (A, B, C, by
 * their audio sessions). An effect the device cannot create stays null. The equalizers start
 * enabled when enabled is true.
 */
class EqualizerController(var context: Context?, sessionA: Int, sessionB: Int, sessionC: Int, enabled: Boolean) {
    /**
     * Properties are set in declaration order, so the equalizers are made before the bass boosts
     * and virtualizers. Every effect is created with priority 0.
     */
    var equalizerA: Equalizer? = createEqualizer(sessionA, enabled)
    var equalizerB: Equalizer? = createEqualizer(sessionB, enabled)
    var equalizerC: Equalizer? = createEqualizer(sessionC, enabled)
    var bassBoostA: BassBoost? = createBassBoost(sessionA)
    var bassBoostB: BassBoost? = createBassBoost(sessionB)
    var bassBoostC: BassBoost? = createBassBoost(sessionC)
    var virtualizerA: Virtualizer? = createVirtualizer(sessionA)
    var virtualizerB: Virtualizer? = createVirtualizer(sessionB)
    var virtualizerC: Virtualizer? = createVirtualizer(sessionC)

    /** Number of presets the device's equalizer offers. */
    val presetCount: Short
        get() = equalizerA?.numberOfPresets ?: 0

    /** The player whose bass boost and virtualizer are on: the service's current player, 1, 2 or 3. */
    fun getEffectMode(): Int = (context as MusicService).currentPlayerIndex

    /**
     * Turns on whichever of the three equalizers exist, whatever enabled was at construction.
     */
    fun enableEqualizers() {
        equalizerA?.setEnabled(true)
        equalizerB?.setEnabled(true)
        equalizerC?.setEnabled(true)
    }

    /** Sets one band's level (millibels) on all three equalizers. */
    fun setBandLevel(band: Short, level: Short) {
        equalizerA?.setBandLevel(band, level)
        equalizerB?.setBandLevel(band, level)
        equalizerC?.setBandLevel(band, level)
    }

    private fun createEqualizer(session: Int, enabled: Boolean): Equalizer? = try {
        Equalizer(0, session).also { it.setEnabled(enabled) }
    } catch (e: Exception) {
        null
    }

    private fun createBassBoost(session: Int): BassBoost? = try {
        BassBoost(0, session)
    } catch (e: Exception) {
        null
    }

    private fun createVirtualizer(session: Int): Virtualizer? = try {
        Virtualizer(0, session)
    } catch (e: Exception) {
        null
    }
}
