/*
 * Sets up the app process when it starts. It stores the Application as the shared context before
 * anything else runs, then runs device checks, then sets up the NewPipe extractor with a US
 * English locale, and finally starts MobileAds with a listener. If a device check fails, the
 * failed check names go to SecurityAlertActivity and the DNS probe is skipped. Otherwise the DNS
 * probe runs on a background coroutine, so onCreate returns without waiting for it.
 */
package com.tortevik.kineflixplayer

import android.app.Application
import android.util.Log
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.tortevik.kineflixplayer.util.AppGlobal
import com.tortevik.kineflixplayer.util.AppLogger
import com.tortevik.kineflixplayer.util.SecurityGuard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper

class KineflixApp: Application() {

    override fun onCreate() {
        super.onCreate()
        AppGlobal.INSTANCE.context = this
        runSyncSecurityChecks()
        initNewPipe()
        MobileAds.initialize(this, AdInitListener())
    }

    companion object {
        @JvmStatic
        fun onAdsInitialized(status: InitializationStatus) {
            AppLogger.i("MainActivity", "MobileAds initialized")
        }
    }

    private fun runSyncSecurityChecks() {
        // 1. Device security checks, run synchronously
        val secResult = SecurityGuard.runAllChecks(this, blockOnLocalhost = true, blockOnAppium = false)
        // If any local check fails, its names go to the alert and the method returns before the
        // coroutine is launched.
        if (!secResult.passed) {
            showSecurityDialog(secResult.failedChecks)
            return // No need to check DNS if device is already compromised
        }

        // 2. DNS check async — UI thread block nahi hogi
        CoroutineScope(Dispatchers.Default).launch {
            // COMPROMISED and ADBLOCK each launch the alert with a single tag, "DNS" or
            // "DNS_ADBLOCK", from a Default dispatcher thread, while OK only logs.
            when (SecurityGuard.checkDnsStatus()) {
                SecurityGuard.DnsStatus.COMPROMISED -> {
                    AppLogger.w("MainActivity", "Compromised DNS detected")
                    showSecurityDialog(listOf("DNS"))
                }
                SecurityGuard.DnsStatus.ADBLOCK -> {
                    AppLogger.w("MainActivity", "Ad-blocker DNS detected")
                    showSecurityDialog(listOf("DNS_ADBLOCK"))
                }
                SecurityGuard.DnsStatus.OK -> {
                    Log.i("SecurityGuard", "DNS OK ✓")
                }
            }
        }
    }

    /**
     * Called from both onCreate's thread and the DNS coroutine; it logs the names, then passes
     * them to the alert activity.
     */
    private fun showSecurityDialog(failedChecks: List<String>) {
        AppLogger.e("MainActivity", "Security violation: $failedChecks")
        SecurityAlertActivity.launch(this, failedChecks)
    }


    private fun initNewPipe() {
        // Any exception from init or the consent call is caught and logged, so onCreate still goes
        // on to ads setup.
        try {
            NewPipe.init(
                NewPipeDownloader,
                Localization("en", "US"),
                ContentCountry("US"))
            YoutubeParsingHelper.setConsentAccepted(true)
            AppLogger.i("MainActivity", "NewPipe initialized successfully")
        } catch (e: Exception) {
            AppLogger.e("MainActivity", "NewPipe initialization failed", e)
        }
    }

}
