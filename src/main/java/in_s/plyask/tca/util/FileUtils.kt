/*
 * Collects stateless helpers for shared storage: listing directory entries, mapping paths to and
 * from the external storage root, finding mounted volumes and their sizes, writing files from
 * text, streams or data URIs, and reading the phone contact list. Relative paths given to getFile
 * and getTypeFile get the root prefixed by plain concatenation, and getRelativePath strips that
 * root again, so the two round-trip. The SD, emulated and count helpers each call
 * getStorageDirectories afresh, so every call asks the system for the volumes again.
 */
package in_s.plyask.tca.util

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.ContactsContract
import android.util.Base64

import androidx.core.content.ContextCompat

import in_s.plyask.tca.data.device.Contact

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object FileUtils {

	private val mTag = "MainFragment"

	/**
	 * Each entry adds its name plus a newline, because trimIndent drops the blank first and last
	 * lines of the literal and the one-space indent; entries a and b give "a\nb\n". The path must
	 * name a listable directory, since a null listing is forced with !!.
	 */
	fun getListFileDirectory(pPath: String?): String {
		var getList = ""
		val files = File(pPath).listFiles()
		for (item in files!!) {
			getList += """
 ${item.name}

 """.trimIndent()
		}
		return getList
	}

	/**
	 * Every root-relative helper below builds on this value, so changing it moves all of them.
	 */
	fun getRootPath(): String {
		return Environment.getExternalStorageDirectory().toString()
	}

	/**
	 * JvmName lets Java callers reach the same value as rootPath().
	 */
	val rootPath: String @JvmName("rootPath") get() = getRootPath()

	/**
	 * Lists only the direct subdirectories, not recursively. Any failure, including a missing
	 * path, yields an empty list, so callers cannot tell it apart from an empty folder.
	 */
	fun getListDirectoryFromPath(pPath: String?): List<String> {
		var arrayListFile: MutableList<String> = ArrayList()
		try {
			val files = File(pPath).listFiles()
			for (items in files!!) {
				if (items.isDirectory) {
					arrayListFile.add(items.name)
				}
			}
		} catch (ex: Exception) {
			ex.printStackTrace()
			arrayListFile = ArrayList()
		}
		return arrayListFile
	}

	/**
	 * Works like getListDirectoryFromPath but keeps files and folders alike, with the same
	 * empty-list result on failure.
	 */
	fun getListFilesFromPath(pPath: String?): List<String> {
		var arrayListFile: MutableList<String> = ArrayList()
		try {
			val files = File(pPath).listFiles()
			for (items in files!!) {
				arrayListFile.add(items.name)
			}
		} catch (ex: Exception) {
			ex.printStackTrace()
			arrayListFile = ArrayList()
		}
		return arrayListFile
	}

	/**
	 * The path is appended as is, so it must begin with a separator: "/Music" gives
	 * "<root>/Music".
	 */
	fun getFile(path: String): File {
		return File(getRootPath() + path)
	}

	/**
	 * Returns 0 for a directory, 1 for any other existing entry, and -1 when nothing exists at
	 * root plus path or the check throws.
	 */
	fun getTypeFile(path: String): Int {
		return try {
			val file = File(getRootPath() + path)
			if (file.exists()) {
				if (file.isDirectory) {
					return 0
				}
				return 1
			}
			//Возвращаем -1 - которые указывает, что такого пути не существует
			-1
		} catch (ex: Exception) {
			-1
		}
	}

	/**
	 * Removes every occurrence of the root, not only a leading one: "<root>/Music" becomes
	 * "/Music", the form getFile expects back.
	 */
	fun getRelativePath(path: String): String {
		val rootPath = getRootPath()
		//Убираем из полученного пути root папку
		return path.replace(rootPath, "")
	}


	/**
	 * Check the file system and get storage devices.
	 */
	fun getStorageDirectories(pContext: Context?): Array<String>? {
		// Before API 33, volume roots come from the app-specific files directory on each volume,
		// cut at "/Android/data/": "<vol>/Android/data/<pkg>/files" gives "<vol>". The HashSet
		// merges duplicates and keeps no order.
		return if (VersionApiUtil.lessApiTIRAMISU()) {
			val pathHashSet: MutableSet<String> = HashSet()
			// Entries for volumes that are not available come back null and are skipped below.
			val allFilesDir = ContextCompat.getExternalFilesDirs(pContext!!, null)
			for (file in allFilesDir) {
				if (file != null) {
					val path = file.absolutePath
					val indexAndroid = path.indexOf("/Android/data/", 0)
					if (indexAndroid < 0 || indexAndroid > path.length) {
						continue
					}
					val finalPath = path.substring(0, indexAndroid)
					pathHashSet.add(finalPath)
				}
			}
			pathHashSet.toTypedArray()
		} else {
			//Определяем данные о хранилище
			val mgr = pContext?.getSystemService(Context.STORAGE_SERVICE) as StorageManager
			// A volume with no directory (unmounted or ejected) falls back to "primary".
			mgr.storageVolumes.map { it.directory?.path ?: "primary" }.toTypedArray()
		}
	}

	/**
	 * Определяем путь к SD карте
	 */
	fun getStorageDirectorySD(context: Context): String {
		// Any path without "emulated" counts as the SD card; on API 33+ a volume with no directory
		// reads "primary" and qualifies too.
		val storageVolume: Array<String> = getStorageDirectories(context)!!
		for (item in storageVolume) {
			if (!item.contains("emulated")) {
				return item
			}
		}
		return storageVolume[1]
	}

	/**
	 * Определяем путь к внутренней памяти
	 */
	fun getStorageDirectoryEmulated(context: Context): String {
		// Picks the first path containing "emulated" as internal memory, otherwise the first
		// entry.
		val storageVolume: Array<String> = getStorageDirectories(context)!!
		for (item in storageVolume) {
			if (item.contains("emulated")) {
				return item
			}
		}
		return storageVolume[0]
	}

	/**
	 * Загружаем путь хранения данных - внутренняя или внешняя память
	 */
	fun loadFolderOnEmulated(): Boolean {
		//Проверяем какой путь данных указан
		return SharedPreferencesHandler.sharedMapLoadPreference.contains("emulated")
	}

	/**
	 * Возвращает количество точек монтирования
	 */
	fun getSizeStorageDirectories(context: Context): Int {
		return getStorageDirectories(context)!!.size
	}

	/**
	 * Получаем данные об объеме внутренней и внешней памяти
	 */
	fun getTotalAvailableSizeStorage(path: String): Pair<Long, Long> {
		// Total is the volume's full size and free is availableBytes, the space open to the app. A
		// path that StatFs cannot read gives (0, 0).
		return try {
			val storage = File(path)
			val stat = StatFs(storage.path)
			//Всего
			val total: Long = stat.totalBytes
			//Свободно
			val free: Long = stat.availableBytes
			Pair(total, free)
		} catch (ex: Exception) {
			ex.printStackTrace()
			Pair(0L, 0L)
		}
	}

	fun saveFileFromBase64(data: String, mimeType: String, type: String): Boolean {
		return try {
			// The name keeps only minutes and has colons replaced by underscores, so two saves of
			// the same type within one minute hit the same name and the second one replaces the
			// first.
			val currentDateTime = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Calendar.getInstance().time).toString()
					.replace(":", "_")
			val path: File = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS
			)
			val file: File = File("$path/tca_$currentDateTime.$type")

			//Данные в виде массива байтов(Png, Jpeg)
			val bytes: ByteArray

			// Non-SVG data is a base64 data URI; its "data:<mimeType>;base64," header is removed
			// before decoding.
			if (type != "svg") {
				//Декодируем полученные данные
				val encoded = data.replaceFirst("data:$mimeType;base64,".toRegex(), "")
				bytes = Base64.decode(encoded, Base64.DEFAULT)
			} else {
				//Из полученных данных убираем data:application/xml,
				val svgString = data.replaceFirst("data:application/xml,", "")
				// The Charset overload of URLDecoder.decode is used from API 33; older versions
				// pass the charset by name. Both decode as UTF-8.
				bytes = if (VersionApiUtil.moreEqualApiTIRAMISU()) {
					URLDecoder.decode(svgString, StandardCharsets.UTF_8).toByteArray()
				} else {
					URLDecoder.decode(svgString, "UTF-8").toByteArray()
				}
			}

			// Opening with append false truncates any existing file of that name.
			val os = FileOutputStream(file, false)
			os.write(bytes)
			os.flush()
			//Если без исключений - возвращаем true
			true
		} catch (ex: Exception) {
			//Если была ошибка возвращаем false
			false
		}
	}


	@Throws(IOException::class)
	fun copyInputStreamToFile(inputStream: InputStream, file: File) {
		// Copies in 8 KiB chunks until read reports end of stream with -1; use closes the output
		// even when a write fails, while the input stream stays open for the caller to close.
		file.outputStream().use { output ->
			val buffer = ByteArray(8 * 1024)
			while (true) {
				val n = inputStream.read(buffer)
				if (n == -1) {
					break
				}
				output.write(buffer, 0, n)
			}
		}
	}

	/**
	 * Returns true only when contactList was replaced. Each phone row becomes one Contact, so a
	 * person with two numbers appears twice. If the list's order-sensitive hash equals
	 * hashContactBook, contactList is left untouched and false is returned. A null hash always
	 * forces a reload.
	 */
	fun loadContacts(context: Context, hashContactBook: Int?, contactList: ArrayList<Contact>): Boolean {
		return try {
			val contacts: MutableList<Contact> = ArrayList()
			val contentResolver: ContentResolver = context.contentResolver
			val phones: Cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null)!!
			while (phones.moveToNext()) {
				val name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
				val phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
				contacts.add(Contact(name, phoneNumber))
			}
			phones.close()
			// After a reload contactList holds the same elements in the same order, so
			// contactList.hashCode() equals this value and can be passed in on the next call.
			val newHash = contacts.hashCode()
			if (hashContactBook != null && (newHash == hashContactBook)) {
				contacts.clear()
				false
			} else {
				contactList.clear()
				contactList.addAll(contacts)
				contacts.clear()
				true
			}
		} catch (ex: Exception) {
			// Failures, such as a missing contacts permission raising SecurityException, are sent
			// to SystemLog and reported as false.
			ex.printStackTrace()
			SystemLog.sendError(LogEvent.LogError(ex, Date()))
			false
		}
	}

	/**
	 * Проверяет наличие файла map
	 */
	fun checkMapFile(): Boolean {
		// The stored preference string is used directly as the map file's full path.
		return File(SharedPreferencesHandler.sharedMapLoadPreference).exists()
	}

	/**
	 * Сохраняет файл по нужному пути
	 */
	fun saveFile(path: String, name: String, type: String, value: String) {
		// The file is named name.type inside path; an existing file is overwritten and the text is
		// written as UTF-8.
		val filePath = File(path, "$name.$type")
		try {
			val fOut = FileOutputStream(filePath)
			val textBytes = value.toByteArray()
			fOut.write(textBytes)
			fOut.close()
		} catch (e: IOException) {
			// IOExceptions are only printed, so the caller gets no sign that the write failed.
			e.printStackTrace()
		}
	}

	/**
	 * Получаем размер папки в байтах. Если требуется, преобразовать в более удобоваримый вид - преобразовываем в другом методе
	 */
	fun getFolderSize(path: String): Long {
		var size: Long = 0
		val dir = File(path)
		// walkTopDown visits the folder itself, every subfolder and every file, and each of these
		// adds its length().
		for (file in dir.walkTopDown()) {
			size += file.length()
		}
		return size
	}

}
