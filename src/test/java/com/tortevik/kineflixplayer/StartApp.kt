package com.tortevik.kineflixplayer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer
import java.io.File

/**
 * The README's start command (not a test): starts the stand-in server, lets Robolectric create
 * KineflixApp, launches MainActivity as the launcher does, prints what the home screen shows and
 * saves a screenshot to target/home-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = StandInServer().apply { start() }
        settingsFor(server).forEach { (key, value) -> if (System.getenv(key) == null) System.setProperty(key, value) }
        println("Stand-in server on ${server.base}; app: ${RuntimeEnvironment.getApplication().javaClass.name}")
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val root = activity.window.decorView
        println("Home screen shows:")
        report(root, "  ")
        val bitmap = Bitmap.createBitmap(1080, 2280, Bitmap.Config.ARGB_8888)
        // EXACTLY specs make the decor view take the bitmap's size whatever screen size
        // Robolectric reports.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 2280)
        root.draw(Canvas(bitmap))
        val png = File("target/home-screen.png")
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the stream throws.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
        server.stop()
    }

    /**
     * Prints visible views depth first, and a hidden view skips its whole subtree. A view is
     * printed when it has a resource name or text. Only named views indent their children, so
     * unnamed wrappers add no depth.
     */
    private fun report(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        // View.NO_ID and other non-positive ids are skipped, and a failed resource lookup also
        // gives null.
        val name = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        // Text and hint are joined and trimmed; empty text with the hint "Search" gives "Search",
        // and a view with neither gives an empty string that is not printed.
        val text = (view as? TextView)?.let { (it.text?.toString().orEmpty() + " " + (it.hint ?: "")).trim() }
        if (name != null || !text.isNullOrEmpty()) println("$indent${view.javaClass.simpleName}${name?.let { " #$it" } ?: ""}${text?.let { " \"$it\"" } ?: ""}")
        if (view is ViewGroup) for (i in 0 until view.childCount) report(view.getChildAt(i), if (name != null) "$indent  " else indent)
    }

    companion object {
        /** The settings that the native library reads, pointed at the stand-in server. */
        fun settingsFor(server: StandInServer): Map<String, String> = mapOf(
            "KINEFLIX_VALID_DOMAIN" to java.net.URL(server.base).host,
            "KINEFLIX_UPDATE_JSON_URL" to "${server.base}/update.json",
            "KINEFLIX_YOUTUBE_PROXY_URL" to "${server.base}/yt-proxy",
            "KINEFLIX_LULU_REFERER" to "${server.base}/",
            "KINEFLIX_LULU_ORIGIN" to server.base,
            "KINEFLIX_TERADISK_URL" to "${server.base}/teradisk",
            "KINEFLIX_PREMIUM_KEY" to "start-key",
            "KINEFLIX_YOUTUBE_WATCH_BASE" to "${server.base}/watch?v=",
            "KINEFLIX_TERABOX_SHARE_BASE" to "${server.base}/s/",
            "KINEFLIX_VIDNEST_EMBED_BASE" to "${server.base}/embed/",
            "KINEFLIX_LULU_PAGE_BASE" to "${server.base}/e/",
            "KINEFLIX_BETTER_PAGE_BASE" to "${server.base}/be/",
        )
    }
}
