/*
 * Shows an alert that cannot be cancelled, explains why the app refused to run, and then ends the
 * whole process. launch packs the reason codes into the intent, and onCreate reads them back.
 * buildMessage picks the dialog text, and the dialog's listeners lead to killApp. Back presses are
 * swallowed, so the dialog's button is the way out.
 */
package com.tortevik.kineflixplayer

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Process

/**
 * Displays a security alert dialog listing the detected reasons, then
 * terminates the process when the user dismisses it.
 */
class SecurityAlertActivity : Activity() {

    companion object {
        const val EXTRA_REASONS = "security_reasons"

        /**
         * The reasons are copied into an ArrayList because the extra takes that type. NEW_TASK
         * lets a non-Activity context start this screen, and CLEAR_TOP clears activities above an
         * existing instance.
         */
        fun launch(context: Context, reasons: List<String>) {
            context.startActivity(
                Intent(context, SecurityAlertActivity::class.java).apply {
                    putStringArrayListExtra(EXTRA_REASONS, ArrayList(reasons))
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
            )
        }

        /**
         * Both static hooks take the activity explicitly and end in killApp. The click variant
         * ignores the dialog and the button index.
         */
        @JvmStatic
        fun killAppOnClick(activity: SecurityAlertActivity, d: DialogInterface, which: Int) = activity.killApp()

        @JvmStatic
        fun killAppOnDismiss(activity: SecurityAlertActivity, d: DialogInterface) = activity.killApp()

        /**
         * Maps reason codes to readable labels. An unlisted code, such as DNS_ADBLOCK, is returned
         * unchanged.
         */
        @JvmStatic
        fun reasonLabel(reason: String): String =
                    when (reason) {
                        "SIGNATURE"   -> "App has been modified"
                        "DNS"         -> "Compromised DNS"
                        "VPN"         -> "VPN / proxy active"
                        "ROOT"        -> "Rooted device"
                        "DEBUGGER"    -> "Debugger attached"
                        "EMULATOR"    -> "Emulator / fake device"
                        else          -> reason
                    }
    }

    data class DialogContent(val title: String, val message: String, val button: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /**
         * A missing extra becomes an empty list, which falls through to the generic dialog with an
         * empty reason text.
         */
        val reasons = intent.getStringArrayListExtra(EXTRA_REASONS) ?: arrayListOf()
        showDialog(reasons)
    }

    private fun showDialog(reasons: List<String>) {
        // Destructuring follows DialogContent's declaration order, so its third field becomes the
        // button label.
        val (title, message, okText) = buildMessage(reasons)

        // setCancelable(false) stops back presses and outside taps from closing the dialog.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(okText, DialogClickListener(this, 0))
            .setOnDismissListener(DialogDismissListener(this, 0))
            .show()
    }

    /**
     * Returns a title, message and button text tailored to the exact reason
     * detected, so the user understands immediately what action to take.
     */
    private fun buildMessage(reasons: List<String>): DialogContent {
        // DNS_ADBLOCK wins wherever it appears. For example, [ROOT, DNS_ADBLOCK] still shows the
        // ad blocker text, while [ROOT, VPN] is joined into the generic message.
        return when {
            // ── Ad Blocker (AdGuard DNS or similar) ──────────────────────────
            reasons.contains("DNS_ADBLOCK") -> DialogContent(
                "⚠️ Ad Blocker Detected",
                "KineFlixPlayer has detected that you are using an Ad Blocker DNS " +
                "(AdGuard DNS or similar).\n\n" +
                "Ad blocking is not permitted while using this app.\n\n" +
                "Please remove the custom DNS or disable your ad blocker:\n\n" +
                "• Go to Settings → Network → Private DNS\n" +
                "• Set Private DNS to \"Off\" or use Automatic\n" +
                "• Then relaunch the app\n\n" +
                "The app will now close.",
                "OK, I'll Fix It"
            )

            // ── Generic security failure (fallback) ──────────────────────────
            else -> DialogContent(
                "🚫 Security Check Failed",
                "This app cannot run in the current environment.\n\n" +
                "Reason: ${reasons.joinToString(", ", transform = SecurityAlertInvoker())}\n\n" +
                "Please resolve the issue and relaunch the app.",
                "Close"
            )
        }
    }

    /**
     * The task's activities are finished first, and then the process is killed, so nothing of the
     * app keeps running afterwards.
     */
    private fun killApp() {
        finishAffinity()
        Process.killProcess(Process.myPid())
    }

    /**
     * super is not called, so back does nothing while the alert is up.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        // Block back press — force the user to acknowledge the alert
    }
}
