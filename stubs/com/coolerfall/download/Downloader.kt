// Stand-in for the com.coolerfall.download library (HttpDownloadManager), which the registry does not serve:
// what DownloadManager fetches through; OkHttpDownloader is the one there is.
package com.coolerfall.download

import okhttp3.Call

interface Downloader {
    /** A GET of [url], not yet executed (DownloadManager executes and may cancel it). */
    fun newCall(url: String): Call
}
