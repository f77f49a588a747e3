package in_s.plyask.tca.web

import android.util.Log
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.gson.Gson
import in_s.plyask.tca.TcaApp
import in_s.plyask.tca.openapi.StatusDownloadDataPackage
import in_s.plyask.tca.openapi.StatusMoveOperation
import in_s.plyask.tca.openapi.StatusOperation
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Server-sent events to the page: the page opens /android/events (text/event-stream) and gets one
 * "event: <kind>" + "data: <json>" per push. Streams live while the view is started; at ON_STOP
 * they end and the page's EventSource reconnects when it is back.
 */
class ManagerSSE(lifecycleOwner: LifecycleOwner, app: TcaApp, webView: WebView) {
    private val mTag = "ManagerSSE"
    private val streams = CopyOnWriteArrayList<PipedOutputStream>()
    // One living thread writes every stream: a pipe's reader fails once its last writer thread died.
    private val writer = Executors.newSingleThreadExecutor()

    init {
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) writer.execute { streams.forEach { it.close() }; streams.clear() }
            // After shutdown, send() gets RejectedExecutionException and drops the event.
            if (event == Lifecycle.Event.ON_DESTROY) writer.shutdown()
        })
    }

    fun openEventStream(): WebResourceResponse {
        // A full 64 KiB buffer makes the writer thread block in write() until the page reads.
        val input = PipedInputStream(64 * 1024)
        // The stream is registered before the response is returned, so pushes sent meanwhile wait
        // in the buffer.
        streams.add(PipedOutputStream(input))
        return WebResourceResponse("text/event-stream", "utf-8", 200, "OK", mapOf("Cache-Control" to "no-cache"), input)
    }

    fun sendStatusDownloadPackage(status: StatusDownloadDataPackage) = send("statusDownloadPackage", status)

    fun sendStatusMoveOperation(status: StatusMoveOperation) = send("statusMoveOperation", status)

    fun sendFileEvent(event: StatusOperation) = send("fileEvent", event)

    private fun send(kind: String, data: Any) {
        // The blank line ends one event. For example, kind "fileEvent" gives "event: fileEvent", a
        // data line, then an empty line.
        val bytes = "event: $kind\ndata: ${Gson().toJson(data)}\n\n".toByteArray()
        try {
            writer.execute {
                for (stream in streams) {
                    try {
                        stream.write(bytes)
                        stream.flush()
                    } catch (e: IOException) {
                        Log.d(mTag, e.toString())
                        // CopyOnWriteArrayList iterates a snapshot, so removing a broken stream
                        // inside the loop does not disturb the loop.
                        streams.remove(stream)
                    }
                }
            }
        } catch (e: RejectedExecutionException) {
            Log.d(mTag, "view destroyed, $kind dropped")
        }
    }
}
