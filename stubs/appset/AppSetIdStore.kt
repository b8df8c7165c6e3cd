// Stand-in for the app set ID source that TypedWrapper falls back to
package appset

interface AppSetIdStore { fun loadAppSetId(): Any? }
