/*
 * Picks, at startup, the storage root (device or SD card) that holds the app's default store
 * folder. It creates or repairs that folder through StartFragmentViewModel, records the start
 * path, and then calls startLoadFiles, a hook that subclasses override. onViewCreated takes either
 * a first-run path (create the config, pick a root, or ask with ChoiceDialog) or repeatLoadFolder,
 * which rechecks the saved folder and SD card. Dialog answers come back through
 * onDialogPositiveClick and onDialogNegativeClick. When the SD card is picked, the SD path is
 * either written directly or obtained from a document-tree pick handled in onActivityResult.
 */
package in_s.plyask.tca

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.google.gson.Gson
import in_s.plyask.tca.data.ChoiceDialogData
import in_s.plyask.tca.data.SdCardData
import in_s.plyask.tca.databinding.FragmentStartBinding
import in_s.plyask.tca.dialogs.ChoiceDialog
import in_s.plyask.tca.util.Constants
import in_s.plyask.tca.util.FileUtils
import in_s.plyask.tca.util.SharedPreferencesHandler
import in_s.plyask.tca.util.VersionApiUtil
import in_s.plyask.tca.util.checkAllPermissions
import in_s.plyask.tca.util.getPathFromUri
import in_s.plyask.tca.util.permissionListAllVersion
import in_s.plyask.tca.util.permissionListVersion
import in_s.plyask.tca.viewmodel.StartFragmentViewModel
import java.io.File

open class StartFragmentBase : Fragment(), ChoiceDialog.NoticeDialogListener {
    private val mTag = "StartFragment"
    private var _binding: FragmentStartBinding? = null
    /**
     * Non-null only between onCreateView and onDestroyView; reading it outside that window throws
     * on the !! operator.
     */
    protected val binding get() = _binding!!
    protected val viewModel: StartFragmentViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentStartBinding.inflate(inflater, container, false)
        Log.d(mTag, "on create")
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model needs a context before any of its folder checks in startWebMap run, so
        // this assignment must come first.
        viewModel.context = requireContext()
        startWebMap()
    }
    /**
     * A saved map config means this is not the first run, so the saved folder is rechecked.
     * Otherwise a default config is made and a root is chosen automatically; if no root is chosen,
     * the user is asked with dialog code 0.
     */
    private fun startWebMap() {
        if (viewModel.checkConfigMap()) {//смотрим настройку
            repeatLoadFolder()//проверяем повтор
        } else {//если нет, то создаем
            viewModel.createDefaultConfig()//создаем
            // Null here means an SD card exists and already holds a store folder, so the choice
            // between the two is left to the user.
            val storageRoot = choiceLoadFolderKpo()
            if (storageRoot != null) {//становится понятно куда грузиться
                createDefaultStore(storageRoot, false)
                // The start path is the chosen root plus "/" plus the store_default name, for
                // example root R gives R/store_default.
                viewModel.rewritePathStart(storageRoot + "/" + Constants.getResourceString(R.string.store_default))
                startLoadFiles()
            } else {//если все же все сложно, спрашиваем куда
                val choiceDialogData = ChoiceDialogData(
                    "Выберите откуда грузиться, по умолчанию телефон",
                    "Устройство",
                    "SD"
                )
                ChoiceDialog(choiceDialogData, this, 0).show(
                    requireActivity().supportFragmentManager,
                    Constants.getResourceString(R.string.choice_dialog)
                )
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onDestroy() {
        Log.d(mTag, "Устрой дестрой")
        super.onDestroy()
    }



    override fun onStart() {
        super.onStart()
        // Permissions are requested, and the permissions dialog is opened unless it is already the
        // current destination, so returning to onStart does not stack a second copy.
        if (!checkAllPermissions(requireContext(), permissionListAllVersion)) {
                ActivityCompat.requestPermissions(
                    context as Activity,
                    permissionListVersion,
                    0
                )
                try {
                    // currentDestination!! or navigate can throw when no destination or action is
                    // available; the exception is only printed.
                    if (findNavController().currentDestination!!.id != R.id.permissionsDialog)
                        findNavController().navigate(R.id.action_startFragment_to_permssionsDialog)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

        }
    }


    /**
     * Hook run once a storage root and start path are settled; the base version does nothing, so
     * subclasses supply the actual loading.
     */
    open fun startLoadFiles(){}

    override fun onResume() {
        super.onResume()
        Log.d(mTag, "Resume")
    }


    /**
     * Rechecks the saved load folder on later runs. It resumes loading when the folder is intact,
     * rebuilds its inner data when it is damaged, and otherwise asks the user with dialog code 1,
     * 3 or 4.
     */
    private fun repeatLoadFolder() {//метод проверяет откуда грузиться повторно
        Log.d(
            mTag,
            "Kpo папка для загрузки ${SharedPreferencesHandler.sharedMapLoadPreference}"
        )
        // The folder is absent here: with a single storage directory there is no SD card to offer,
        // so the store is rebuilt under rootPath without asking.
        if (loadFromDefaultFolder) {//попали сюда так явно указано на устройстве
            if (!viewModel.getSaveFolder(SharedPreferencesHandler.sharedMapLoadPreference)) {
                //если при этом нет Kpo вопрос
                if (FileUtils.getSizeStorageDirectories(requireContext()) == 1) {//только одно хранилище, sd карты нет
                    viewModel.createDefaultStoreField(FileUtils.rootPath, false)
                    startLoadFiles()
                } else {
                    choiceLoadRepeat()
                }
            } else if (viewModel.getIntegrityFolder(SharedPreferencesHandler.sharedMapLoadPreference)
            ) {//все есть и все ок
                startLoadFiles()
            } else {
                viewModel.createDefaultInsideDataStoreField(FileUtils.rootPath, false)
                startLoadFiles()
            }
        } else {
            // The saved folder is on the SD card. More than one storage directory is taken to mean
            // a card is present.
            val listPath = FileUtils.getStorageDirectories(requireContext())!!
            if (listPath.size > 1) {
                val sdCardPath = FileUtils.getStorageDirectorySD(requireContext())
                // A different card than the saved one leads to dialog code 3, not to reuse of the
                // stored path.
                if (sdCardPath == (viewModel.sharedSdLoadPath)) { //sd карта та же, что сохранена
                    if (viewModel.getSaveFolder(SharedPreferencesHandler.sharedMapLoadPreference)) {
                        if (viewModel.getIntegrityFolder(
                                SharedPreferencesHandler.sharedMapLoadPreference
                            )
                        ) {//все ок
                            startLoadFiles()
                        } else {
                            viewModel.createDefaultInsideDataStoreField(sdCardPath, false)
                            startLoadFiles()
                        }
                    } else {//папки нет, спрашиваем куда грузиться
                        choiceLoadRepeat()
                    }
                } else {
                    val choiceDialogData = ChoiceDialogData(
                        "Вы сменили SD, хотите использовать(создать) на SD карте?",
                        "На устройстве",
                        "С SD"
                    )
                    ChoiceDialog(choiceDialogData, this, 3).show(
                        requireActivity().supportFragmentManager,
                        Constants.getResourceString(R.string.choice_dialog)
                    )
                }
            } else {
                //Сообщаем, что нет sd
                val choiceDialogData = ChoiceDialogData(
                    "Нет SD карты, вставьте карты и нажмите OK, чтобы грузить с SD. Отмена для грузить с устройства",
                    "Отмена",
                    "OK"
                )
                // Code 4 is the only code onDialogNegativeClick treats specially: it reruns
                // repeatLoadFolder, so the card check repeats until a card is found or device
                // loading is chosen.
                ChoiceDialog(choiceDialogData, this, 4).show(
                    requireActivity().supportFragmentManager,
                    Constants.getResourceString(R.string.choice_dialog)
                )
            }
        }
    }

    private fun choiceLoadRepeat() {
        val choiceDialogData = ChoiceDialogData(
            "Папка отсутствует на устройстве, хотите использовать(создать) на SD карте?",
            "На устройстве",
            "С SD"
        )
        // Dialog code 1; the answer goes through the same handlers as codes 0 and 3.
        ChoiceDialog(choiceDialogData, this, 1).show(
            requireActivity().supportFragmentManager,
            Constants.getResourceString(R.string.choice_dialog)
        )
    }

    // грузимся из папки по умолчанию на устройстве
    private val loadFromDefaultFolder: Boolean
        get() = SharedPreferencesHandler.sharedMapLoadPreference == FileUtils.rootPath + "/" + Constants.defaultFolder

    /**
     * Returns the emulated storage directory when there is one storage or the SD card has no store
     * folder. It returns null when the SD card already has one.
     */
    private fun choiceLoadFolderKpo(): String? {
        val list = FileUtils.getStorageDirectories(requireContext())!!
        return if (list.size == 1) {//sd нет, грузимся с устройства
            Log.d(mTag, "грузимся с устройства")
            FileUtils.getStorageDirectoryEmulated(requireContext())
        } else {//sd есть, проверяем есть ли Kpo
            if (File("${FileUtils.getStorageDirectorySD(requireContext())}/${Constants.getResourceString(R.string.store_default)}").exists()) {
                Log.d(mTag, "грузимся с выбора")
                null
            } else {//kpo на sd нет, грузимся с устройства
                Log.d(mTag, "грузимся с устройства")
                FileUtils.getStorageDirectoryEmulated(requireContext())
            }
        }
    }

    /**
     * A missing store folder is created along with its data; an existing one keeps the folder and
     * only gets its inner data created.
     */
    private fun createDefaultStore(loadStorage: String, sdLoad: Boolean) {
        if (!File("$loadStorage/${Constants.getResourceString(R.string.store_default)}").exists()) {
            //проверяем на наличие любого kpo
            viewModel.createDefaultStoreField(loadStorage, sdLoad)//создаем и его данные
        } else {
            viewModel.createDefaultInsideDataStoreField(loadStorage, sdLoad)
        }
    }


    private fun handleCardStorage() {
        // Below R, a different card than the saved one needs a fresh tree pick through openTree,
        // while the same card reuses the saved grant.
        if (VersionApiUtil.lessApiR()) {//до R нет доступа к SD ручками, пользователь должен указать сам
            if (FileUtils.getStorageDirectorySD(requireContext()) != (viewModel.sharedSdLoadPath)) {
                openTree()
            } else {
                createFolderForSD(true)
            }
        } else {
            val pathSD = FileUtils.getStorageDirectorySD(requireContext())
            viewModel.rewritePathStart(pathSD + "/"+Constants.getResourceString(R.string.store_default))
            // From R on, no tree URI is stored, so SdCardData gets an empty URI string next to the
            // SD path.
            SharedPreferencesHandler.sdLoadRoot = Gson().toJson(SdCardData(pathSD, ""))
            createFolderForSD(false)
        }
    }

    /**
     * The result arrives in onActivityResult under the same request code, which is read from
     * resources.
     */
    private fun openTree() {
        startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
            Constants.getResourceInt(R.integer.result_code_for_sd_permission)
        )
    }

    /**
     * path arrives with a trailing slash. For example, "S/" is saved as root "S" through
     * dropLast(1), and the start path becomes "S/" plus store_default with no extra separator.
     */
    private fun getPermissionWorkOnSD(path: String, treeUri: Uri) {
        // A persistable grant keeps read and write access to the tree after restarts; the tree URI
        // is saved next to it in sdLoadRoot.
        requireContext().contentResolver.takePersistableUriPermission(
            treeUri,
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
        )//сохраняем доступ на sd
        SharedPreferencesHandler.sdLoadRoot = Gson().toJson(
            SdCardData(
                path.dropLast(1),
                treeUri.toString()
            )
        )//сохраняем данные для доступа на sd

        viewModel.rewritePathStart(path + Constants.getResourceString(R.string.store_default))
        createFolderForSD(true)
    }


    /**
     * Creates or repairs the store on the SD root and points the start path there.
     */
    private fun createFolderForSD(sdLoad: Boolean) {
        createDefaultStore(FileUtils.getStorageDirectorySD(requireContext()), sdLoad)
        viewModel.rewritePathStart(FileUtils.getStorageDirectorySD(requireContext()) + "/"+Constants.getResourceString(R.string.store_default))
        try {
            // Loading is skipped if navigation has already reached mainFragment, so a late SD
            // result does not start a second load.
            if (findNavController().currentDestination!!.id != R.id.mainFragment)
                startLoadFiles()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Device loading for every dialog code: the store is created or repaired under rootPath, and
     * the start path is rewritten before loading.
     */
    override fun onDialogPositiveClick(code: Int) {// с устройства
        Log.d(mTag, "загрузка с устройства")
        createDefaultStore(FileUtils.rootPath,false)
        viewModel.rewritePathStart(FileUtils.rootPath+ "/"+Constants.getResourceString(R.string.store_default))

        startLoadFiles()
    }

    override fun onDialogNegativeClick(code: Int) {// с sd
        // Code 4 means the user reports a card was inserted, so the whole check is rerun instead
        // of going straight to SD setup.
        if (code == 4) {
            repeatLoadFolder()
        } else {
            Log.d(mTag, "загрузка с sd")
            handleCardStorage()
        }
    }

    /**
     * Only the SD tree request with RESULT_OK is handled. A cancel leaves the fragment waiting,
     * with no further prompt.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.getResourceInt(R.integer.result_code_for_sd_permission) && resultCode == Activity.RESULT_OK) {
            val uri = data?.data

            try {
                if (uri != null || !(uri.toString() == "")) {
                    val treeUri = data!!.data
                    val path = getPathFromUri(requireContext(), treeUri!!)
                    // Only the SD card root itself is accepted; picking any other folder reopens
                    // the tree picker until the root is chosen.
                    if (path == FileUtils.getStorageDirectorySD(requireContext()) + "/") {
                        getPermissionWorkOnSD(path!!, treeUri)
                    } else
                        openTree()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
