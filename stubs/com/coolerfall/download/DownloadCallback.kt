// Stand-in for the com.coolerfall.download library (HttpDownloadManager), which the registry does not serve:
// the events of one download, delivered on the main thread (every one has a no-op default).
package com.coolerfall.download

interface DownloadCallback {
    /** The server answered and the body starts; [totalBytes] is its length, -1 when not given. */
    fun onStart(downloadId: Int, totalBytes: Long) {}

    /** An attempt failed and another starts after the retry interval. */
    fun onRetry(downloadId: Int) {}

    /** At most once per progress interval, and once more when the body is complete. */
    fun onProgress(downloadId: Int, bytesWritten: Long, totalBytes: Long) {}

    /** The file is complete at [filepath] (absolute). */
    fun onSuccess(downloadId: Int, filepath: String) {}

    /** Every attempt failed: [statusCode] is the last HTTP status, or -1 when no answer came. */
    fun onFailure(downloadId: Int, statusCode: Int, errMsg: String?) {}
}
