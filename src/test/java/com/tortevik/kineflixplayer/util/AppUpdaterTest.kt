/*
 * Checks the update prompt that launching MainActivity shows. Update JSON is served from a
 * StandInServer whose URL is set as KINEFLIX_UPDATE_JSON_URL. The server is a companion property,
 * so one server serves the whole class and is started before settings() reads its base address.
 * json() replaces the served document, and check() launches a fresh MainActivity and waits on both
 * the server and the dialog list. Dialogs and requests from earlier checks are skipped by
 * counting, so one test can call check() several times.
 */
package com.tortevik.kineflixplayer.util

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.tortevik.kineflixplayer.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    companion object {
        val server = StandInServer().apply { start() }

        @BeforeClass @JvmStatic fun settings() {
            System.setProperty("KINEFLIX_UPDATE_JSON_URL", "${server.base}/update.json")
        }
    }

    private fun json(code: Int, force: Boolean = false) = server.text("/update.json",
        """{"versionCode":$code,"versionName":"2.$code","apkUrl":"${server.base}/app.apk","forceUpdate":$force}""", "application/json")

    /** Opens the home screen and returns the dialog its update check shows, or null once the check is over. */
    private fun check(): Dialog? {
        // Counts taken before launch let the loop tell this check's request and dialog apart from
        // earlier ones.
        val seen = server.requests.size
        val shown = ShadowDialog.getShownDialogs().size
        Robolectric.buildActivity(MainActivity::class.java).setup()
        var after = 0
        // Each round runs the main looper and returns the first new dialog. Once a new request has
        // arrived, it allows 50 more rounds (about half a second of sleep) before deciding that no
        // dialog will come.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowDialog.getShownDialogs().drop(shown).firstOrNull()?.let { return it }
            if (server.requests.size > seen && ++after > 50) return null
            Thread.sleep(10)
        }
        // Reached only if 1000 rounds pass without that cut-off, normally because no request
        // arrived.
        error("no update request")
    }

    @Test fun newerVersionPromptsOnceAndUpdateNowOpensTheApk() {
        json(5)
        val dialog = check() as AlertDialog
        // The message combines versionName 2.5 and versionCode 5 from json(5).
        assertEquals("Version 2.5 (5) is available.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val open = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "${server.base}/app.apk", open.action to open.dataString)
        // A second launch is served the same version 5 but must show no dialog.
        assertNull(check())
    }

    @Test fun forcedUpdateCannotBeDismissedAndFailuresShowNothing() {
        json(7, force = true)
        val dialog = check() as AlertDialog
        // A forced update's dialog cannot be cancelled and hides its negative button.
        assertEquals(false to View.GONE, shadowOf(dialog).isCancelable to dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        // Neither a 500 response nor a blank body may show a dialog. check returns null only after
        // the request has been seen.
        server.text("/update.json", "", status = 500)
        assertNull(check())
        server.text("/update.json", "  ")
        assertNull(check())
    }
}
