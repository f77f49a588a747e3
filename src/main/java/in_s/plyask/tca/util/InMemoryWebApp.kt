/*
 * Serves assets from two sources: an encrypted archive bundled in the APK that is decrypted and
 * unpacked fully into memory, and two zip files on disk that are opened in place. loadZipAssets
 * fills zipFilesList through unzip, and getFileAsset reads from that list. createFileZip must
 * succeed before getFontsFromZip or getIconsFromZip return anything but null.
 */
package in_s.plyask.tca.util

import android.content.res.AssetManager
import android.os.Build
import android.util.Base64
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import javax.crypto.spec.IvParameterSpec

object InMemoryWebApp {
    private val mTag = "InMemoryWebApp"
    /**
     * Holds one name and stream per archive entry, in archive order; unzip clears and refills it
     * on each loadZipAssets call.
     */
    var zipFilesList = arrayListOf<ZipAssetFile>()
    var zipFileFonts: ZipFile? = null
    var zipFileIcons: ZipFile? = null

    fun createFileZip() {
        try {
            // Both paths join the stored preference directory, '/' and a resource file name. If
            // the fonts archive fails to open, the icons archive is not tried and both fields stay
            // as they were.
            zipFileFonts =
                ZipFile(
                    SharedPreferencesHandler.getSharedMapLoadPreference() + "/" +
                            Constants.getResourceString(
                                in_s.plyask.tca.R.string.NAME_FONTS_ZIP
                            )
                )
            zipFileIcons =
                ZipFile(
                    SharedPreferencesHandler.getSharedMapLoadPreference() + "/" +
                            Constants.getResourceString(
                                in_s.plyask.tca.R.string.NAME_ICONS_ZIP
                            )
                )

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun unzip(input: InputStream, destDir: String, list: ArrayList<ZipAssetFile>) {
        // A single 1 MiB buffer is reused for every entry's chunked copy.
        val bufferSize = 1024 * 1024
        val buffer = ByteArray(bufferSize)
        // Clearing first makes each call replace the contents; if an IOException ends the loop,
        // the entries already read remain.
        list.clear()

        try {
            val zis = ZipInputStream(input)
            var ze: ZipEntry? = zis.nextEntry
            while (ze != null) {
                // an entry written with a data descriptor reports its size as -1 here
                val estimatedSize = ze.size.toInt().coerceAtLeast(0)
                val tmpOutputStream = ByteArrayOutputStream(estimatedSize)
                var count = zis.read(buffer)
                // read returns -1 at the end of the current entry, so this loop copies exactly one
                // entry.
                while (count > 0) {
                    tmpOutputStream.write(buffer, 0, count)
                    count = zis.read(buffer)
                }

                val fileName = ze.name
                val decompressedBytes = tmpOutputStream.toByteArray()
                val decompressedInputStream = ByteArrayInputStream(decompressedBytes)
                // Each entry gets a single stream; getFileAsset hands every reader its own copy
                // from the start.
                list.add(ZipAssetFile(fileName, decompressedInputStream))
                tmpOutputStream.close()

                zis.closeEntry()
                ze = zis.nextEntry
            }
            zis.closeEntry()
            zis.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun getFileAsset(name: String): InputStream? {
        for (zipAssetFile in zipFilesList) {
            // Matches the exact full path, and the first hit wins when names repeat; directory
            // entries also match, with empty data.
            if (name == zipAssetFile.name) {
                // Locking keeps one caller's reset and read from interleaving with another's.
                // reset rewinds the shared stream to its start and readBytes copies everything, so
                // two threads asking for the same file each get the full contents.
                synchronized(zipAssetFile) {
                    zipAssetFile.data.reset()
                    return zipAssetFile.data.readBytes().inputStream()
                }
            }
        }
        return null
    }

    fun loadZipAssets(assetManager: AssetManager) {
        try {
            val inputFromAssets = assetManager.open("tca_archive.zip")
            val inputStream: InputStream = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                inputFromAssets.readAllBytes().inputStream()
            } else {
                inputFromAssets.readBytes().inputStream()
            }

            val bufferSize = inputFromAssets.available()
            inputFromAssets.close()
            val outputStream = ByteArrayOutputStream(bufferSize)

            val keyBase64 = "REPLACE_WITH_AES_KEY_BASE64"
            val ivBase64 = "REPLACE_WITH_AES_IV_BASE64"

            // The key and IV come from Base64 text and are used for AES/CBC with PKCS#5 padding;
            // whatever Cryptography.decryptFile leaves in outputStream is then unpacked as a zip
            // into zipFilesList.
            val key = Cryptography.convertStringToSecretKey(keyBase64)
            val iv = IvParameterSpec(Base64.decode(ivBase64, Base64.DEFAULT))
            val cipherTransformation = "AES/CBC/PKCS5Padding"
            Cryptography.decryptFile(cipherTransformation, key, iv, inputStream, outputStream)
            Log.d(mTag, "DecryptSuzzes")
            val inputStreamZip = ByteArrayInputStream(outputStream.toByteArray())
            unzip(inputStreamZip, "Real human being", zipFilesList)
        } catch (e: Exception) {
            // Failures before unzip leave zipFilesList as it was; IOExceptions inside unzip are
            // handled there and never reach this report.
            Log.d(mTag, "Error Dexrypt $e")
            e.printStackTrace()
            SystemLog.sendError(LogEvent.LogError(e, Date()))
        }
    }

    /**
     * Returns null when createFileZip has not opened the fonts archive, when the entry is absent,
     * or when opening it throws; the returned stream reads through zipFileFonts and needs it to
     * stay open.
     */
    fun getFontsFromZip(nameFonts: String): InputStream? {
        try {
            if (zipFileFonts == null) return null
            val fileEntry: ZipEntry? = zipFileFonts?.getEntry(nameFonts)
            var inputStream: InputStream? = null
            if (fileEntry != null) {
                Log.d(mTag, "Шоe")
                inputStream = zipFileFonts?.getInputStream(fileEntry)
            } else {
                Log.d(mTag, "Отсутствует")
            }
            return inputStream
        } catch (e: Exception) {
            Log.d(mTag, "Error Dexrypt $e")
            e.printStackTrace()
            SystemLog.sendError(LogEvent.LogError(e, Date()))
        }
       return  null
    }

    /**
     * Same lookup as getFontsFromZip, run against the icons archive.
     */
    fun getIconsFromZip(nameIcon: String): InputStream? {
        try {
            if (zipFileIcons == null) return null
            val fileEntry: ZipEntry? = zipFileIcons?.getEntry(nameIcon)
            var inputStream: InputStream? = null
            if (fileEntry != null) {
                Log.d(mTag, "Шоe")
                inputStream = zipFileIcons?.getInputStream(fileEntry)
            } else {
                Log.d(mTag, "Отсутствует")
            }
            return inputStream
        } catch (e: Exception) {
            Log.d(mTag, "Error Dexrypt $e")
            e.printStackTrace()
            SystemLog.sendError(LogEvent.LogError(e, Date()))
        }
        return  null
    }
}
