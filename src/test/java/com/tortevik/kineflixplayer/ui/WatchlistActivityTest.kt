/*
 * Seeds two watchlist entries and drives WatchlistActivity through listing, opening, removing one
 * and clearing all. saveTwo adds entry b and then entry a before each test. The rows are expected
 * with a first, so the entry added second is shown on top. open() builds the activity through its
 * full lifecycle and drains the main looper so the RecyclerView has laid out its rows before
 * childCount is read. Each action is checked both in WatchlistManager's stored list and in the
 * on-screen count text, so the activity must keep the two in step.
 */
package com.tortevik.kineflixplayer.ui

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.tortevik.kineflixplayer.MainActivity
import com.tortevik.kineflixplayer.R
import com.tortevik.kineflixplayer.model.WatchlistEntry
import com.tortevik.kineflixplayer.util.WatchlistManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WatchlistActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun saveTwo() {
        listOf("b", "a").forEach {
            // toggle adds an entry that is not yet saved. The thumbnail URLs point at localhost
            // port 1, so image loading never leaves the machine.
            WatchlistManager.INSTANCE.toggle(app, WatchlistEntry("Video $it", "https://v.example/$it", "http://127.0.0.1:1/$it.jpg", "Sub $it"))
        }
    }

    private fun open(): Pair<WatchlistActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(WatchlistActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity to activity.findViewById(R.id.wl_recycler)
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test fun showsEntriesAndOpensOneInMain() {
        val (activity, list) = open()
        assertEquals(2, list.childCount)
        assertEquals("Video a", text(list.getChildAt(0), R.id.watchlist_item_title))
        // The count uses the plural for 2 and 0 and the singular for 1, as the second test also
        // checks.
        assertEquals("2 saved videos", text(activity.window.decorView, R.id.wl_count))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.banner_ad).visibility)
        // Row 1 is entry b. Tapping it must pass its URL to MainActivity as watchlist_url and
        // finish this activity.
        list.getChildAt(1).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals("https://v.example/b", next.getStringExtra("watchlist_url"))
        assertTrue(activity.isFinishing)
    }

    @Test fun removesOneThenClearsAllAfterDialog() {
        val (activity, list) = open()
        // Deleting row 0 removes a and leaves b.
        list.getChildAt(0).findViewById<View>(R.id.watchlist_item_delete).performClick()
        assertEquals("Removed from watchlist", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("https://v.example/b"), WatchlistManager.INSTANCE.load(app).map { it.url })
        assertEquals("1 saved video", text(activity.window.decorView, R.id.wl_count))

        activity.findViewById<View>(R.id.wl_clear_all).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Clear all only opens a confirmation. Nothing is removed until the positive button is
        // pressed.
        assertEquals(1, WatchlistManager.INSTANCE.load(app).size)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles so the work queued by the button runs before the toast, the list and the empty
        // state are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Watchlist cleared", ShadowToast.getTextOfLatestToast())
        assertTrue(WatchlistManager.INSTANCE.load(app).isEmpty())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.wl_empty_state).visibility)
        assertEquals("0 saved videos", text(activity.window.decorView, R.id.wl_count))
    }
}
