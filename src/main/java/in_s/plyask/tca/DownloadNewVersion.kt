/*
 * Downloads nothing to disk yet: it runs a GET on the given URL with its own ktor client and logs
 * how many body bytes can be read at once.
 */
package in_s.plyask.tca

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.availableForRead
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DownloadNewVersion {
    private val executor: ExecutorService = Executors.newFixedThreadPool(2)
    // Имя источника логов
    private val mTag = "DownloadNewVersion"

    suspend fun downloadFile(fileUrl: String) {
        // A new client is made on each call and closed in finally, even when the request throws.
        val client = HttpClient()

        try {
            // Создание буфера для потока данных
            val byteArrayOutputStream = ByteArrayOutputStream()
            // Выполнение GET-запроса и получение результата
            val statement =
                client.prepareGet(fileUrl)
            // Network or HTTP-client failures propagate out of downloadFile after the client is
            // closed.
            val httpResponse: HttpResponse = statement.execute()
            // availableForRead counts only bytes already buffered in the channel at this moment,
            // without reading the rest.
            val availableForRead =  httpResponse.bodyAsChannel().availableForRead
            Log.d(mTag, "Размер документа $availableForRead")
        } finally {
            // Закрываем HttpClient после использования, также когда запрос не удался
            client.close()
        }
    }
}
