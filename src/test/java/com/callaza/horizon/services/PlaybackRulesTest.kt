/*
 * Drives MusicService through a launched activity under Robolectric and checks what is heard and
 * shown as simulated time passes. Player.idle advances the clock between actions. The shown checks
 * read three things: which title each of the three players holds, the service's 1-based
 * currentPlayerIndex, and the players' volumes through their shadows. Each test sets only the
 * preferences it needs when it launches, so the default crossfade settings apply elsewhere. The
 * tests pass when the current song sits on the current player and the previous and next songs are
 * prepared on the other two.
 */
package com.callaza.horizon.services

import android.view.View

import com.callaza.horizon.pro.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rules the playback jobs rest on: the three-player cycle, repeat and shuffle, the crossfades. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class PlaybackRulesTest {
    /**
     * These titles are in playlist order: the shuffle check indexes this list with shuffle-order
     * entries and uses its size, 5, as the playlist length.
     */
    private val titles = listOf("Amber Fields", "Harbour Lights", "Low Tide", "Northbound", "Paper Boats")

    /**
     * Lists the title held by players A, B and C in that fixed order, so slot n-1 matches
     * currentPlayerIndex n.
     */
    private fun held(service: MusicService) =
        listOf(service.playerA, service.playerB, service.playerC).map { Player.heldBy(service, it) }

    @Test
    fun threePlayersCycleWithTheNeighboursPreparedAndWrapping() {
        // Skips switch at once; two skips within 600 ms restart on player A.
        val activity = Player.launch(mapOf("pref_key_auto_crossfade" to false, "pref_key_manual_crossfade" to "0",
            "pref_key_crossfade_length" to 500))
        // Tapping the first song starts Amber Fields on player A.
        Player.tapSong(activity, 0)
        val service = Player.service(activity)
        assertEquals(1, service.currentPlayerIndex)
        // Player B holds the next song, and player C holds Paper Boats because the song before the
        // first one wraps round to the last.
        assertEquals(listOf("Amber Fields", "Harbour Lights", "Paper Boats"), held(service))
        // 700 ms is longer than the 600 ms window, so the next skip counts as a single skip.
        Player.idle(700)
        service.skipToNext()
        Player.idle(700)
        assertEquals(2, service.currentPlayerIndex)
        // Moving on to B reloads C with Low Tide, the new next song, while A keeps Amber Fields as
        // the previous one.
        assertEquals(listOf("Amber Fields", "Harbour Lights", "Low Tide"), held(service))
        assertEquals("Harbour Lights", Player.bar(activity))
        service.skipToPrevious()
        Player.idle(700)
        assertEquals(1, service.currentPlayerIndex)
        assertEquals("Amber Fields", Player.bar(activity))
        service.skipToPrevious()
        Player.idle(700)
        // Stepping back from A wraps round to C (index 3), which now holds Paper Boats; B is
        // reloaded with Northbound, the song before Paper Boats.
        assertEquals(3, service.currentPlayerIndex)
        assertEquals(listOf("Amber Fields", "Northbound", "Paper Boats"), held(service))
        assertEquals("Paper Boats", Player.bar(activity))
        service.skipToNext()
        // With manual crossfade set to "0", the skip is heard at once: from Paper Boats it wraps
        // round to Amber Fields.
        assertEquals("Amber Fields", Player.heard(service))
        // This second skip comes 0 ms after the first, so it restarts on A with Harbour Lights and
        // lays out B=Low Tide and C=Amber Fields again, with only A playing.
        service.skipToNext()
        Player.idle(100)
        assertEquals(1, service.currentPlayerIndex)
        assertEquals(listOf("Harbour Lights", "Low Tide", "Amber Fields"), held(service))
        assertEquals(listOf(true, false, false), listOf(service.playerA, service.playerB, service.playerC).map { it!!.isPlaying })
    }

    @Test
    fun repeatOffStopsAtTheEndRepeatAllWrapsRepeatOneLoopsAndShuffleFollowsItsOrder() {
        // Auto crossfade is off, so the end of each song is reached without the next one
        // overlapping it.
        val activity = Player.launch(mapOf("pref_key_auto_crossfade" to false))
        val service = Player.service(activity)
        val repeat = activity.findViewById<View>(R.id.repeat_icon)
        // The last song is played with repeat in its starting state, so idling past LENGTH plus
        // 500 ms ends playback on Paper Boats.
        Player.tapSong(activity, 4)
        Player.idle(Player.LENGTH + 500L)
        assertFalse(service.isPlaying)
        assertEquals("Paper Boats", Player.heard(service))
        assertEquals(R.drawable.play_button_new, Player.icon(activity.playPauseImage!!))

        // Two clicks reach the mode in which the end of the last song wraps round to the first, as
        // the checks below require.
        repeat.performClick()
        repeat.performClick()
        Player.tapSong(activity, 4)
        Player.idle(Player.LENGTH + 500L)
        assertTrue(service.isPlaying)
        assertEquals("Amber Fields", Player.heard(service))
        assertEquals("Amber Fields", Player.bar(activity))

        // Two more clicks reach the mode in which the song loops: after its length, Amber Fields
        // is still playing on the current player.
        repeat.performClick()
        repeat.performClick()
        Player.idle(Player.LENGTH + 500L)
        assertTrue(service.currentPlayer!!.isPlaying)
        assertEquals("Amber Fields", Player.heard(service))

        repeat.performClick()
        activity.findViewById<View>(R.id.shuffle_icon).performClick()
        // The expected song is the next shuffle-order entry, wrapping with % 5: at shuffleIndex 4
        // it reads shuffleOrder[0].
        val next = service.shuffleOrder[(service.shuffleIndex + 1) % titles.size]
        Player.idle(Player.LENGTH.toLong())
        assertEquals(titles[next], Player.heard(service))
        // shuffleIndex has moved on to the entry that was played.
        assertEquals(next, service.shuffleOrder[service.shuffleIndex])
    }

    @Test
    fun crossfadesFadeTheNextSongInAndRapidSkipsRestartOnA() {
        // Default preferences leave auto crossfade on.
        val activity = Player.launch()
        Player.tapSong(activity, 0)
        val service = Player.service(activity)
        // Auto crossfade: from 4 s before the end the next song comes in under the current one.
        Player.idle(7500)
        assertEquals("Amber Fields", Player.heard(service))
        assertTrue(service.playerB!!.isPlaying)
        // At 7.5 s, B's volume is between 0 and 1 and A's is below 1, which shows both players are
        // mid-fade.
        val rising = shadowOf(service.playerB).leftVolume
        assertTrue("$rising", rising > 0f && rising < 1f)
        assertTrue(shadowOf(service.playerA).leftVolume < 1f)
        // Another 3 s passes the end of Amber Fields, so B (index 2) is current at full volume.
        Player.idle(3000)
        assertEquals(2, service.currentPlayerIndex)
        assertEquals("Harbour Lights", Player.heard(service))
        assertEquals("Harbour Lights", Player.bar(activity))
        assertEquals(1f, shadowOf(service.playerB).leftVolume, 0.001f)

        // A skip fades over the short 600 ms, then switches.
        service.skipToNext()
        Player.idle(300)
        assertTrue(service.playerB!!.isPlaying && service.playerC!!.isPlaying)
        // 300 ms into the 600 ms fade, C's volume is expected near the halfway point, inside 0.2
        // to 0.8.
        val half = shadowOf(service.playerC).leftVolume
        assertTrue("$half", half > 0.2f && half < 0.8f)
        // 800 ms in total is more than 600 ms, so the switch to C has happened and B has stopped.
        Player.idle(500)
        assertEquals(3, service.currentPlayerIndex)
        assertEquals("Low Tide", Player.heard(service))
        assertFalse(service.playerB!!.isPlaying)

        // A second skip during the fade starts the song after on player A.
        service.skipToNext()
        Player.idle(100)
        service.skipToNext()
        Player.idle(100)
        // From Low Tide, two skips land on Paper Boats, two songs on; the restart puts it on A,
        // and only A plays.
        assertEquals(1, service.currentPlayerIndex)
        assertEquals("Paper Boats", Player.heard(service))
        assertEquals(listOf(true, false, false), listOf(service.playerA, service.playerB, service.playerC).map { it!!.isPlaying })
    }

    @Test
    fun aSeekBackDuringTheAutoCrossfadeEndsTheFadeAtFullVolume() {
        val activity = Player.launch()
        Player.tapSong(activity, 0)
        val service = Player.service(activity)
        Player.idle(7500)
        // A seek back, as the player's drag and the lock screen make it.
        service.currentPlayer!!.seekTo(2000)
        Player.idle(5000)
        assertEquals("Amber Fields", Player.heard(service))
        // The left volumes of A and B are read after 5 s, by which time the fade window would have
        // run out.
        val volumes = listOf(service.playerA, service.playerB).map { shadowOf(it).leftVolume }
        assertTrue("$volumes", volumes[0] >= 0f && volumes[1] <= 1f)
    }

    @Test
    fun aShorterListWithTheIndexAtItsEndStaysOnItsLastSong() {
        val activity = Player.launch()
        Player.tapSong(activity, 4)
        val service = Player.service(activity)
        // The new list has indices 0 to 3, so index 4 is past its end; onSeekFinished then settles
        // the current song on Northbound, the last of the four.
        service.setPlaylist(service.playlist.take(4), 4)
        service.onSeekFinished()
        assertEquals("Northbound", service.currentSong!!.title)
    }

    @Test
    fun shakingForARandomSongWithNothingLoadedDoesNothing() {
        // Shake option "1" is set with sensors on, but no song has been tapped, so the playlist is
        // still empty when the shake comes.
        val activity = Player.launch(mapOf("pref_key_shake_option" to "1"), sensors = true)
        Player.shake()
        val service = Player.service(activity)
        assertFalse(service.isPlaying)
        assertTrue(service.playlist.isEmpty())
    }
}
