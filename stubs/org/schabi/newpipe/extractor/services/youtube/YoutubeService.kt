// Stand-in for NewPipe Extractor's YouTube service (org.schabi.newpipe.extractor.services.youtube).
package org.schabi.newpipe.extractor.services.youtube

import org.schabi.newpipe.extractor.linkhandler.LinkHandler
import org.schabi.newpipe.extractor.linkhandler.LinkHandlerFactory
import org.schabi.newpipe.extractor.stream.StreamExtractor

class YoutubeService {
    fun getStreamLHFactory() = LinkHandlerFactory()
    fun getStreamExtractor(linkHandler: LinkHandler) = StreamExtractor(linkHandler)
}

object YoutubeParsingHelper {
    private var consent = false

    /** When set, page requests carry YouTube's consent cookie. */
    fun setConsentAccepted(accepted: Boolean) {
        consent = accepted
    }

    fun isConsentAccepted() = consent
}
