/*
 * Runs file downloads in the background and publishes each task's state as an immutable list in a
 * StateFlow. enqueue builds a DownloadTask targeting the public Downloads folder and adds it to
 * the list. It then starts a coroutine that hands the work to HlsDownloader or ChunkedDownloader.
 * Progress and status changes come back through updateTask, which replaces the entry with the
 * matching id. A running task has a Job in jobs and a BooleanRef in flags, and cancel sets both,
 * so a download can stop through coroutine cancellation or through its isCancelled check.
 */
package com.tortevik.kineflixplayer.download

import android.content.Context
import android.os.Environment
import com.tortevik.kineflixplayer.util.AppLogger
import com.tortevik.kineflixplayer.util.NativeUrlBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

/**
 * Singleton download manager.
 *
 * Usage:
 *   AppDownloadManager.enqueue(ctx, title, url, refererUrl)
 *   AppDownloadManager.cancel(taskId)
 *   AppDownloadManager.tasks  → StateFlow<List<DownloadTask>>
 */
object AppDownloadManager {
    private val TAG = "AppDownloadManager"
    /** Folder inside DIRECTORY_DOWNLOADS */
    private const val FOLDER = "batz"

    /**
     * SupervisorJob keeps one failed download from cancelling the others, and IO suits blocking
     * network and file work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _tasks = MutableStateFlow<List<DownloadTask>>(emptyList())
    val tasks: StateFlow<List<DownloadTask>> = _tasks

    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * Each start puts a fresh flag here, replacing the old one, so a retried task is not stopped
     * by an earlier cancel.
     */
    private val flags = ConcurrentHashMap<String, Ref.BooleanRef>()

    /**
     * Enqueue a download task (HLS or direct).
     * The task is added to the list immediately and the coroutine
     * is launched — callers do NOT need to await it.
     */
    fun enqueue(ctx: Context, title: String, url: String, refererUrl: String = "", audioUrl: String = ""): DownloadTask {
        val isHls  = isHlsUrl(url)
        val outExt = outputExtension(url, isHls)
        // The type label is only logged. The choice of downloader depends on isHls alone.
        val type   = if (isHls) "HLS" else if (isSupabaseUrl(url)) "Supabase" else "Chunked"
        AppLogger.i(TAG, "Enqueue [$type] → $outExt  url=$url")

        // For example, the title "Film: Part 2" with a direct .mkv URL gives "Film_ Part 2.mkv".
        val fileName = sanitize(title) + outExt
        val dir      = downloadsDir(ctx)
        val file     = File(dir, fileName)
        val task     = DownloadTask(
            title    = title,
            url      = url,
            refererUrl = refererUrl,
            audioUrl   = audioUrl,
            fileName = file.name,
            filePath = file.absolutePath,
            isHls    = isHls
        )
        // The task is listed before its coroutine starts, so its first status update finds it.
        addTask(task)
        startTask(task)
        return task
    }

    fun cancel(taskId: String) {
        jobs[taskId]?.cancel()
        // The flag reaches the running downloader through its isCancelled argument, alongside the
        // job cancellation.
        flags[taskId]?.element = true
        updateTask(taskId, TaskIndexDispatcher(3))
        AppLogger.i(TAG, "Cancelled: $taskId")
    }

    fun cancelAll() { _tasks.value.forEach { cancel(it.id) } }

    /**
     * Keeps only tasks outside the three finished states, so queued and running downloads survive.
     */
    fun removeCompleted() {
        _tasks.update { l -> l.filter {
            it.status != DownloadStatus.COMPLETED &&
            it.status != DownloadStatus.FAILED    &&
            it.status != DownloadStatus.CANCELLED
        } }
    }

    fun retry(ctx: Context, taskId: String) {
        // An unknown id is ignored. Otherwise the stored task is restarted with its original url
        // and file path.
        val t = _tasks.value.find { it.id == taskId } ?: return
        updateTask(taskId, TaskIndexDispatcher(4))
        startTask(t)
    }

    // ── Internal ─────────────────────────────────────────────────────────────

    private fun startTask(task: DownloadTask) {
        val job = scope.launch {
            updateTask(task.id, TaskIndexDispatcher(0))
            val file = File(task.filePath)
            // Set by cancel(), so the downloaders stop at their next check
            val cancelled = Ref.BooleanRef().also { flags[task.id] = it }
            val ok = if (task.isHls) {
                HlsDownloader.download(
                    m3u8Url      = task.url,
                    destFile     = file,
                    refererUrl   = task.refererUrl,
                    onProgress   = TaskLongDispatcher(task, 0),
                    isCancelled  = TaskFlagSupplier(cancelled, 0)
                )
            } else {
                ChunkedDownloader.download(
                    url          = task.url,
                    destFile     = file,
                    refererUrl   = task.refererUrl,
                    onProgress   = TaskLongDispatcher(task, 1),
                    isCancelled  = TaskFlagSupplier(cancelled, 1)
                )
            }
            // A cancel during the download has already set CANCELLED. This return keeps the result
            // from overwriting that status, and the file is not deleted on this path.
            if (_tasks.value.find { it.id == task.id }?.status == DownloadStatus.CANCELLED) return@launch
            if (ok) {
                updateTask(task.id, TaskIndexDispatcher(1))
                AppLogger.i(TAG, "✅ Completed: ${task.title}  → ${task.filePath}")
            } else {
                updateTask(task.id, TaskIndexDispatcher(2))
                AppLogger.e(TAG, "❌ Failed: ${task.title}")
                // The output of a failed download is removed from the Downloads folder.
                file.delete()
            }
        }
        // The map entry is dropped when the job ends, whether it completed, failed or was
        // cancelled.
        job.invokeOnCompletion { jobs.remove(task.id) }
        jobs[task.id] = job
    }

    @JvmStatic fun markDownloading(t: DownloadTask) = t.copy(status = DownloadStatus.DOWNLOADING)
    @JvmStatic fun markCompleted(t: DownloadTask) = t.copy(status = DownloadStatus.COMPLETED, progress = 100, speedBps = 0L)
    @JvmStatic fun markFailed(t: DownloadTask) = t.copy(status = DownloadStatus.FAILED, error = "Download failed")
    @JvmStatic fun markCancelled(t: DownloadTask) = t.copy(status = DownloadStatus.CANCELLED)
    @JvmStatic fun markQueued(t: DownloadTask) = t.copy(status = DownloadStatus.QUEUED, progress = 0, downloadedBytes = 0L)
    @JvmStatic fun isStopped(cancelled: Ref.BooleanRef) = cancelled.element

    @JvmStatic fun reportProgress(taskId: String, done: Long, total: Long, speed: Long) {
        // If done is 50 and total is 200, progress is 25. If done equals total, the 100 is capped
        // at 99, leaving 100 to markCompleted. An unknown total of 0 gives 0. A speed of 0 or less
        // keeps the last known speed.
        val progress = if (total > 0) (done * 100 / total).toInt().coerceAtMost(99) else 0
        updateTask(taskId) { it.copy(progress = progress, downloadedBytes = done, totalBytes = total,
            speedBps = if (speed > 0) speed else it.speedBps) }
    }

    private fun addTask(t: DownloadTask) { _tasks.update { it + t } }
    private fun updateTask(id: String, transform: (DownloadTask) -> DownloadTask) {
        // MutableStateFlow.update reruns the transform when another thread changed the list
        // meanwhile, so concurrent edits from several downloads are not lost.
        _tasks.update { l -> l.map { if (it.id == id) transform(it) else it } }
    }

    private fun downloadsDir(@Suppress("UNUSED_PARAMETER") ctx: Context): File {
        // Always write directly to the real public Downloads/batz/ folder.
        val base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val dir  = File(base, FOLDER)
        // mkdirs also creates any missing parent folders.
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Loopback URLs count as HLS, as does any URL containing .m3u8.
     */
    private fun isHlsUrl(url: String) =
        url.contains("127.0.0.1") || url.contains("localhost") || url.contains(".m3u8", ignoreCase = true)

    /** Checks via NativeUrlBridge whether the URL is a Supabase storage URL. */
    private fun isSupabaseUrl(url: String) = NativeUrlBridge.INSTANCE.isSupabaseUrl(url)

    /** Returns the correct file extension for the final output file. */
    private fun outputExtension(url: String, isHls: Boolean): String = when {
        // HLS is checked first, so an HLS URL mentioning .mkv still saves as .mp4. Direct .mkv and
        // .webm URLs both save as .mkv.
        isHls                                  -> ".mp4"
        url.contains(".mkv",  ignoreCase = true) -> ".mkv"
        url.contains(".webm", ignoreCase = true) -> ".mkv"
        else                                   -> ".mp4"
    }

    /**
     * Replaces \ / : * ? " < > | with underscores and cuts the name to 80 characters before the
     * extension is appended.
     */
    private fun sanitize(name: String): String =
        name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .take(80)
}
