/*
 * Takes a video ID from the launching intent, runs LUExtractor on it in a coroutine, and on
 * success opens VideoPlayerActivity with the URL and title. A missing ID or an extraction error
 * shows a toast and closes the screen. On every path this activity finishes, so it never stays in
 * the back stack.
 */
package com.tortevik.kineflixplayer.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.tortevik.kineflixplayer.R
import com.tortevik.kineflixplayer.extractor.LUExtractor
import com.tortevik.kineflixplayer.model.ExtractorResult
import kotlinx.coroutines.launch

class LUExtractorActivity : AppCompatActivity() {

    private val luExtractor = LUExtractor()

    /**
     * Extracts the video and routes it to the player, or shows the error and closes.
     */
    private fun extractAndPlayVideo(videoId: String) {
        // Extraction runs in lifecycleScope, so it is cancelled if the activity is destroyed
        // first.
        lifecycleScope.launch {
            when (val result = luExtractor.extract(videoId)) {
                is ExtractorResult.Success -> {
                    routeToPlayer(result.videoUrl, result.title)
                }
                is ExtractorResult.Error -> {
                    showError(result.message)
                    finish()
                }
            }
        }
    }

    /**
     * Routes the extracted video URL to the VideoPlayerActivity.
     */
    private fun routeToPlayer(videoUrl: String, title: String) {
        val intent = Intent(this, VideoPlayerActivity::class.java).apply {
            putExtra("video_url", videoUrl)
            putExtra("video_title", title)
            // The subtitle is always the fixed label "Server 1", whatever the extractor returned.
            putExtra("video_subtitle", "Server 1")
        }
        startActivity(intent)
        // Finishing means Back from the player skips this intermediate screen.
        finish()
    }

    /**
     * Displays error message to user via Toast.
     */
    private fun showError(message: String) {
        Toast.makeText(this, "❌ $message", Toast.LENGTH_LONG).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lu_extractor)
        
        // Get video ID from intent extras
        val videoId = intent.getStringExtra("videoId")
        // A null extra ends the flow here, and no extraction starts.
        if (videoId != null) {
            extractAndPlayVideo(videoId)
        } else {
            showError("No video ID provided")
            finish()
        }
    }
}
