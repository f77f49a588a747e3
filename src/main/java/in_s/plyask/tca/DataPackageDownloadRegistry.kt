/*
 * Tracks data package downloads by their DownloadManager id and turns progress into shared-flow
 * events. download() starts a DataPackageDownloadProcess and stores it in processes under the id
 * it returns. onIntent() looks that process up for completed or clicked broadcasts and emits it.
 * moveFromDownloads() enqueues EventsMoveFilesWorker, watches its state, emits the result and then
 * drops the entry. So download() must run before broadcasts or moves for the same id.
 */
package in_s.plyask.tca

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import androidx.lifecycle.Observer
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import in_s.plyask.tca.openapi.DataPackageLink
import in_s.plyask.tca.worker.EventsMoveFilesWorker
import java.io.File
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class DataPackageDownloadRegistry(
    private val context: Context,
) {

    /**
     * Entries are added by download() and removed only when a move succeeds or fails, so later
     * broadcasts for that id throw in onIntent().
     */
    val processes: HashMap<Long, DataPackageDownloadProcess> = HashMap()

    /**
     * These flows have no replay or buffer: emit waits for current collectors, and a value emitted
     * while nothing collects is dropped.
     */
    private val _eventsDownloaded = MutableSharedFlow<DataPackageDownloadProcess>()
    val eventsDownloaded = _eventsDownloaded.asSharedFlow()

    private val _eventsMoved = MutableSharedFlow<DataPackageDownloadProcess>()
    val eventsMoved = _eventsMoved.asSharedFlow()

    private val _eventsClicked = MutableSharedFlow<DataPackageDownloadProcess>()
    val eventsClicked = _eventsClicked.asSharedFlow()

    private val _eventsMovedError = MutableSharedFlow<DataPackageDownloadProcess>()
    val eventsMovedError = _eventsMovedError.asSharedFlow()

    fun download(
        link: DataPackageLink,
    ) {
        val dp = DataPackageDownloadProcess(
            context = context,
            link = link,
        )
        val downloadId = dp.download()
        // Keyed by the id the download call returned, which is the id completion and click
        // broadcasts carry.
        processes[downloadId] = dp
    }

    fun onIntent(
        intent: Intent,
        coroutineScope: CoroutineScope,
    ) {
        if (intent.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
            // A missing extra yields -1, which reaches the throw below unless a process is stored
            // under -1.
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            // The exception is thrown synchronously to the caller of onIntent, not inside the
            // launched coroutine.
            val dp = processes[downloadId] ?: throw Exception("Unexpected intent")
            // emit suspends, so it runs in the caller's scope and onIntent returns before the
            // event is delivered.
            coroutineScope.launch {
                _eventsDownloaded.emit(value = dp)
            }
        }
        if (intent.action == DownloadManager.ACTION_NOTIFICATION_CLICKED) {
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            val dp = processes[downloadId] ?: throw Exception("Unexpected intent")
            coroutineScope.launch {
                _eventsClicked.emit(value = dp)
            }
        }
    }

    private fun createInputData(rootFile: File, linkUpload: String): Data {
        // The worker gets only the root path and the upload link as strings, not the process
        // itself.
        return Data.Builder()
            .putString("rootFilePath", rootFile.path)
            .putString("linkUpload", linkUpload)
            .build()
    }

    /**
     * после загрузки необходимо переместить в нужную папку
     */
    fun moveFromDownloads(
        dp: DataPackageDownloadProcess,
        root: File,
        coroutineScope: CoroutineScope,
        linkUpload: String,
    ) {
        if(!processes.containsKey(dp.downloadId)) {
        }
        // Set before enqueuing, so collectors of eventsMoved or eventsMovedError see the chosen
        // root on dp.
        dp.rootFile = root
        val workRequest = OneTimeWorkRequest.Builder(EventsMoveFilesWorker::class.java)
            .setInputData(createInputData(root, linkUpload = linkUpload))
            .build()
        val workManager = WorkManager.getInstance(context)
        workManager.enqueue(workRequest)
        val workInfoLiveData = workManager.getWorkInfoByIdLiveData(workRequest.id)
        // observeForever needs no lifecycle owner and must be called on the main thread, since
        // LiveData requires that.
        workInfoLiveData.observeForever(object :
            Observer<WorkInfo> {
            override fun onChanged(value: WorkInfo) {
                if (value.state == WorkInfo.State.SUCCEEDED) {
                    coroutineScope.launch {
                        _eventsMoved.emit(value = dp)
                    }
                    processes.remove(key = dp.downloadId)
                }
                // A CANCELLED state is also finished but takes neither branch, so its entry stays
                // in processes.
                if (value.state == WorkInfo.State.FAILED) {
                    coroutineScope.launch {
                        _eventsMovedError.emit(value = dp)
                    }
                    processes.remove(key = dp.downloadId)
                }
                // The observer is detached once the work has finished, from the LiveData it was
                // added to.
                if (value.state.isFinished) workInfoLiveData.removeObserver(this)
            }
        })
    }
}
