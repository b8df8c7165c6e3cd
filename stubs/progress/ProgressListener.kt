// Stand-in for a progress callback
package progress

interface ProgressListener { fun onProgress(index: Int, fraction: Float) }
