/*
 * Drives the ad screen against the test server. The countdown ending and a tap on the skip label
 * both open MainActivity, and leaving with back opens nothing. With the fullscreen ad closed, the
 * screen goes straight to main without hiding its progress view.
 */
package com.dranetor.fifa

import android.view.View
import com.dranetor.fifa.advertisement.AdvertisementActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AdvertisementTest : AppTestBase() {
    @Test
    fun countdownAndSkipLeadToMain() {
        server.adCountdown = 2
        loadApi()
        val waited = start(AdvertisementActivity::class.java)
        // The countdown label appears once rlPb hides, starting from the server's count of 2.
        waitFor { waited.findViewById<View>(R.id.rlPb).visibility == View.GONE }
        assertEquals("2 跳过", waited.text(R.id.tvTime))
        waitFor { waited.isFinishing }
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)

        val skipped = start(AdvertisementActivity::class.java)
        waitFor { skipped.findViewById<View>(R.id.rlPb).visibility == View.GONE }
        skipped.findViewById<View>(R.id.tvTime).performClick()
        assertTrue(skipped.isFinishing)
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun backBeforeTheCountdownEndsOpensNothing() {
        server.adCountdown = 2
        loadApi()
        val screen = build(AdvertisementActivity::class.java)
        val activity = screen.get()
        waitFor { activity.findViewById<View>(R.id.rlPb).visibility == View.GONE }
        activity.onBackPressed()
        screen.pause().stop().destroy()
        // Destroying the screen must dispose the countdown. The 2.5 s wait outlasts the 2 s
        // countdown, so nothing started afterwards proves no late jump to MainActivity.
        assertTrue(activity.disposable!!.isDisposed)
        val end = System.currentTimeMillis() + 2500
        waitFor { System.currentTimeMillis() > end }
        assertNull(nextStarted())
    }

    @Test
    fun noAdInItsWindowGoesStraightToMain() {
        server.fullscreenAdOpen = false
        loadApi()
        val activity = start(AdvertisementActivity::class.java)
        waitFor { activity.isFinishing }
        // rlPb still visible shows the screen left before any ad was displayed.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rlPb).visibility)
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
