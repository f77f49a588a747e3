// Stand-in for the com.coolerfall.download library (HttpDownloadManager), which the registry does not serve:
// the queue order of a DownloadRequest (higher first).
package com.coolerfall.download

enum class Priority {
    LOW,
    NORMAL,
    HIGH
}
