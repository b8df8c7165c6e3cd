/*
 * Inspects the device and network at call time and reports tamper signs as string codes.
 * runAllChecks collects ROOT, DEBUGGER, EMULATOR, VPN and APPIUM in that fixed order into a
 * Result, whose passed flag is true only when the list is empty. Its two flags switch the
 * localhost-proxy part of the VPN check and the Appium check on or off. checkDnsStatus is
 * separate: it takes no context but reads the app context from AppGlobal, and returns OK when that
 * context or the connectivity service is absent.
 */
package com.tortevik.kineflixplayer.util

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Debug
import android.provider.Settings
import java.io.File

/** Reads the device as it is; each failed check adds the reason code SecurityAlertActivity maps. */
object SecurityGuard {
    enum class DnsStatus { OK, COMPROMISED, ADBLOCK }
    class Result(val passed: Boolean, val failedChecks: List<String>)

    /**
     * Fixed su binary locations. Any one existing counts as root, on top of the build tags and the
     * package checks.
     */
    private val SU_PATHS = listOf("/system/bin/su", "/system/xbin/su", "/su/bin/su", "/data/local/xbin/su", "/data/local/bin/su")

    fun runAllChecks(context: Context, blockOnLocalhost: Boolean, blockOnAppium: Boolean): Result {
        val pm = context.packageManager
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val failed = mutableListOf<String>()
        if (Build.TAGS?.contains("test-keys") == true || SU_PATHS.any { File(it).exists() } ||
            installed(pm, "com.topjohnwu.magisk", "eu.chainfire.supersu")) failed += "ROOT"
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) failed += "DEBUGGER"
        if (isEmulator()) failed += "EMULATOR"
        val proxy = Settings.Global.getString(context.contentResolver, Settings.Global.HTTP_PROXY)?.substringBefore(':')
        /**
         * An active VPN transport always fails this check, while a loopback proxy host fails it
         * only when blockOnLocalhost is true; both report the same VPN code.
         */
        if (cm?.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true ||
            blockOnLocalhost && proxy != null && (proxy == "localhost" || proxy.startsWith("127.") || proxy == "::1")) failed += "VPN"
        if (blockOnAppium && installed(pm, "io.appium.settings", "io.appium.uiautomator2.server")) failed += "APPIUM"
        return Result(failed.isEmpty(), failed)
    }

    /** Private DNS naming an ad blocker gives ADBLOCK; a DNS server on this device gives COMPROMISED. */
    fun checkDnsStatus(): DnsStatus {
        val ctx = AppGlobal.INSTANCE.context ?: return DnsStatus.OK
        val host = Settings.Global.getString(ctx.contentResolver, "private_dns_specifier").orEmpty()
        // The ad-block test runs first, so hostname-mode private DNS naming adguard or adblock
        // returns ADBLOCK even when a loopback DNS server is also set.
        if (Settings.Global.getString(ctx.contentResolver, "private_dns_mode") == "hostname" &&
            listOf("adguard", "adblock").any { host.contains(it, ignoreCase = true) }) return DnsStatus.ADBLOCK
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return DnsStatus.OK
        // With no active network or no link properties the list is empty, which gives OK.
        val dns = cm.getLinkProperties(cm.activeNetwork)?.dnsServers.orEmpty()
        return if (dns.any { it.isLoopbackAddress || it.isAnyLocalAddress }) DnsStatus.COMPROMISED else DnsStatus.OK
    }

    /**
     * A package counts as installed when getPackageInfo returns without throwing;
     * NameNotFoundException or any other failure reads as absent.
     */
    private fun installed(pm: PackageManager, vararg names: String) =
        names.any { runCatching { pm.getPackageInfo(it, 0) }.isSuccess }

    /**
     * Any single match against known emulator fingerprint, model, manufacturer, hardware or
     * product strings counts as an emulator.
     */
    private fun isEmulator() = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
        Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
        Build.MANUFACTURER.contains("Genymotion") || Build.HARDWARE in setOf("goldfish", "ranchu", "vbox86") ||
        Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.contains("emulator")
}
