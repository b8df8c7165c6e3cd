package com.tortevik.kineflixplayer.model;

/**
 * Represents the type of stream extractor, identified by its path prefix.
 *
 *  YOUTUBE  → prefix "yt"
 *  LU       → prefix "lu"
 *  TERABOX  → prefix "tb"
 *  TU       → prefix "tu"
 *  BETTER   → prefix "be"
 *  UNKNOWN  → no matching prefix
 */
public enum ExtractorType {

    /**
     * Lookup compares prefixes exactly, case-sensitively, in declaration order, so every prefix
     * must stay unique or a later constant becomes unreachable.
     */
    YOUTUBE("yt", "YouTube"),
    LU("lu", "LU Module"),
    TERABOX("tb", "Terabox"),
    TU("tu", "TU Module"),
    BETTER("be", "Byse/Better Module"),
    UNKNOWN("", "Unknown");

    public static final Companion Companion = new Companion();

    private final String pathPrefix;
    private final String moduleName;

    ExtractorType(String pathPrefix, String moduleName) {
        this.pathPrefix = pathPrefix;
        this.moduleName = moduleName;
    }

    /** The path prefix identifying this extractor (e.g. "yt", "lu") */
    public String getPathPrefix() { return pathPrefix; }

    /** Human-readable module name */
    public String getModuleName() { return moduleName; }

    /**
     * Holder for the lookup helper; the private constructor leaves the static Companion field as
     * its only instance.
     */
    public static final class Companion {

        private Companion() {}

        /**
         * Detects the ExtractorType from a path prefix.
         *
         * @param prefix  the prefix to match exactly (e.g. "yt")
         * @return        matching ExtractorType, or UNKNOWN if no prefix matches
         */
        public ExtractorType fromPrefix(String prefix) {
            for (ExtractorType type : ExtractorType.values()) {
                if (type.getPathPrefix().equals(prefix)) {
                    return type;
                }
            }
            // Reached for any unmatched prefix, including null, because String.equals(null) is
            // false.
            return UNKNOWN;
        }
    }
}
