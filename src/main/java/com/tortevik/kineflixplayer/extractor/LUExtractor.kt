/*
 * Resolves a stream URL by running a PlayerPageExtractor on the main thread. The coroutine
 * suspends until one of the extractor's two callbacks resumes it with Success or Error.
 */
package com.tortevik.kineflixplayer.extractor

import com.tortevik.kineflixplayer.model.ExtractorResult
import com.tortevik.kineflixplayer.util.AppGlobal
import com.tortevik.kineflixplayer.util.NativeUrlBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/** Player-page extraction; lulu pages load with the lulu referer and origin, others without a referer. */
class LUExtractor(private val lulu: Boolean = true) : VideoExtractor {
    override suspend fun extract(url: String): ExtractorResult = withContext(Dispatchers.Main) {
        // Non-lulu pages load with no referer and an empty origin. In that case the Success
        // refererUrl falls back to the Referer header captured from the matched stream request, or
        // to an empty string.
        val referer = if (lulu) NativeUrlBridge.INSTANCE.luluReferer else null
        val origin = if (lulu) NativeUrlBridge.INSTANCE.luluOrigin else ""
        suspendCancellableCoroutine { cont ->
            PlayerPageExtractor(AppGlobal.INSTANCE.context, url, { stream: String, headers: Map<String, String> ->
                cont.resume(ExtractorResult.Success(stream, refererUrl = referer ?: headers["Referer"].orEmpty(), origin = origin))
            }, { cont.resume(ExtractorResult.Error("batz player: stream not found")) }, referer).start()
        }
    }
}
