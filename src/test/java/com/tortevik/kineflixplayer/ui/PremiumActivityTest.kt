/*
 * Drives PremiumActivity under Robolectric and checks its status badge, countdown text, stored
 * premium record, toasts and bottom navigation. Each test builds the activity with open(), which
 * runs the full lifecycle and drains the main looper. Later steps go through click() and idle(),
 * so every assertion sees the screen after queued main-thread work has run. Time moves only
 * through idle() with a duration, and the countdown assertions show the remaining time following
 * that clock. Premium state lives in the kineflix_premium shared preferences, which the tests read
 * directly through prefs.
 */
package com.tortevik.kineflixplayer.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.tortevik.kineflixplayer.R
import com.tortevik.kineflixplayer.util.PremiumManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PremiumActivityTest {
    companion object {
        /**
         * Runs once before JUnit creates any test instance, so both properties are in place before
         * any test opens the activity or calls PremiumManager.
         */
        @BeforeClass @JvmStatic fun settings() {
            System.setProperty("KINEFLIX_PREMIUM_KEY", "test-key")
            System.setProperty("robolectric.useRealCountDownTimer", "true")
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each access asks the current application for the preferences again.
     * Mode 0 is MODE_PRIVATE.
     */
    private val prefs get() = app.getSharedPreferences("kineflix_premium", 0)
    private lateinit var activity: PremiumActivity

    /**
     * setup() runs create, start, postCreate, resume and visible. The extra idle() then runs
     * whatever the activity posted during those steps.
     */
    private fun open() { activity = Robolectric.buildActivity(PremiumActivity::class.java).setup().get(); idle() }
    /**
     * With the default zero duration this only runs tasks that are already due. A longer duration
     * moves the paused looper's clock forward and runs each delayed task when its time comes.
     */
    private fun idle(d: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(d)
    private fun click(id: Int) { activity.findViewById<View>(id).performClick(); idle() }
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test fun thirtyMinutesAfterOneAdCountsDownThenExpires() {
        open()
        assertEquals("🔓 FREE", text(R.id.premium_status_badge))
        click(R.id.btn_unlock_30min)
        assertEquals("⏳ TEMP PREMIUM", text(R.id.premium_status_badge))
        // Only the prefix is checked, so any first value from 00:29:50 to 00:29:59 passes after
        // the 30-minute grant.
        assertTrue(text(R.id.premium_time_remaining).startsWith("⏱ 00:29:5"))
        assertFalse(activity.findViewById<View>(R.id.btn_unlock_1day).isEnabled)
        // After 10 minutes of looper time about 19:5x should remain. Another 21 minutes brings the
        // total to 31, past the 30-minute grant, so the badge returns to FREE and the stored type
        // becomes none.
        idle(Duration.ofMinutes(10))
        assertTrue(text(R.id.premium_time_remaining).startsWith("⏱ 00:19:5"))
        idle(Duration.ofMinutes(21))
        assertEquals("🔓 FREE", text(R.id.premium_status_badge))
        assertEquals("none", prefs.getString("premium_type", null))
    }

    @Test fun twoHoursNeedTwoAds() {
        open()
        // Each click counts as one watched ad. The first only raises the counter and shows the
        // toast. The second grants two hours.
        click(R.id.btn_unlock_2hrs)
        assertEquals("🔓 FREE", text(R.id.premium_status_badge))
        assertEquals("Ads watched this session: 1", text(R.id.ad_progress_text))
        assertEquals("Great! Watch 1 more ad to unlock.", ShadowToast.getTextOfLatestToast())
        click(R.id.btn_unlock_2hrs)
        assertEquals("⏳ TEMP PREMIUM", text(R.id.premium_status_badge))
        assertTrue(text(R.id.premium_time_remaining).startsWith("⏱ 01:59:5"))
    }

    @Test fun tamperedRecordFallsBackToFree() {
        PremiumManager.INSTANCE.grantTemporary(app, 30)
        assertTrue(PremiumManager.INSTANCE.isPremium(app))
        // Overwrites one stored field behind PremiumManager's back with 86,400,000 ms, which is
        // one day. On opening, the activity must reject the record and reset it to none.
        prefs.edit().putLong("premium_elapsed_duration_ms", 86_400_000L).apply()
        open()
        assertEquals("🔓 FREE", text(R.id.premium_status_badge))
        assertEquals("none", prefs.getString("premium_type", null))
    }

    @Test fun plansAreComingSoonAndDownloadsTabOpensDownloads() {
        open()
        click(R.id.btn_plan_yearly)
        // Plan buttons only show a toast and leave the status FREE.
        assertEquals("Billing coming soon! Plan: yearly", ShadowToast.getTextOfLatestToast())
        assertEquals("🔓 FREE", text(R.id.premium_status_badge))
        // Setting selectedItemId fires the navigation selection listener as a tap would.
        // Robolectric records the started intent instead of launching DownloadActivity.
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.downloads
        assertEquals(DownloadActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
