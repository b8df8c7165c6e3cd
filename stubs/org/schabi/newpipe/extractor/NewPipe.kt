// Stand-in for NewPipe Extractor's entry points (org.schabi.newpipe.extractor): keeps the Downloader that init is given.
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.services.youtube.YoutubeService

object NewPipe {
    private var downloader: Downloader? = null

    fun init(d: Downloader, l: Localization, c: ContentCountry) {
        downloader = d
    }

    fun getDownloader(): Downloader = downloader ?: throw IllegalStateException("NewPipe.init was not called")
}

object ServiceList {
    val YouTube = YoutubeService()
}
