/*
 * Downloads data packages over OkHttp into the public Downloads directory and reports each one's
 * progress as events and as a notification. download() adds a request and stores its link in
 * processes under the integer id that add returns. The DownloadListener callbacks look that link
 * up by id to emit DownloadStatusData on eventsDownloadedStatus and to create, update and close a
 * notification per id. The notification's STOP action broadcasts the id back to actionReceiver,
 * which cancels the download. moveFromDownloads passes a finished file to a WorkManager worker and
 * reports when it ends, and finish() unregisters the receiver and releases the manager.
 */
package in_s.plyask.tca

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Observer
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.coolerfall.download.DownloadCallback
import com.coolerfall.download.DownloadManager
import com.coolerfall.download.DownloadRequest
import com.coolerfall.download.OkHttpDownloader
import com.coolerfall.download.Priority

import in_s.plyask.tca.data.DownloadStatusData
import in_s.plyask.tca.openapi.DataPackageLink
import in_s.plyask.tca.util.Constants
import in_s.plyask.tca.util.registerReceiverWithVersion
import in_s.plyask.tca.worker.EventsMoveFilesWorker

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import okhttp3.OkHttpClient

/**
 * lifecycleScope runs every emit started from the download callbacks and from the stop receiver,
 * so events stop once that scope is cancelled.
 */
class DataPackageDownloadManager(
    private val context: Context,
    private val lifecycleScope: CoroutineScope
) {

    private val notificationChannelId = "DataPackageDownloadManagerChannelId"
    // One builder per download id, so each notification keeps its own title and stop action.
    private val notificationBuilders = ConcurrentHashMap<Int, NotificationCompat.Builder>()
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private val mTag = "DataPackageDownloadManager"

    /**
     * Maps each download id to the link it was started with. Every callback and move event reads
     * the link from here by id. Entries are removed only on cancel and when a move succeeds or
     * fails, not on download failure or success.
     */
    val processes = ConcurrentHashMap<Int, DataPackageLink>()

    /**
     * No replay and no buffer: emit suspends until every current subscriber has taken the value,
     * and a value emitted while nobody collects is dropped.
     */
    private val _eventsDownloadStatus: MutableSharedFlow<DownloadStatusData> = MutableSharedFlow()
    val eventsDownloadedStatus = _eventsDownloadStatus.asSharedFlow()

    private val actionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        //action receiver for stop button
        override fun onReceive(context: Context, intent: Intent) {
            try {
                // -1 is the fallback for a missing extra; then nothing is cancelled, but the log
                // line below still runs.
                val downloadId = intent.getIntExtra("downloadId", -1)
                if (downloadId != -1) {
                    downloadManager!!.cancel(downloadId)
                    notificationManager.cancel(downloadId)
                    // The cancel event reads the link inside the coroutine, so the entry is
                    // removed only after that read.
                    lifecycleScope.launch(Dispatchers.IO) {
                        _eventsDownloadStatus.emit(
                            DownloadStatusData.DownloadStatusCancel(
                                processes[downloadId]!!.id
                            )
                        )
                        processes.remove(downloadId)
                    }
                }
                Log.d(mTag, "Нажат стоп для " + downloadId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Set once in init; every later use unwraps it with !!.
     */
    private var downloadManager: DownloadManager? = null

    init {
        val client = OkHttpClient.Builder()
            .build()

        // Up to five downloads run in parallel; callbacks for them may interleave, so processes and
        // notificationBuilders are concurrent maps.
        this.downloadManager = DownloadManager.Builder().context(context)
            .downloader(OkHttpDownloader.create(client))
            .threadPoolSize(5)
            .logger { message ->
                Log.d(mTag, message)
            }.build()
        createNotificationChannel()

        // Registered as not exported, so only this app's broadcasts reach it; the action matches
        // the one on the stop PendingIntent in notificationBuilderCreate.
        context.registerReceiverWithVersion(
            actionReceiver, IntentFilter(Constants.getResourceString(
                R.string.RECEIVER_ACTION_NOTIFICATION_DATA_PACKAGE_WORKER
            )), Context.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Retry count is set to 25 at 5-second intervals, and progress is reported at most once a
     * second. The returned id keys processes, the notification and every event for this download.
     */
    fun download(link: DataPackageLink) {
        val download =
            DownloadRequest.Builder().url(link.download)
                .downloadCallback(DownloadListener())
                .retryTime(25)
                .retryInterval(5, TimeUnit.SECONDS)
                .progressInterval(1, TimeUnit.SECONDS)
                .relativeDirectory(Environment.DIRECTORY_DOWNLOADS)
                .priority(Priority.NORMAL)
                .build()
        val downloadId = downloadManager!!.add(download)
        processes.put(downloadId, link)
    }

    /**
     * These three key names are what EventsMoveFilesWorker receives as its input data.
     */
    private fun createInputData(rootFile: File, linkUpload: String, sourcePath: String): Data {
        val dataBuilder = Data.Builder()
        dataBuilder.putString("rootFilePath", rootFile.path)
        dataBuilder.putString("linkUpload", linkUpload)
        dataBuilder.putString("sourcePath", sourcePath)
        return dataBuilder.build()
    }

    /**
     * downloadId is used only to find the link and tag the events; the worker gets just root,
     * linkUpload and sourcePath. The events are launched in the caller's coroutineScope, not in
     * lifecycleScope.
     */
    fun moveFromDownloads(
        downloadId: Int,
        root: File,
        coroutineScope: CoroutineScope,
        linkUpload: String,
        sourcePath: String
    ) {
        if (processes.containsKey(downloadId)) {

        }
        val uploadWorkRequest =
            OneTimeWorkRequestBuilder<EventsMoveFilesWorker>()
                .setInputData(createInputData(
                    root,
                    linkUpload,
                    sourcePath
                ))
                .build()
        val workManager = WorkManager.getInstance(context)
        workManager.enqueue(uploadWorkRequest)
        val workInfoLiveData = workManager.getWorkInfoByIdLiveData(uploadWorkRequest.id)
        // LiveData.observeForever has to be called on the main thread, so this method has the same
        // requirement.
        workInfoLiveData.observeForever(object :
            Observer<WorkInfo> {
            override fun onChanged(value: WorkInfo) {
                // WorkInfo arrives once for each state change, such as ENQUEUED and RUNNING, and
                // only the two end states below emit. A CANCELLED work ends with no event and
                // leaves its entry in processes.
                if (value.state == WorkInfo.State.SUCCEEDED) {
                    coroutineScope.launch {
                        _eventsDownloadStatus.emit(
                            DownloadStatusData.DownloadStatusMoved(
                                downloadId = downloadId,
                                link = processes[downloadId]!!
                            )
                        )
                        processes.remove(downloadId)
                    }
                }
                if (value.state == WorkInfo.State.FAILED) {
                    coroutineScope.launch {
                        _eventsDownloadStatus.emit(
                            DownloadStatusData.DownloadStatusMovedError(
                                downloadId = downloadId,
                                downloadDataPackage = processes[downloadId]!!.id
                            )
                        )
                        // As in the success branch, the entry is removed after the emit has read it.
                        processes.remove(downloadId)
                    }
                }
                // The observer stays until the work has finished, then leaves the LiveData it was
                // added to.
                if (value.state.isFinished) workInfoLiveData.removeObserver(this)
            }
        })
    }

    fun finish() {
        context.unregisterReceiver(actionReceiver)
        downloadManager!!.release()
    }

    /**
     * Importance LOW on the channel governs on Android O and later, so the builder's PRIORITY_MAX
     * only matters on older systems. Re-creating a channel with an existing id does not change the
     * settings it already has.
     */
    private fun createNotificationChannel() {
        val notificationChannel =
            NotificationChannel(
                notificationChannelId, "Channel Download DataPackage",
                NotificationManager.IMPORTANCE_LOW
            )
        notificationChannel.description = "Description"
        // The pattern alternates off and on durations in milliseconds, starting with a delay: wait
        // 1000, vibrate 1000, wait 100.
        notificationChannel.vibrationPattern = longArrayOf(1000, 1000, 100)
        notificationChannel.enableVibration(true)
        notificationManager.createNotificationChannel(notificationChannel)
    }

    /**
     * Posts an ongoing notification at 0% under the download id and stores its builder.
     * updateNotification, endNotification and the stop receiver's cancel all rely on that same id.
     */
    private fun notificationBuilderCreate(notificationId: Int) {
        // notificationId is used as the request code so each download gets its own PendingIntent;
        // with a shared code, the extras of one would replace another's.
        val stopIntent = PendingIntent.getBroadcast(
            context, notificationId, Intent(
                Constants.getResourceString(
                    R.string.RECEIVER_ACTION_NOTIFICATION_DATA_PACKAGE_WORKER
                )
            )
                .putExtra("downloadId", notificationId), PendingIntent.FLAG_IMMUTABLE
        )
        Log.d(mTag, "Создаём для " + notificationId)
        val notificationBuilder = NotificationCompat.Builder(context, notificationChannelId)
            .setContentTitle("Установка DataPackage")
            .setContentText("Datapackage")
            .setPriority(Notification.PRIORITY_MAX)
            .setProgress(100, 0, false)
            .setOngoing(true)
            .setSmallIcon(R.drawable.ic_launcher_background)
            .addAction(R.drawable.ic_baseline_stop_circle_24, "STOP", stopIntent)
        notificationBuilders[notificationId] = notificationBuilder
        val notification: Notification = notificationBuilder.build()
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Requires the builder stored by notificationBuilderCreate. It changes that builder in place,
     * so endNotification starts from the last title and progress set here.
     */
    private fun updateNotification(notificationId: Int, percent: Long, fileName: String) {

        val notificationBuilder = notificationBuilders[notificationId]!!
        notificationBuilder.setProgress(100, percent.toInt(), false)
            .setContentTitle("Установка DataPackage - " + fileName)
            .setContentText("${percent.toInt()}%  - " + fileName)
            .setOngoing(true)
        val notification = notificationBuilder.build()
        val manager = NotificationManagerCompat.from(context)
        manager.notify(notificationId, notification)
    }

    /**
     * Sets progress to full and clears ongoing so the user can dismiss it. The title carries the
     * result, and the text is emptied.
     */
    private fun endNotification(notificationId: Int, resultText: String) {

        val notificationBuilder = notificationBuilders[notificationId]!!
        notificationBuilder.setProgress(100, 100, false)
            .setVibrate(longArrayOf(1000, 1000, 1000))
            .setOngoing(false)
            .setContentTitle(resultText)
            .setContentText("")


        val manager = NotificationManagerCompat.from(context)
        manager.notify(
            notificationId,
            notificationBuilder.build()
        )
    }

    /**
     * A new instance is passed with each request, but all of them share the outer maps and flow.
     * Each emit is launched on Dispatchers.IO so the download thread does not wait for
     * subscribers, and every override then calls the default implementation.
     */
    internal inner class DownloadListener : DownloadCallback {
        override fun onFailure(downloadId: Int, statusCode: Int, errMsg: String?) {
            Log.d(mTag, "onFailure $downloadId   $statusCode   $errMsg ")
            lifecycleScope.launch(Dispatchers.IO) {
                _eventsDownloadStatus.emit(
                    DownloadStatusData.DownloadStatusFailure(
                        downloadId,
                        processes[downloadId]!!.id,
                        statusCode,
                        errMsg!!
                    )
                )
            }
            super.onFailure(downloadId, statusCode, errMsg)
        }

        /**
         * The percent, the event and the notification update all run inside the coroutine, so they
         * follow the emit, which may suspend.
         */
        override fun onProgress(downloadId: Int, bytesWritten: Long, totalBytes: Long) {
            lifecycleScope.launch(Dispatchers.IO) {
                // Percent is bytesWritten over totalBytes scaled to 0..100, e.g. 512 of 2048 bytes
                // gives 25. Without a known length (0 or -1) it stays 0.
                val percent = if (totalBytes > 0) ((bytesWritten.toFloat() / totalBytes) * 100).toLong() else 0L
                _eventsDownloadStatus.emit(
                    DownloadStatusData.DownloadStatusProgress(
                        downloadId,
                        percent,
                        processes[downloadId]!!
                    )
                )
                // The download's own builder, made in its onStart.
                updateNotification(downloadId, percent, processes[downloadId]!!.name)
            }
            super.onProgress(downloadId, bytesWritten, totalBytes)
        }

        override fun onRetry(downloadId: Int) {
            Log.d(mTag, "onRetry $downloadId ")
            lifecycleScope.launch(Dispatchers.IO) {
                _eventsDownloadStatus.emit(
                    DownloadStatusData.DownloadStatusRetry(
                        downloadId,
                        processes[downloadId]!!.id
                    )
                )
            }
            super.onRetry(downloadId)
        }

        /**
         * The start event carries totalBytes as the library reports it.
         */
        override fun onStart(downloadId: Int, totalBytes: Long) {
            Log.d(mTag, "onStart $downloadId - $totalBytes")
            lifecycleScope.launch(Dispatchers.IO) {
                _eventsDownloadStatus.emit(
                    DownloadStatusData.DownloadStatusStart(
                        downloadId,
                        processes[downloadId]!!.id,
                        totalBytes
                    )
                )
            }
            // Runs on the callback thread, not in the coroutine, so the builder is stored before
            // this callback returns.
            notificationBuilderCreate(downloadId)
            super.onStart(downloadId, totalBytes)
        }

        /**
         * The link stays in processes after success so that moveFromDownloads can still find it.
         * The event carries the saved file path and the link's upload value.
         */
        override fun onSuccess(downloadId: Int, filepath: String) {
            Log.d(mTag, "onSuccess " + downloadId + " - " + filepath)
            lifecycleScope.launch(Dispatchers.IO) {
                _eventsDownloadStatus.emit(
                    DownloadStatusData.DownloadStatusSuccess(
                        downloadId,
                        filepath,
                        processes[downloadId]!!.upload
                    )
                )
                // The closing notification is posted only after the success event has been
                // delivered to all subscribers.
                endNotification(
                    downloadId,
                    "Скачалось - " + processes[downloadId]!!.name
                )
            }
            super.onSuccess(downloadId, filepath)
        }
    }
}
