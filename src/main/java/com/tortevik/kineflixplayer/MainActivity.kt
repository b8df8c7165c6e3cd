/*
 * Home screen that turns a typed, deep-linked, watchlist or recent-search URL into a playable
 * video. Input goes through UrlConverter to pick an extractor type and a service URL. The chosen
 * extractor runs in a lifecycle-bound coroutine, and on success the app records a recent search
 * and launches VideoPlayerActivity, sometimes behind an interstitial ad. The interstitialAd field
 * is shared between the ad load callback and the player routing: it holds at most one ready ad, is
 * cleared when that ad is shown, and is reloaded after the ad closes or fails to show. Views must
 * be bound and the adapter created before any recents load or URL handling runs.
 */
package com.tortevik.kineflixplayer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.tortevik.kineflixplayer.extractor.ExtractorFactory
import com.tortevik.kineflixplayer.model.ExtractorResult
import com.tortevik.kineflixplayer.model.RecentSearchEntry
import com.tortevik.kineflixplayer.ui.DownloadActivity
import com.tortevik.kineflixplayer.ui.PremiumActivity
import com.tortevik.kineflixplayer.ui.VideoPlayerActivity
import com.tortevik.kineflixplayer.ui.WatchlistActivity
import com.tortevik.kineflixplayer.ui.adapter.RecentSearchAdapter
import com.tortevik.kineflixplayer.util.AppLogger
import com.tortevik.kineflixplayer.util.AppUpdater
import com.tortevik.kineflixplayer.util.PremiumManager
import com.tortevik.kineflixplayer.util.RecentSearchManager
import com.tortevik.kineflixplayer.util.UrlConversionResult
import com.tortevik.kineflixplayer.util.UrlConverter
import kotlinx.coroutines.launch
import java.util.ArrayList

class MainActivity : AppCompatActivity() {

    private lateinit var searchInput: TextInputEditText
    private lateinit var searchButton: MaterialButton
    private lateinit var recentList: RecyclerView
    private lateinit var emptyState: View
    private lateinit var viewAllText: TextView
    private lateinit var bottomNav: BottomNavigationView
    /**
     * Created in setupRecentList; loadRecents uses it, so calling loadRecents before that would
     * throw an uninitialized-property error.
     */
    private lateinit var recentAdapter: RecentSearchAdapter

    /**
     * Null whenever no ad is ready; the load callback sets it and routeToPlayer clears it before
     * showing, so each ad object is shown at most once.
     */
    private var interstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLogger.i(AppLogger.Tags.MAIN_ACTIVITY, "onCreate called")

        setContentView(R.layout.activity_main)
        // Views are bound first because every later step in onCreate reads these lateinit fields.
        initializeViews()
        setupListeners()
        setupRecentList()
        loadRecents()
        // Runs after the adapter exists, because a successful extraction reloads the recent list.
        // A recreated screen (savedInstanceState set) already handled its intent.
        if (savedInstanceState == null) handleDeepLink()
        // The update check runs in lifecycleScope, so it is cancelled if the activity is destroyed
        // first.
        checkForAppUpdates()
        loadInterstitialAd()
    }

    /**
     * Pre-loads an interstitial ad so it's ready when the user plays a video.
     * Automatically pre-loads the next ad after one is dismissed.
     */
    private fun loadInterstitialAd() {
        val adRequest = AdRequest.Builder().build()
        // The result arrives asynchronously; until onAdLoaded fires, routeToPlayer sees null and
        // opens the player without an ad.
        InterstitialAd.load(
            this,
            "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // There is no retry here; a new load only starts from onCreate or after a
                    // shown ad closes or fails to show.
                    interstitialAd = null
                }
            }
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, the intent property would still return the intent that first started
        // the activity, and handleDeepLink would read the old URL again.
        setIntent(intent)
        handleDeepLink()
    }

    // ── Initialization ────────────────────────────────────────────────────────

    private fun initializeViews() {
        searchInput = findViewById(R.id.search_input)
        searchButton = findViewById(R.id.search_button)
        recentList = findViewById(R.id.recent_list)
        emptyState = findViewById(R.id.empty_state)
        viewAllText = findViewById(R.id.view_all)
        bottomNav = findViewById(R.id.bottom_nav)
        // The item listener is not attached until setupListeners runs, so selecting Home here does
        // not call onBottomNavItemSelected.
        bottomNav.selectedItemId = R.id.home
    }

    private fun setupListeners() {
        searchButton.setOnClickListener(MainClickListener(this, 0))
        viewAllText.setOnClickListener(MainClickListener(this, 1))
        bottomNav.setOnItemSelectedListener { item -> onBottomNavItemSelected(item) }
    }

    private fun setupRecentList() {
        recentAdapter = RecentSearchAdapter(RecentSearchInvoker(this, 0), RecentSearchInvoker(this, 1))
        recentList.layoutManager = LinearLayoutManager(this)
        recentList.adapter = recentAdapter
    }

    // ── URL Handling ──────────────────────────────────────────────────────────

    private fun handleDeepLink() {
        // A watchlist_url extra takes priority; when it is present, the intent's data URI is never
        // examined.
        val watchlistUrl = intent?.getStringExtra("watchlist_url")
        if (!watchlistUrl.isNullOrEmpty()) {
            searchInput.setText(watchlistUrl)
            handleUrlSearch(watchlistUrl)
            return
        }

        val incomingUri: Uri? = intent?.data
        if (incomingUri != null) {
            // A url query parameter wins over the whole URI: a link carrying ?url=X searches X,
            // while a link with no url parameter searches its own full string.
            val queryUrl = incomingUri.getQueryParameter("url")
            val deepLinkUrl = queryUrl ?: incomingUri.toString()
            searchInput.setText(deepLinkUrl)
            handleUrlSearch(deepLinkUrl)
        }
    }

    private fun handleUrlSearch(urlInput: String) {
        AppLogger.i(AppLogger.Tags.MAIN_ACTIVITY, "Starting URL search for: $urlInput")

        // The converter picks the extractor type and the normalized service URL; an Error result
        // ends here with a toast and no network call.
        when (val result = UrlConverter.convertUrl(urlInput)) {
            is UrlConversionResult.Success -> {
                val conversion = result.convertedUrl
                // The raw input travels separately so the recent entry and the player get what the
                // user entered, not the converted URL.
                routeToExtractor(conversion.extractorType, conversion.serviceUrl, urlInput)
            }
            is UrlConversionResult.Error -> {
                AppLogger.e(AppLogger.Tags.MAIN_ACTIVITY, "URL error: ${result.message}")
                showError(result.message)
            }
        }
    }

    // ── Content Extraction & Routing ──────────────────────────────────────────

    private fun routeToExtractor(extractorType: String, serviceUrl: String, originalUrl: String) {
        // The extractor is chosen synchronously on the main thread; only the extract call itself
        // suspends.
        val extractor = ExtractorFactory.getExtractor(extractorType)

        lifecycleScope.launch {
            // The search button stays disabled while extract suspends, so the button cannot start
            // a second search during that time.
            showLoading(true)
            val result = extractor.extract(serviceUrl)
            showLoading(false)

            when (result) {
                is ExtractorResult.Success -> {
                    AppLogger.i(AppLogger.Tags.MAIN_ACTIVITY, "Extraction successful")
                    // Each entry gets the default thumbnail and the user's original URL, so
                    // reusing it later repeats the full conversion and extraction.
                    saveRecentSearch(result.title, originalUrl, RecentSearchEntry.DEFAULT_THUMB)
                    routeToPlayer(
                        videoUrl = result.videoUrl,
                        title = result.title,
                        refererUrl = result.refererUrl,
                        audioUrl = result.audioUrl,
                        extractorType = extractorType,
                        normalizedUrl = serviceUrl,
                        originalUrl = originalUrl
                    )
                }
                is ExtractorResult.Error -> {
                    AppLogger.e(AppLogger.Tags.MAIN_ACTIVITY, "Extraction failed: ${result.message}")
                    showError(result.message)
                }
            }
        }
    }

    private fun routeToPlayer(
        videoUrl: String,
        title: String,
        refererUrl: String,
        audioUrl: String?,
        extractorType: String,
        normalizedUrl: String,
        originalUrl: String
    ) {
        val playerIntent = Intent(this, VideoPlayerActivity::class.java).apply {
            putExtra("video_url", videoUrl)
            putExtra("video_title", title)
            // The subtitle is a server label derived from the extractor type, not from the video
            // itself.
            putExtra("video_subtitle", getServerLabel(extractorType))
            putExtra("audio_url", audioUrl)
            putExtra("referer_url", refererUrl)
            putExtra("original_url", originalUrl)
        }

        // Skip ad entirely for premium users
        if (PremiumManager.INSTANCE.isPremium(this)) {
            startActivity(playerIntent)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            return
        }

        val ad = interstitialAd
        if (ad != null) {
            // Both callbacks start the player and pre-load the next ad, so the video opens whether
            // the ad finishes or fails to display.
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    startActivity(playerIntent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    // Pre-load next ad for future video plays
                    loadInterstitialAd()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    startActivity(playerIntent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    loadInterstitialAd()
                }
            }
            // Cleared before show because an interstitial object is single-use; a second play
            // before the next ad loads takes the no-ad branch.
            interstitialAd = null
            ad.show(this)
        } else {
            // Ad not ready yet — launch player immediately
            startActivity(playerIntent)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    // ── Recent Search ─────────────────────────────────────────────────────────

    private fun saveRecentSearch(title: String, url: String, thumbnail: String?) {
        // Null or blank thumbnails fall back to DEFAULT_THUMB, so a saved entry never carries an
        // empty thumbnail.
        val thumbUrl = if (thumbnail.isNullOrBlank()) RecentSearchEntry.DEFAULT_THUMB else thumbnail
        RecentSearchManager.INSTANCE.save(this, RecentSearchEntry(title, url, thumbUrl))
        // Reloading with the default argument caps the list at 10 again, even if View all had
        // expanded it.
        loadRecents()
    }

    private fun loadRecents(showAll: Boolean = false) {
        var recents: List<RecentSearchEntry> = RecentSearchManager.INSTANCE.load(this)
        // The default view keeps the first 10 entries in stored order; View all passes true to
        // show every entry.
        if (!showAll) recents = recents.take(10)
        // A fresh ArrayList is submitted on each call rather than the list returned by load.
        recentAdapter.submitList(ArrayList(recents))

        val isEmpty = recents.isEmpty()
        emptyState.visibility = if (isEmpty) View.VISIBLE else View.GONE
        // INVISIBLE rather than GONE keeps the list's layout space while the empty state is shown.
        recentList.visibility = if (isEmpty) View.INVISIBLE else View.VISIBLE
    }

    private fun reuseRecentEntry(entry: RecentSearchEntry) {
        // The text is set first so the field matches the entry being searched, and a later press
        // of the search button repeats it.
        searchInput.setText(entry.url)
        handleUrlSearch(entry.url)
    }

    private fun deleteRecentEntry(entry: RecentSearchEntry) {
        // Removal is keyed by the entry's URL, not by the entry object.
        RecentSearchManager.INSTANCE.remove(this, entry.url)
        loadRecents()
    }

    // ── UI Helpers ────────────────────────────────────────────────────────────

    private fun showLoading(isLoading: Boolean) {
        searchButton.isEnabled = !isLoading
        // The idle label comes from resources, while the loading label is a fixed string.
        searchButton.text = if (isLoading) "Loading..." else getString(R.string.search_button)
    }

    private fun showError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Matching is case-insensitive: "TU" lowercases to "tu" and gives "Server 2", and any unlisted
     * type gives plain "Server".
     */
    private fun getServerLabel(extractorType: String): String = when (extractorType.lowercase()) {
        "lu" -> "Server 1"
        "tu" -> "Server 2"
        "sb" -> "Server 3"
        "be" -> "Server 4"
        else -> "Server"
    }

    private fun checkForAppUpdates() {
        lifecycleScope.launch {
            AppUpdater.checkForUpdates(this@MainActivity)
        }
    }

    private fun onBottomNavItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Returning true keeps Home selected without starting anything, since this screen is
            // Home.
            R.id.home -> {
                true
            }
            R.id.watchlist -> {
                navigateTo(WatchlistActivity::class.java)
                true
            }
            R.id.downloads -> {
                navigateTo(DownloadActivity::class.java)
                true
            }
            R.id.Premium -> {
                navigateTo(PremiumActivity::class.java)
                true
            }
            else -> false
        }
    }

    private fun navigateTo(target: Class<*>) {
        val intent = Intent(this, target)
        // REORDER_TO_FRONT brings an existing instance of the target forward instead of stacking a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * These functions take the activity as a parameter, which gives objects outside the class
     * access to its private views and methods.
     */
    companion object {
        @JvmStatic
        fun onSearchButtonClicked(activity: MainActivity, view: View) {
            // Input is trimmed, so text with only whitespace counts as empty and shows the prompt
            // instead of starting a search.
            val url = activity.searchInput.text.toString().trim()
            if (url.isEmpty()) {
                activity.showError("Please enter a URL")
                return
            }
            activity.handleUrlSearch(url)
        }

        @JvmStatic
        fun onViewAllClicked(activity: MainActivity, view: View) = activity.loadRecents(true)

        @JvmStatic
        fun onRecentEntryReused(activity: MainActivity, entry: RecentSearchEntry): Any = activity.reuseRecentEntry(entry)

        @JvmStatic
        fun onRecentDeleteRequested(activity: MainActivity, entry: RecentSearchEntry): Any = activity.deleteRecentEntry(entry)
    }
}
