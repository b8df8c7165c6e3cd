// Stand-in for NewPipe Extractor's localization types (org.schabi.newpipe.extractor.localization).
package org.schabi.newpipe.extractor.localization

class Localization(languageCode: String, countryCode: String?)

class ContentCountry(countryCode: String)
