/*
 * Launches the app for a look rather than a check: it opens the home over a folder of audio files,
 * writes a picture of the screen and prints what the screen shows.
 */
package com.callaza.horizon

import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import java.io.File

/**
 * The start: runs the app in Robolectric on its home screen, only when asked (-Dstart):
 *
 *     mvn -B package -Dstart [-Dstart.folder=DIR] [-Dstart.picture=FILE] -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 *
 * The songs are the audio files under DIR, else a few tagged files written for the start. Once the
 * library is synced, a picture of the screen is written (default app/target/home.png) and what the
 * screen shows is printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class Start {
    @Test
    fun start() {
        // Without the "start" system property the test is skipped as an unmet assumption rather
        // than failed, so ordinary test runs pass over it.
        assumeTrue("the start runs only with -Dstart", System.getProperty("start") != null)
        val folder = System.getProperty("start.folder")?.let { File(it) } ?: HomeScreen.writeSongs()
        val activity = HomeScreen.launch(folder)
        // A relative path is resolved against the working directory of the test run.
        val picture = File(System.getProperty("start.picture") ?: "target/home.png")
        HomeScreen.picture(activity, picture)
        println(HomeScreen.describe(activity))
        println("Picture: " + picture.absolutePath)
    }
}
