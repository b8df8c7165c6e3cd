/*
 * Checks a remote JSON feed for a newer build and, when warranted, shows a dialog that opens the
 * download link. checkForUpdates drives the flow: fetchRemoteInfo downloads and validates the JSON
 * on the IO dispatcher, and the result is compared with the installed version code and with the
 * last prompted version stored in SharedPreferences. The dialog is then shown on the main thread.
 * Either dialog button records the prompted version, which suppresses later non-forced prompts for
 * that version.
 */
package com.tortevik.kineflixplayer.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.tortevik.kineflixplayer.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object AppUpdater {
    private const val PREFS_NAME = "app_updater"
    private const val KEY_LAST_PROMPTED_VERSION = "last_prompted_version"

    /**
     * One client is shared by all checks; connect and read each give up after 15 seconds, and the
     * resulting exception ends up in the catch in checkForUpdates.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    suspend fun checkForUpdates(activity: AppCompatActivity) {
        // Network errors, a bad HTTP status and malformed or incomplete JSON are logged as
        // warnings and end the check silently; a blank body also ends it, through null.
        val updateInfo = try {
            fetchRemoteInfo()
        } catch (e: Exception) {
            AppLogger.w(AppLogger.Tags.UPDATER, "Update check failed: ${e.message}")
            null
        } ?: return

        val installedVersionCode = getInstalledVersionCode(activity)
        val lastPrompted = getLastPromptedVersion(activity)
        // Forced updates are shown again even if this version was already prompted
        val shouldPrompt = updateInfo.forceUpdate || updateInfo.versionCode > lastPrompted

        // Example: installed 10, remote 12, last prompted 12 gives no dialog when not forced,
        // while a forced update shows it again; the isFinishing check skips activities that are
        // closing.
        if (updateInfo.versionCode > installedVersionCode && shouldPrompt && !activity.isFinishing) {
            // The dialog must be built on the main thread, whatever dispatcher the caller used.
            withContext(Dispatchers.Main) {
                showUpdateDialog(activity, updateInfo)
            }
        }
    }

    private fun showUpdateDialog(activity: AppCompatActivity, updateInfo: AppUpdateInfo) {
        val messageText = buildMessage(activity, updateInfo)
        val builder = AlertDialog.Builder(activity)
            .setTitle(if (updateInfo.forceUpdate) R.string.update_required_title else R.string.update_available_title)
            .setMessage(messageText)
            .setCancelable(!updateInfo.forceUpdate)
            .setPositiveButton(R.string.update_now) { _, _ ->
                markPromptedVersion(activity, updateInfo.versionCode)
                openUpdateLink(activity, updateInfo)
            }

        // A forced update gets no Later button and cannot be cancelled, so the update action is
        // the only way out of the dialog.
        if (!updateInfo.forceUpdate) {
            builder.setNegativeButton(R.string.update_later) { _, _ ->
                markPromptedVersion(activity, updateInfo.versionCode)
            }
        }

        builder.create().show()
    }

    private fun buildMessage(context: Context, updateInfo: AppUpdateInfo): String {
        val base = context.getString(
            R.string.update_message,
            updateInfo.versionName,
            updateInfo.versionCode
        )
        // A blank changelog is dropped; otherwise it follows the formatted base message after an
        // empty line.
        val changelog = updateInfo.changelog?.takeIf { it.isNotBlank() }
        return if (changelog != null) "$base\n\n$changelog" else base
    }

    private suspend fun fetchRemoteInfo(): AppUpdateInfo? = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(NativeUrlBridge.INSTANCE.getUpdateJsonUrl())
            .header("Accept", "application/json")
            .build()

        // use closes the response on every path, including the throws below.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("Update server returned ${response.code}")
            }

            val body = response.body?.string()?.trim().orEmpty()
            // An empty or whitespace-only body means no update is offered, not an error.
            if (body.isBlank()) return@use null

            val json = JSONObject(body)
            val versionCode = json.optInt("versionCode", -1)
            val versionName = json.optString("versionName").trim()
            val apkUrl = json.optString("apkUrl").trim()

            // optInt falls back to -1 when versionCode is absent or not numeric, so the <= 0 test
            // catches that case too.
            if (versionCode <= 0 || versionName.isBlank() || apkUrl.isBlank()) {
                throw IllegalStateException("Update JSON is missing required fields")
            }

            // Optional fields become null when absent or blank, and forceUpdate defaults to false.
            AppUpdateInfo(
                versionCode = versionCode,
                versionName = versionName,
                apkUrl = apkUrl,
                websiteUrl = json.optString("websiteUrl").trim().ifBlank { null },
                changelog = json.optString("changelog").trim().ifBlank { null },
                forceUpdate = json.optBoolean("forceUpdate", false)
            )
        }
    }

    private fun getInstalledVersionCode(context: Context): Int {
        // Android 13 and later need the PackageInfoFlags overload; older releases use the
        // deprecated int-flag call.
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }

        // longVersionCode exists from Android 9 on; toInt keeps its low 32 bits so the result
        // compares with the Int version codes from the feed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode
        }
    }

    private fun getLastPromptedVersion(context: Context): Int {
        // The default of 0 means that, on a fresh install, every positive remote version counts as
        // not yet prompted.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_LAST_PROMPTED_VERSION, 0)
    }

    private fun markPromptedVersion(context: Context, versionCode: Int) {
        // apply writes in the background, so the button callback does not wait on disk.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_LAST_PROMPTED_VERSION, versionCode)
            .apply()
    }

    private fun openUpdateLink(context: Context, updateInfo: AppUpdateInfo) {
        // apkUrl is tried first and websiteUrl only when apkUrl is blank; info built by
        // fetchRemoteInfo always has a non-blank apkUrl.
        val targetUrl = listOf(updateInfo.apkUrl, updateInfo.websiteUrl)
            .firstOrNull { !it.isNullOrBlank() }
            .orEmpty()

        if (targetUrl.isBlank()) return

        // NEW_TASK lets the intent start even from a context that is not an activity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // If no app can handle the URL, the error is logged and the button press has no further
        // effect.
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            AppLogger.e(AppLogger.Tags.UPDATER, "No app found to open update URL", e)
        }
    }
}
