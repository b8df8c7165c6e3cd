// Stand-in for NewPipe Extractor's link handlers (org.schabi.newpipe.extractor.linkhandler).
package org.schabi.newpipe.extractor.linkhandler

class LinkHandler(val url: String)

class LinkHandlerFactory {
    fun fromUrl(url: String) = LinkHandler(url)
}
