// Stand-in for the com.coolerfall.download library (HttpDownloadManager), which the registry does not serve:
// downloads DownloadRequests over its Downloader (OkHttp) on a pool of threads, in priority order, into the
// request's directory of the app's external files, with retries, progress at the request's interval and every
// callback on the main thread; add returns the id (> 0) before any callback; cancel and cancelAll stop downloads;
// release stops them for good, as the library's does: the released manager takes no more requests.
package com.coolerfall.download

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Response

class DownloadManager private constructor(builder: Builder) {
    private val context: Context = requireNotNull(builder.context) { "context is required" }.applicationContext
    private val downloader: Downloader = builder.downloader ?: OkHttpDownloader.create(OkHttpClient())
    private val threadPoolSize = builder.threadPoolSize
    private val logger = builder.logger
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lastId = AtomicInteger()
    private val tasks = ConcurrentHashMap<Int, Task>()
    @Volatile private var executor: ThreadPoolExecutor? = null
    @Volatile private var released = false

    /** Queues [request] and returns its id (> 0); its callbacks come later, on the main thread. */
    fun add(request: DownloadRequest): Int {
        check(!released) { "download manager released" }
        val task = Task(lastId.incrementAndGet(), request)
        tasks[task.id] = task
        pool().execute(task)
        return task.id
    }

    /** True while the download is queued or running. */
    fun isDownloading(downloadId: Int): Boolean = tasks.containsKey(downloadId)

    /** True while a download of [url] is queued or running. */
    fun isDownloading(url: String): Boolean {
        check(!released) { "download manager released" }
        return tasks.values.any { it.request.url == url }
    }

    /** Stops the download and deletes its partial file; no further callback comes for it. */
    fun cancel(downloadId: Int) {
        tasks.remove(downloadId)?.let {
            it.cancel()
            executor?.remove(it)
        }
    }

    /** Cancels every download; the manager goes on taking requests. */
    fun cancelAll() {
        tasks.keys.forEach { cancel(it) }
    }

    /** Cancels every download and stops the threads; the manager takes no more requests. */
    @Synchronized
    fun release() {
        released = true
        cancelAll()
        executor?.shutdownNow()
        executor = null
    }

    @Synchronized
    private fun pool(): ThreadPoolExecutor = executor ?: ThreadPoolExecutor(
        threadPoolSize, threadPoolSize, 60, TimeUnit.SECONDS, PriorityBlockingQueue()
    ).apply { allowCoreThreadTimeOut(true) }.also { executor = it }

    private inner class Task(val id: Int, val request: DownloadRequest) : Runnable, Comparable<Task> {
        @Volatile private var cancelled = false
        @Volatile private var call: Call? = null
        private var started = false
        private var partFile: File? = null
        private var statusCode = -1
        private var message: String? = null

        // Higher priority first, then in the order added.
        override fun compareTo(other: Task) =
            compareValuesBy(this, other, { -it.request.priority.ordinal }, { it.id })

        fun cancel() {
            cancelled = true
            call?.cancel()
        }

        /** Calls the request's callback on the main thread unless the download was cancelled. */
        private fun post(event: DownloadCallback.() -> Unit) {
            mainHandler.post { if (!cancelled) request.callback.event() }
        }

        override fun run() {
            for (attempt in 0..request.retryTime) {
                if (attempt > 0) {
                    logger?.log("retry $id: ${request.url}")
                    post { onRetry(id) }
                    pause(request.retryIntervalMillis)
                }
                if (cancelled) break
                try {
                    val file = downloader.newCall(request.url).also { call = it }
                        .also { if (cancelled) it.cancel() }
                        .execute().use { response -> save(response) }
                    if (file != null) {
                        logger?.log("success $id: ${file.path}")
                        tasks.remove(id)
                        post { onSuccess(id, file.absolutePath) }
                        return
                    }
                } catch (e: Exception) { // IOException, or a URL OkHttp does not take
                    statusCode = -1
                    message = e.toString()
                } finally {
                    call = null
                }
                if (cancelled) break
            }
            if (cancelled) {
                partFile?.delete()
                logger?.log("cancelled $id: ${request.url}")
                return
            }
            logger?.log("failure $id: $statusCode $message")
            tasks.remove(id)
            post { onFailure(id, statusCode, message) }
        }

        /** Writes the body to the request's directory; null (status and message kept) if the answer is not 2xx. */
        private fun save(response: Response): File? {
            if (!response.isSuccessful) {
                statusCode = response.code
                message = "HTTP ${response.code} ${response.message}"
                return null
            }
            val body = response.body ?: throw IOException("no body")
            val total = body.contentLength()
            val dir = context.getExternalFilesDir(request.relativeDirectory)
                ?: File(context.filesDir, request.relativeDirectory)
            dir.mkdirs()
            val target = File(dir, fileName(response))
            val part = File(dir, target.name + ".part").also { partFile = it }
            if (!started) {
                started = true
                post { onStart(id, total) }
            }
            var written = 0L
            var lastProgress = System.nanoTime()
            val interval = TimeUnit.MILLISECONDS.toNanos(request.progressIntervalMillis)
            part.outputStream().use { out ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        out.write(buffer, 0, count)
                        written += count
                        if (System.nanoTime() - lastProgress >= interval) {
                            lastProgress = System.nanoTime()
                            val bytes = written
                            post { onProgress(id, bytes, total) }
                        }
                    }
                }
            }
            post { onProgress(id, written, total) }
            target.delete()
            if (!part.renameTo(target)) throw IOException("cannot rename $part to $target")
            return target
        }

        /** The name from Content-Disposition, else the URL's last path segment. */
        private fun fileName(response: Response): String {
            val disposition = response.header("Content-Disposition")?.let {
                Regex("filename=\"?([^\";]+)\"?").find(it)?.groupValues?.get(1)
            }
            val name = disposition ?: response.request.url.pathSegments.lastOrNull { it.isNotEmpty() } ?: "download"
            return File(name).name
        }

        /** Waits [millis] in short steps so that a cancel ends the wait early. */
        private fun pause(millis: Long) {
            var left = millis
            while (left > 0 && !cancelled) {
                SystemClock.sleep(minOf(left, 100L))
                left -= 100L
            }
        }
    }

    class Builder {
        internal var context: Context? = null
        internal var downloader: Downloader? = null
        internal var threadPoolSize = 3
        internal var logger: Logger? = null

        fun context(context: Context) = apply { this.context = context }
        fun downloader(downloader: Downloader) = apply { this.downloader = downloader }
        fun threadPoolSize(threadPoolSize: Int) = apply { this.threadPoolSize = threadPoolSize }
        fun logger(logger: Logger) = apply { this.logger = logger }
        fun build() = DownloadManager(this)
    }
}
