/*
 * Runs data-package downloads through a download manager and keeps one entry per download in a
 * shared map keyed by the manager's download id. download() adds a request and its entry, and the
 * DownloadListener callbacks fill that entry and emit status events to the flow. A finished file
 * goes to a WorkManager move job, whose outcome saves the link, emits an event and removes the
 * entry; a failed download removes its entry directly. One aggregate notification with a STOP
 * action is refreshed every second while downloads are tracked. startService must run before
 * download(), because it builds the manager and registers the STOP receiver; stopService undoes
 * both.
 */
package in_s.plyask.tca.servicework.services

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Environment
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.coolerfall.download.DownloadCallback
import com.coolerfall.download.DownloadManager
import com.coolerfall.download.DownloadRequest
import com.coolerfall.download.OkHttpDownloader
import com.coolerfall.download.Priority
import com.google.gson.Gson
import in_s.plyask.tca.R
import in_s.plyask.tca.TcaApp
import in_s.plyask.tca.data.DataPackageLoadData
import in_s.plyask.tca.data.DownloadStatusData
import in_s.plyask.tca.database.entity.LoadMapEntity
import in_s.plyask.tca.openapi.DataPackageLink
import in_s.plyask.tca.util.Constants
import in_s.plyask.tca.util.registerReceiverWithVersion
import in_s.plyask.tca.util.SharedPreferencesHandler
import in_s.plyask.tca.worker.EventsMoveFilesWorker
import java.io.File
import java.util.Date
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class DataPackageDownloadManagerService : DefaultService() {
    private val mTag = "DataPackageDownloadManager"
    private val notificationChannelId = "DataPackageDownloadManagerChannelId"
    /**
     * Id of the aggregate progress notification, read from a resource in startService; the
     * per-download end notifications use the download id as their notification id instead.
     */
    private var downloadNotificationId = 0
    private var downloadManager: DownloadManager? = null
    /**
     * Flag polled by the refresh loop started in download(); it is set false by STOP or when
     * endNotification reports that the last download ended, and the loop stops at its next check.
     */
    private var downloadProcess = false

    //загрузки
    internal val processes = MutableLiveData<HashMap<Int, DataPackageLoadData>>(HashMap())

    //чтобы работал через Binder
    internal val _eventsDownloadStatus = MutableSharedFlow<DownloadStatusData>()
    // What the page is told of them (see DownloadStatusData.toPageEvent).
    val eventsDownloadedStatus: Flow<DownloadStatusData.PageEvent> = _eventsDownloadStatus.mapNotNull { it.toPageEvent() }
    /**
     * Bound clients receive the MyBinder, which hands back this service instance itself.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return binder
    }
    private val binder = MyBinder()
    /**
     * Works only for clients in the same process, since getService returns the object rather than
     * a proxy.
     */
    inner class MyBinder : Binder() {
        fun getService(): DataPackageDownloadManagerService {
            return this@DataPackageDownloadManagerService
        }
    }

    /**
     * Receives the broadcast fired by the STOP action of the aggregate notification (see
     * notificationBuilderCreate).
     */
    private val actionReceiver =  object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {

                    // STOP cancels every download and forgets every tracked download; the manager
                    // stays for the next one. Callbacks that still arrive for those ids find no
                    // entry and are dropped.
                    downloadManager!!.cancelAll()
                    // Every change to the map is made under this lock on the LiveData object; the
                    // map is changed in place and never replaced by this class.
                    synchronized(processes) {
                        processes.value!!.clear()
                    }
                    notificationManager.cancel(downloadNotificationId)
                    downloadProcess = false

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    override fun startService() {
        val client = OkHttpClient.Builder().build()
        // Up to five downloads run at once over OkHttp, and the library's log lines go to Logcat
        // under mTag.
        this.downloadManager = DownloadManager.Builder().context(this)
            .downloader(OkHttpDownloader.create(client))
            .threadPoolSize(5)
            .logger { message: String ->
                Log.d(
                    mTag,
                    message
                )
            }
            .build()

        createNotificationChannel(notificationChannelId)
        downloadNotificationId = Constants.getResourceInt(R.integer.NOTIFICATION_DOWNLOAD_MANAGER)

        // Listens for the same action string the STOP PendingIntent broadcasts, with the
        // not-exported flag.
        registerReceiverWithVersion(this,actionReceiver, IntentFilter(Constants.getResourceString(R.string.RECEIVER_ACTION_NOTIFICATION_DATA_PACKAGE_WORKER)), Context.RECEIVER_NOT_EXPORTED)

        // Setup runs before the base start so the manager exists before anything else can call
        // download().
        super.startService()
    }
    override fun stopService() {
        // Teardown mirrors startService: receiver first, then the manager, then the aggregate
        // notification.
        unregisterReceiver(actionReceiver)
        downloadManager!!.release()
        notificationManager.cancel(downloadNotificationId)
        super.stopService()
    }


    /**
     * Ignores a package already tracked, matched by package id; for example, a second call for id
     * 7 while id 7 is in processes returns before any request is built.
     */
    fun download(link: DataPackageLink) {

        //проверка что загрузка уже матчится
        processes.value!!.values.forEach { if(it.dataPackageLink.id == link.id) return }

        // This also skips a URL the download manager reports as in progress, even when it is not
        // in processes.
        if (downloadManager!!.isDownloading(link.download)){
            return
        }

        // A request is retried up to 25 times, 5 seconds apart, reports progress once a second and
        // saves under the public Downloads directory.
        val request: DownloadRequest = DownloadRequest.Builder()
            .url(link.download)
            .downloadCallback(DownloadListener())
            .retryTime(25)
            .retryInterval(5, TimeUnit.SECONDS)
            .progressInterval(1, TimeUnit.SECONDS)
            .relativeDirectory(Environment.DIRECTORY_DOWNLOADS)
            .priority(Priority.NORMAL)
            .build()
        synchronized(processes) {
            // The id returned by add is the key every callback and moveFromDownloads look the
            // entry up by; the entry starts with both byte counters at 0.
            processes.value!![downloadManager!!.add(request)] = DataPackageLoadData(link,0,0)
        }

            // Only the download that makes the map size 1 creates the notification and the loop;
            // with A then B, A starts them and B joins the running loop.
            if(processes.value!!.size == 1){

            notificationBuilderCreate(downloadNotificationId)
            downloadProcess = true

            // The loop runs on the IO dispatcher inside lifecycleScope, so it also ends when the
            // service's lifecycle is destroyed.
            lifecycleScope.launch(Dispatchers.IO) {
                while (downloadProcess){
                    var sumByte = 0L
                    var maxDownloadBytes = 0L
                    synchronized(processes) {
                        processes.value!!.values.forEach {
                            sumByte += it.downloadCurrent
                            maxDownloadBytes += it.totalSize
                        }
                    }
                    // Bytes are summed over all tracked downloads: 30 of 100 plus 20 of 300 gives
                    // 50/400, so 12. Before any onStart both sums are 0; 0f/0f is NaN, which
                    // Kotlin's toLong turns into 0.
                    val progress = (sumByte.toFloat() / maxDownloadBytes.toFloat() *100).toLong()
                    updateNotification(downloadNotificationId,progress)
                    delay(1000)
                }
            }
        }
    }
    private fun sendStatusEmit(data: DownloadStatusData){
        // Started on the main thread (where the callbacks come) so that the events wait for the
        // collector in the order they happened.
        lifecycleScope.launch {
            try {
                // A MutableSharedFlow built with defaults has no replay, so emit waits for every
                // current subscriber and an event sent with no subscriber is lost.
                _eventsDownloadStatus.emit(data)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    private fun createInputData(
        rootFile: File,
        linkUpload: String,
        sourcePath: String,
    ): Data {
        // The three key strings are how the values travel in the WorkManager Data given to the
        // worker.
        return Data.Builder()
            .putString("rootFilePath", rootFile.path)
            .putString("linkUpload", linkUpload)
            .putString("sourcePath", sourcePath)

            .build()
    }

    /**
     * Must be called on the main thread, as observeForever requires; the observer has no lifecycle
     * owner, so the result is handled even when no page is showing.
     */
    fun moveFromDownloads(
        downloadId: Int,
        root: File,
        coroutineScope: CoroutineScope,
        linkUpload: String,
        sourcePath: String
        ) {

        processes.value!!.containsKey(downloadId)

        val workRequest = OneTimeWorkRequest.Builder(EventsMoveFilesWorker::class.java)
            .setInputData(createInputData(root,linkUpload,sourcePath))
            .build()

        val workManager = WorkManager.getInstance(this)

        workManager.enqueue(workRequest)

        // The LiveData reports each state change of this one work request, ending with a finished
        // state.
        val workInfoLiveData = workManager.getWorkInfoByIdLiveData(workRequest.id)
        workInfoLiveData
            .observeForever(
                object : Observer<WorkInfo> {
                    override fun onChanged(workInfo : WorkInfo) {
                        // The follow-up runs in the scope the caller passed in; onSuccess passes
                        // the service's lifecycleScope.
                        if(workInfo.state == WorkInfo.State.SUCCEEDED){
                            coroutineScope.launch {
                                // STOP may have cleared the map while the move ran.
                                if (!processes.value!!.containsKey(downloadId)) return@launch

                                //добавляем в базу
                                saveLinkDataPackageToDataBase(
                                    processes.value!![downloadId]!!.dataPackageLink
                                )
                                //отправляем сигнал
                                _eventsDownloadStatus.emit(
                                    DownloadStatusData.DownloadStatusMoved(
                                        downloadId,
                                        processes.value!![downloadId]!!.dataPackageLink
                                    )
                                )
                                // The name is read before the entry is removed, because the !!
                                // lookup would throw afterwards.
                                val name = processes.value!![downloadId]!!.dataPackageLink.name

                                //удаляем его из оебращения
                                synchronized(processes){
                                    // Removing the entry frees the package id, so download()
                                    // accepts the same package again.
                                    processes.value?.remove(downloadId)
                                }
                                //заканчиваем его оповещение
                                endNotification(downloadId,"Скачалось - $name",processes.value!!.size < 1)
                            }
                        }
                        if(workInfo.state == WorkInfo.State.FAILED){
                            // The entry is removed inside the coroutine, after the emit has read it.
                            coroutineScope.launch {
                                // Same guard as the success branch: an entry cleared by STOP
                                // produces no error event.
                                if (!processes.value!!.containsKey(downloadId)) return@launch
                                //отправляем сигнал
                                _eventsDownloadStatus.emit(
                                    DownloadStatusData.DownloadStatusMovedError(
                                        downloadId,
                                        processes.value!![downloadId]!!.dataPackageLink.id,
                                    )
                                )
                                // The name is read before the removal for the same reason as in
                                // the success branch.
                                val name = processes.value!![downloadId]!!.dataPackageLink.name
                                //удаляем его из обращения
                                synchronized(processes){
                                    processes.value?.remove(downloadId)
                                }
                                // As after a move, the aggregate notification ends with the last
                                // download.
                                endNotification(downloadId,"Не перенеслось - $name",processes.value!!.size < 1)
                            }
                        }
                        // The observer stays until the work has finished (SUCCEEDED, FAILED or
                        // CANCELLED), then removes itself from the LiveData it was added to.
                        if (workInfo.state.isFinished) workInfoLiveData
                            .removeObserver(this)
                    }
                }
            )
    }


    /**
     * The STOP PendingIntent uses the notification id as its request code and is immutable.
     */
    private fun notificationBuilderCreate(notificationId: Int) {
        val intentAction = Intent(Constants.getResourceString(R.string.RECEIVER_ACTION_NOTIFICATION_DATA_PACKAGE_WORKER))
        val pendingIntent =
            PendingIntent.getBroadcast(
                this,
                notificationId,
                intentAction,
                PendingIntent.FLAG_IMMUTABLE
            )
        Log.d(mTag, "Создаём для $notificationId")

        val notificationBuilder = NotificationCompat.Builder(this,notificationChannelId)
            .setContentTitle("Установка DataPackages")
            .setContentText("Datapackages: ")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setSmallIcon(R.drawable.ic_launcher_background)
            .addAction(R.drawable.ic_baseline_stop_circle_24,"STOP",pendingIntent)
        // The builder is kept in the inherited field so that updateNotification changes this same
        // builder instead of building a new one.
        this.notificationBuilder = notificationBuilder
        val notification = this.notificationBuilder.build()

        notificationManager.notify(notificationId,notification)
    }
    /**
     * Names of all tracked packages, one per line, go into the expanded text, and the bar is
     * scaled to 100, so a progress of 12 fills 12 of 100.
     */
    private fun updateNotification(
        notificationId: Int,
        progress : Long,
    ) {
        var nameDownloadText = ""
        synchronized(processes) {
            processes.value!!.values.forEach {
                nameDownloadText += "${it.dataPackageLink.name}\n"
            }
        }
        notificationBuilder
            .setProgress(100,progress.toInt(), false)
            .setContentTitle("Установка DataPackages")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(nameDownloadText)
            )
            .setProgress(100,progress.toInt(), false)
            .setOngoing(true)
        // Posting again under the same id replaces the previous notification rather than adding
        // one.
        NotificationManagerCompat.from(this).notify(notificationId, notificationBuilder.build())
    }
    /**
     * Callers pass endDownload as map size < 1 after their removal; with two downloads, the first
     * to end passes false and the last passes true.
     */
    internal fun endNotification(notificationId: Int, textDes: String?, endDownload: Boolean) {

        // A fresh builder is used, so the shared aggregate builder stays as it is.
        val notificationBuilder = NotificationCompat.Builder(this,notificationChannelId)
            .setOngoing(false)
            .setContentTitle(textDes)
            .setContentText("")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setSmallIcon(R.drawable.ic_launcher_background)

        NotificationManagerCompat.from(this).notify(notificationId,notificationBuilder.build())

        // Stops the refresh loop and removes the aggregate notification once nothing is tracked.
        if(endDownload){
            downloadProcess = false
            notificationManager.cancel(downloadNotificationId)
        }
    }

    /**
     * Returns as soon as the insert is launched, so the Moved event emitted next can reach
     * collectors before the row is written.
     */
    internal suspend fun saveLinkDataPackageToDataBase(link: DataPackageLink){
        lifecycleScope.launch(Dispatchers.IO) {
            // The row holds the package id, the whole link as JSON and the current time as text.
            val application = application as TcaApp
            application.repository.addMap(
                LoadMapEntity(null, link.id, Gson().toJson(link), Date().toString())
            )
        }
    }

    /**
     * One listener is created per request; every callback finds its data through the download id
     * in processes.
     */
    private inner class DownloadListener : DownloadCallback {
        override fun onStart(downloadId: Int, totalBytes: Long) {
            // A callback for an id no longer tracked (STOP cleared the map) is dropped.
            if (!processes.value!!.containsKey(downloadId)) return

            synchronized(processes) {
                // The server-reported length becomes the entry's total, which the aggregate loop
                // adds to the denominator.
                processes.value!![downloadId]!!.totalSize = totalBytes
            }
            Log.d(mTag, "onStart $downloadId - $totalBytes")
            val idLink = processes.value!![downloadId]!!.dataPackageLink.id
            sendStatusEmit(
                DownloadStatusData.DownloadStatusStart(
                    downloadId,
                    idLink,
                    totalBytes
                )
            )
            super.onStart(downloadId, totalBytes)
        }

        override fun onRetry(downloadId: Int) {
            // Same guard as onStart: a retry for an untracked id emits nothing.
            if (!processes.value!!.containsKey(downloadId)) return

            Log.d(mTag, "onRetry $downloadId ")
            val idLink = processes.value!![downloadId]!!.dataPackageLink.id

            sendStatusEmit(
                DownloadStatusData.DownloadStatusRetry(
                    downloadId,
                    idLink,
                )
            )
            super.onRetry(downloadId)
        }

        override fun onProgress(
            downloadId: Int, bytesWritten: Long,
            totalBytes: Long
        ) {
            try {
                processes.value!!.containsKey(downloadId)

                synchronized(processes) {
                    // For an untracked id the !! throws and the catch below swallows it, so that
                    // progress is dropped.
                    processes.value!![downloadId]!!.downloadCurrent = bytesWritten
                }
                // This is the percentage for this one download. Without a known length (0 or -1)
                // it stays 0.
                val progress = if (totalBytes > 0) (bytesWritten.toFloat() / totalBytes.toFloat() *100).toLong() else 0L

                // For 512 of 2048 bytes this reports 25.
                sendStatusEmit(
                    DownloadStatusData.DownloadStatusProgress(
                        downloadId,
                        progress,
                        processes.value!![downloadId]!!.dataPackageLink
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            super.onProgress(downloadId, bytesWritten, totalBytes)
        }

        /**
         * The entry stays in the map until the move job finishes, so the notification keeps
         * listing the package meanwhile.
         */
        override fun onSuccess(downloadId: Int, filepath: String) {
            if (!processes.value!!.containsKey(downloadId)) return

            // The move destination root is read from preferences at each success.
            val fullPath = SharedPreferencesHandler.sharedMapLoadPreference
            val root = File(fullPath)

            Log.d(mTag, "onSuccess $downloadId - $filepath")


            moveFromDownloads(
                downloadId,
                root,
                lifecycleScope,
                processes.value!![downloadId]!!.dataPackageLink.upload,
                filepath,
            )


            // The Success event is sent after the move is enqueued; the move's own result follows
            // later as a Moved or MovedError event.
            sendStatusEmit(
                DownloadStatusData.DownloadStatusSuccess(
                    downloadId,
                    filepath,
                    processes.value!![downloadId]!!.dataPackageLink.upload,
                )
            )
            super.onSuccess(downloadId, filepath)
        }

        override fun onFailure(downloadId: Int, statusCode: Int, errMsg: String?) {
            if (!processes.value!!.containsKey(downloadId)) return

            Log.d(mTag, "onFailure $downloadId   $statusCode   $errMsg ")
            // The link id is read before the entry is removed further down.
            val idLink = processes.value!![downloadId]!!.dataPackageLink.id
            sendStatusEmit(
                DownloadStatusData.DownloadStatusFailure(
                    downloadId,
                    idLink,
                    statusCode,
                    errMsg!!
                )
            )
            // A failed download leaves the tracked set as a moved one does, so the same package can
            // be asked for again and the aggregate notification ends with the last download.
            val name = processes.value!![downloadId]!!.dataPackageLink.name
            synchronized(processes){
                processes.value?.remove(downloadId)
            }
            // The per-download notification reuses the download id, so it appears alongside the
            // aggregate notification.
            endNotification(downloadId,"Не скачалось - $name",processes.value!!.size < 1)
            super.onFailure(downloadId, statusCode, errMsg)
        }
    }

}
