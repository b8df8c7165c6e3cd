// Stand-in for NewPipe Extractor's exceptions (org.schabi.newpipe.extractor.exceptions).
package org.schabi.newpipe.extractor.exceptions

open class ExtractionException(message: String, cause: Throwable? = null) : Exception(message, cause)

open class ParsingException(message: String, cause: Throwable? = null) : ExtractionException(message, cause)

/**
 * Takes a message only. NewPipe's version also accepts a cause.
 */
class ContentNotAvailableException(message: String) : ParsingException(message)
