/*
 * Answers a web request about moving the app's default store folder between emulated storage and
 * an SD card, and writes one JSON StatusMoveOperation status to the given output stream.
 * getStatusMoveOperation checks for an SD card and compares its path with the one saved in shared
 * preferences. Below API R an unmatched card opens a ChoiceDialog, and the dialog and
 * folder-picker callbacks lead back into getStatusMoveOperation. An accepted card goes through
 * move, which picks the direction, and startOperation, which checks folders and free space before
 * enqueuing MoveFolderWorker.
 */
package in_s.plyask.tca.util.filesoperation

import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import com.google.gson.Gson

import in_s.plyask.tca.MainFragmentBase
import in_s.plyask.tca.R
import in_s.plyask.tca.data.ChoiceDialogData
import in_s.plyask.tca.data.SdCardData
import in_s.plyask.tca.data.webview.StatusMoveOperationEnum
import in_s.plyask.tca.dialogs.ChoiceDialog
import in_s.plyask.tca.openapi.StatusMoveOperation
import in_s.plyask.tca.util.Constants
import in_s.plyask.tca.util.FileUtils
import in_s.plyask.tca.util.SharedPreferencesHandler
import in_s.plyask.tca.util.VersionApiUtil
import in_s.plyask.tca.worker.MoveFolderWorker

import java.io.File
import java.io.IOException
import java.io.OutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The same output stream serves the whole request, and sendResponseToWeb closes it after writing.
 * Paths that do not show the dialog end in a sendResponseToWeb call.
 */
class MoveHandler(private val mainFragmentBase: MainFragmentBase,
    private val outputStream: OutputStream, private val scope: CoroutineScope)
    : ChoiceDialog.NoticeDialogListener, MainFragmentBase.PermissionSDListener {

    private val mTag = "MoveHandler"

    fun getStatusMoveOperation() {
        try {
            // Only one storage directory means there is no SD card
            if (FileUtils.getStorageDirectories(mainFragmentBase.requireContext())!!.size == 1) {
                sendResponseToWeb(outputStream, Gson().toJson(StatusMoveOperation(StatusMoveOperationEnum.NOT_FOUND_SD.name)))
            } else {

                //Check native SD
                if (!checkNativeSD(FileUtils.getStorageDirectorySD(mainFragmentBase.requireContext()))) {

                    // need ask permission ?
                    if (VersionApiUtil.lessApiR()) {
                        // start dialog for native SD
                        ChoiceDialog(ChoiceDialogData(
                            "Нет разрешения на эту карту, заменить?", "Да", "Нет"),
                            this, 1)
                            .show(mainFragmentBase.requireActivity().supportFragmentManager,
                                Constants.getResourceString(R.string.choice_dialog))
                    } else {
                        // SharedPreferences sharedSdLoad
                        SharedPreferencesHandler.setSdLoadRoot(
                            Gson().toJson(SdCardData(FileUtils.getStorageDirectorySD(mainFragmentBase.requireContext()), "")))
                        // From API R on, no dialog is shown: the SD path is saved with an empty
                        // tree URI string, so a later checkNativeSD call with the same path
                        // returns true.
                        move(FileUtils.getStorageDirectoryEmulated(mainFragmentBase.requireContext()),
                            FileUtils.getStorageDirectorySD(mainFragmentBase.requireContext())
                        )
                    }
                } else {
                    move(FileUtils.getStorageDirectoryEmulated(mainFragmentBase.requireContext()),
                        FileUtils.getStorageDirectorySD(mainFragmentBase.requireContext())
                    )
                }

            }
        } catch (e: Exception) {
            // Any exception in the checks, including a null storage list hitting the !! above, is
            // reported as PROGRAM_ERROR.
            sendResponseToWeb(outputStream, Gson().toJson(StatusMoveOperation(StatusMoveOperationEnum.PROGRAM_ERROR.name)))
        }
    }

    private fun move(origin:String, destination:String) {
        // When loadFolderOnEmulated is true the folder goes from emulated storage to the SD card;
        // when it is false the two arguments swap, so the SD card becomes the origin.
        if (FileUtils.loadFolderOnEmulated()) startOperation(origin,destination)
        else startOperation(destination,origin)
    }

    private fun startOperation(origin:String, destination:String) {
        // Check folders and free space
        val sourcePath = origin + "/" + Constants.getResourceString(R.string.store_default)
        // Both paths end in the same store_default resource name, so the folder keeps its name on
        // the target side.
        val targetPath = destination + "/" + Constants.getResourceString(R.string.store_default)

        // 1) SOURCE FOLDER MUST EXIST
        if (!File(sourcePath).exists()) {
            sendResponseToWeb(outputStream,
                Gson().toJson(StatusMoveOperation(StatusMoveOperationEnum.NOT_FOUND_ORIGIN_FOLDER.name)))
            return
        }

        // 2) ALREADY FOUND TARGET FOLDER
        if (File(targetPath).exists()) {
            sendResponseToWeb(outputStream,
                Gson().toJson(StatusMoveOperation(StatusMoveOperationEnum.FOUND_TARGET_FOLDER.name)))
            return
        }

        // 3) NO ERROR_SIZE
        val (_, availableSpace) = FileUtils.getTotalAvailableSizeStorage(destination)
        // Free space is read for the destination root, not for the target folder. Equal sizes
        // pass: a 500-byte folder with 500 bytes available still starts the worker.
        val sizeFolderBytes = FileUtils.getFolderSize(sourcePath)
        if (sizeFolderBytes > availableSpace) {
            sendResponseToWeb(outputStream,
                Gson().toJson(StatusMoveOperation(StatusMoveOperationEnum.ERROR_SIZE.name)))
            return
        }

        // 4) START WORKER
        // The worker reports progress through this SSE manager, so it is set before the request is
        // enqueued.
        MoveFolderWorker.setManagerSSE(mainFragmentBase.managerSSE)
        // The worker gets only the direction flag under WORKER_MOVE_MODE, not the paths checked
        // above.
        val dataForWorker = Data.Builder()
            .putBoolean(Constants.getResourceString(R.string.WORKER_MOVE_MODE), FileUtils.loadFolderOnEmulated())
            .build()
        val moveFolderWorkRequest: OneTimeWorkRequest = OneTimeWorkRequestBuilder<MoveFolderWorker>()
            .setInputData(dataForWorker)
            .build()
        // Because of REPLACE, a new request under this unique name replaces any pending or running
        // move with the same name.
        WorkManager.getInstance(mainFragmentBase.requireContext()).enqueueUniqueWork(
            Constants.getResourceString(R.string.unique_work_name_move),
            ExistingWorkPolicy.REPLACE,
            moveFolderWorkRequest)
            // return response to WEB
            sendResponseToWeb(outputStream,
                Gson().toJson(StatusMoveOperation(StatusMoveOperationEnum.START_OPERATION.name)))
    }

    // Auxiliary methods
    private fun checkNativeSD(pathSD: String) : Boolean {
        if (SharedPreferencesHandler.sharedSdLoad != Constants.defaultName) {
            // Returns true only when a saved SdCardData exists, meaning the stored value differs
            // from Constants.defaultName, and its pathStorage equals pathSD. A saved entry for a
            // different card gives false.
            if (pathSD == Gson().fromJson(SharedPreferencesHandler.sharedSdLoad, SdCardData::class.java).pathStorage) return true
        }
        else return false
    return false
    }

    private fun sendResponseToWeb(stream :OutputStream, content :String) {
        // The write runs on scope after a 300 ms delay, so callers return before the response is
        // sent. An IOException is logged and not rethrown.
        scope.launch {
            delay(300)
            try {
                stream.use { it.write(content.toByteArray()); it.flush() }
            } catch (e: IOException) {
                Log.d(mTag, e.toString())
            }
        }
    }
    // NoticeDialog methods
    override fun onDialogPositiveClick(code: Int) {
        // The listener is set before openTree starts the folder picker, so the picker's result
        // reaches setPermissionSD on this handler.
        mainFragmentBase.setPermissionSDListener(this)
        mainFragmentBase.openTree()
    }

    override fun onDialogNegativeClick(code: Int) {
        sendResponseToWeb(outputStream, Gson().toJson(StatusMoveOperation(StatusMoveOperationEnum.NO_NATIVE_SD.name)))
    }

    /**
     * Takes persistable read and write access to the chosen tree. It then saves the path minus its
     * last character, and reruns the check, which passes only if that shortened path equals
     * getStorageDirectorySD.
     */
    override fun setPermissionSD(treeUri: Uri, path:String) {
        mainFragmentBase.requireContext().contentResolver
            .takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // SharedPreferences sharedSdLoad
        SharedPreferencesHandler.setSdLoadRoot(Gson().toJson(
            SdCardData(path.dropLast(1),treeUri.toString())))

        getStatusMoveOperation()
    }
}
