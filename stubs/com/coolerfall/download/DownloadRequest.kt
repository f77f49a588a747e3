// Stand-in for the com.coolerfall.download library (HttpDownloadManager), which the registry does not serve:
// one download (URL, callback, retries, progress interval, target directory, priority) built by its Builder.
package com.coolerfall.download

import java.util.concurrent.TimeUnit

class DownloadRequest private constructor(builder: Builder) {
    internal val url: String = requireNotNull(builder.url) { "url is required" }
    internal val callback: DownloadCallback = builder.callback ?: object : DownloadCallback {}
    internal val retryTime: Int = builder.retryTime
    internal val retryIntervalMillis: Long = builder.retryIntervalMillis
    internal val progressIntervalMillis: Long = builder.progressIntervalMillis
    internal val relativeDirectory: String = builder.relativeDirectory
    internal val priority: Priority = builder.priority

    class Builder {
        internal var url: String? = null
        internal var callback: DownloadCallback? = null
        internal var retryTime = 0
        internal var retryIntervalMillis = 0L
        internal var progressIntervalMillis = 1000L
        internal var relativeDirectory = ""
        internal var priority = Priority.NORMAL

        fun url(url: String) = apply { this.url = url }
        fun downloadCallback(callback: DownloadCallback) = apply { this.callback = callback }
        /** How many times a failed attempt is tried again. */
        fun retryTime(retryTime: Int) = apply { this.retryTime = retryTime }
        fun retryInterval(interval: Long, unit: TimeUnit) = apply { retryIntervalMillis = unit.toMillis(interval) }
        fun progressInterval(interval: Long, unit: TimeUnit) = apply { progressIntervalMillis = unit.toMillis(interval) }
        /** The file goes to this directory of the app's external files (e.g. Environment.DIRECTORY_DOWNLOADS). */
        fun relativeDirectory(relativeDirectory: String) = apply { this.relativeDirectory = relativeDirectory }
        fun priority(priority: Priority) = apply { this.priority = priority }
        fun build() = DownloadRequest(this)
    }
}
