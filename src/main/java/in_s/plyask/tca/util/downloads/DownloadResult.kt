/*
 * Possible download outcomes: success, an error with message and optional cause, or progress.
 */
package in_s.plyask.tca.util.downloads

sealed class DownloadResult {
    object Success: DownloadResult()
    data class Error(
        val message: String,
        val cause: Exception? = null
    ): DownloadResult()
    data class Progress(val progress: Int): DownloadResult()
}
