// Stand-in for the com.coolerfall.download library (HttpDownloadManager), which the registry does not serve:
// the debug-text sink DownloadManager.Builder.logger takes.
package com.coolerfall.download

fun interface Logger {
    fun log(message: String)
}
