/*
 * Checks a cold start under Robolectric. The application object must be the one AppGlobal holds.
 * MainActivity must open on the home screen with the empty state showing, no recents and the
 * search button visible. Nothing may be started from the application itself.
 */
package com.tortevik.kineflixplayer

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.tortevik.kineflixplayer.util.AppGlobal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsOnHomeScreenWithEmptyRecents() {
        val app = RuntimeEnvironment.getApplication()
        // assertSame requires AppGlobal to hold this exact application object by the time the test
        // runs, not null and not another instance.
        assertSame(app as KineflixApp, AppGlobal.INSTANCE.context)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.empty_state).visibility)
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.recent_list).adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.search_button).visibility)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
