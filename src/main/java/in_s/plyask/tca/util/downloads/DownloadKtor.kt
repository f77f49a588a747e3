/*
 * Downloads a URL with a GET request and streams the response body into the caller's OutputStream,
 * reporting the outcome as one emitted DownloadResult. The returned flow is cold, so nothing is
 * requested until it is collected. A 2xx status with the body copied gives Success; any other
 * status, a timeout or another thrown error gives Error. The stream is written to but not closed
 * here.
 */
package in_s.plyask.tca.util.downloads

import io.ktor.client.HttpClient
import io.ktor.client.plugins.onDownload
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpMethod
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable

import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

suspend fun HttpClient.downloadFile(
    output: OutputStream,
    url: String
): Flow<DownloadResult> = flow<DownloadResult> {
    val tag = "MainFragment"
    try {

        val response = this@downloadFile.prepareRequest {
            url(url)
            method = HttpMethod.Get

            // Only logs the running byte total and the content length; no Progress result is
            // emitted.
            onDownload { bytesSentTotal, contentLength ->
                android.util.Log.d(tag, "$bytesSentTotal - $contentLength")
            }
        }.execute()

        if (response.status.isSuccess()) {
            var read = 0L
            // One 8 KiB buffer is reused for every read, so a 20,000-byte body needs at least
            // three reads.
            val bytes = ByteArray(DEFAULT_BUFFER_SIZE)

            android.util.Log.d(tag, "скачал ${response.contentLength()}")

            // Blocking writes run on the IO dispatcher, while emit stays outside it because a flow
            // must emit in the collector's context.
            withContext(Dispatchers.IO) {
                val content = response.bodyAsChannel()
                // Copy the body to the file until nothing more arrives
                do {
                    val count = content.readAvailable(bytes, 0, bytes.size)
                    if (count > 0) {
                        output.write(bytes, 0, count)
                        read += count
                    }
                } while (count > 0)
            }

            android.util.Log.d(tag, "Прочитал $read")

            emit(DownloadResult.Success)
        } else {
            android.util.Log.d(tag, "File not downloaded")
            emit(DownloadResult.Error(message = "File not downloaded"))
        }
    } catch (e: TimeoutCancellationException) {
        android.util.Log.d(tag, "Connection timed out")
        emit(DownloadResult.Error(message = "Connection timed out", cause = e))
    } catch (e: Throwable) {
        android.util.Log.d(tag, "Failed to connect")
        emit(DownloadResult.Error(message = "Failed to connect"))
    }
}
