/*
 * Covers SecurityGuard and SecurityAlertActivity on Robolectric's default device, where no check
 * fails. Device state is changed through shadows and Settings.Global before a check runs: an
 * emulator fingerprint, a VPN transport, a loopback DNS server, private DNS naming an ad blocker
 * and a localhost proxy. The alert screen is built directly from a list of reason codes so its
 * wording can be checked. Back must not close it; only the positive button finishes it and kills
 * the process.
 */
package com.tortevik.kineflixplayer

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.Process
import android.provider.Settings
import com.tortevik.kineflixplayer.util.SecurityGuard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowProcess
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class SecurityTest {
    private val app = RuntimeEnvironment.getApplication() as KineflixApp

    /**
     * Builds the alert screen with the given reason codes and returns it together with the dialog
     * it shows on creation.
     */
    private fun alert(vararg reasons: String): Pair<SecurityAlertActivity, AlertDialog> {
        val activity = Robolectric.buildActivity(SecurityAlertActivity::class.java,
            android.content.Intent(app, SecurityAlertActivity::class.java)
                .putStringArrayListExtra(SecurityAlertActivity.EXTRA_REASONS, arrayListOf(*reasons))).setup().get()
        return activity to ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test fun cleanDeviceStartsWithoutAlert() {
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(SecurityGuard.DnsStatus.OK, SecurityGuard.checkDnsStatus())
    }

    @Test fun localProxyStartsAlertThatClosesApp() {
        // The loopback proxy is set first and onCreate is called again, so the application's
        // startup checks see it and start the alert activity.
        Settings.Global.putString(app.contentResolver, Settings.Global.HTTP_PROXY, "127.0.0.1:8888")
        app.onCreate()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SecurityAlertActivity::class.java.name, intent.component?.className)
        val (activity, dialog) = alert(*intent.getStringArrayListExtra(SecurityAlertActivity.EXTRA_REASONS)!!.toTypedArray())
        assertTrue(shadowOf(dialog).message.contains("Reason: VPN / proxy active"))
        // Back is ignored, and the screen stays open until the button is pressed.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing && ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test fun deviceStatesGiveTheirReasons() {
        // The generic fingerprint trips the emulator check. With the VPN transport added, the
        // codes come back in runAllChecks' order.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86")
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) })
        assertEquals(listOf("EMULATOR", "VPN"), SecurityGuard.runAllChecks(app, true, true).failedChecks)

        // With no private DNS configured, a loopback DNS server gives COMPROMISED. Adding hostname
        // mode with an adguard host then gives ADBLOCK, because that test runs first.
        shadowOf(cm).setLinkProperties(cm.activeNetwork,
            LinkProperties().apply { addDnsServer(InetAddress.getByName("127.0.0.1")) })
        assertEquals(SecurityGuard.DnsStatus.COMPROMISED, SecurityGuard.checkDnsStatus())
        Settings.Global.putString(app.contentResolver, "private_dns_mode", "hostname")
        Settings.Global.putString(app.contentResolver, "private_dns_specifier", "dns.adguard-dns.com")
        assertEquals(SecurityGuard.DnsStatus.ADBLOCK, SecurityGuard.checkDnsStatus())
    }

    @Test fun adBlockWordingWinsAndOtherCodesAreLabelled() {
        // DNS_ADBLOCK sets the ad-blocker title even when it is listed after VPN. Known codes get
        // readable labels, while an unknown code such as X is shown as it is.
        assertEquals("⚠️ Ad Blocker Detected", shadowOf(alert("VPN", "DNS_ADBLOCK").second).title)
        assertTrue(shadowOf(alert("ROOT", "DEBUGGER", "X").second).message
            .contains("Reason: Rooted device, Debugger attached, X"))
    }
}
