/*
 * Resolves content URIs to filesystem paths. getPathFromUri turns a tree URI into its document URI
 * and hands it to getPath. getPath branches on the document provider's authority: external storage
 * ids map to a volume path, while downloads and media ids are looked up through getDataColumn.
 * getPath returns null when it cannot resolve a URI, and the wrapper turns that null or any
 * exception into "".
 */
package in_s.plyask.tca.util

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

fun getPathFromUri(context: Context, uri: Uri): String {
	return try {
		val docUri = DocumentsContract.buildDocumentUriUsingTree(
				uri,
				DocumentsContract.getTreeDocumentId(uri)
		)
		// The !! turns an unresolved null into an exception that the catch below reports as "".
		getPath(context, docUri)!!
	} catch (ex: Exception) {
		ex.printStackTrace()
		""
	}
}

//get path file
fun getPath(context: Context, uri: Uri): String? {
	// DocumentProvider
	if (VersionApiUtil.moreEqualApiKITKAT() && DocumentsContract.isDocumentUri(context, uri)) {
		// ExternalStorageProvider
		if (isExternalStorageDocument(uri)) {
			val docId = DocumentsContract.getDocumentId(uri)
			// A document id such as "primary:Download/a.txt" splits into the volume tag "primary"
			// and the path "Download/a.txt" within that volume.
			val split = docId!!.split(":".toRegex()).toTypedArray()
			val type = split[0]

			if ("primary".equals(type, ignoreCase = true)) {
				return "${Environment.getExternalStorageDirectory()}/${split[1]}"
			}
			//Если имеется вторая SD-карта (не полностью предусмотрел этот вариант)
			val secondStoragePath = FileUtils.getStorageDirectories(context)!!
			// A volume tag other than "primary" is matched by substring against the known volume
			// paths. With only one volume the branch falls through to null.
			if (secondStoragePath.size > 1) {
				for (item in secondStoragePath) {
					//Если мы нашли нужную внешнюю память
					if (item.contains(type)) {
						return "${item}/${split[1]}"
					}
				}
				return ""
			}

		} else if (isDownloadsDocument(uri)) {
			// DownloadsProvider
			val id = DocumentsContract.getDocumentId(uri)
			// Newer providers give "raw:<path>" ids, which carry the path itself.
			if (id.startsWith("raw:")) {
				// An id such as "raw:/x/y.pdf" yields "/x/y.pdf" with no query.
				return id.removePrefix("raw:")
			}
			// Other download ids must be numeric, since Long.valueOf throws on anything else.
			val contentUri = ContentUris.withAppendedId(
					Uri.parse("content://downloads/public_downloads"), java.lang.Long.valueOf(id)
			)
			return getDataColumn(context, contentUri, null, null)
		} else if (isMediaDocument(uri)) {
			// MediaProvider
			val docId = DocumentsContract.getDocumentId(uri)
			val split = docId!!.split(":".toRegex()).toTypedArray()
			val type = split[0]

			var contentUri: Uri? = null
			when (type) {
				"image" -> contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
				"video" -> contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
				"audio" -> contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
			}
			val selection = "_id=?"
			// The part after the colon is the row _id within the chosen media table.
			val selectionArgs = arrayOf(split[1])
			return getDataColumn(context, contentUri, selection, selectionArgs)
		}
	} else {
		// MediaStore (and general)
		if ("content".equals(uri.scheme, ignoreCase = true)) {

			// Return the remote address
			return if (isGooglePhotosUri(uri)) uri.lastPathSegment else getDataColumn(context, uri, null, null)
		} else if ("file".equals(uri.scheme, ignoreCase = true)) {
			// File
			return uri.path
		}
	}

	return null
}

/**
 * Returns the _data column of the first row that matches, or null when no row matches. The finally
 * block closes the cursor on every path, including the early return.
 */
fun getDataColumn(
		context: Context, uri: Uri?,
		selection: String?,
		selectionArgs: Array<String>?
): String? {
	var cursor: Cursor? = null
	val column = "_data"
	val projection = arrayOf(column)

	try {
		cursor = context.contentResolver.query(
				uri!!,
				projection,
				selection,
				selectionArgs,
				null
		)

		if (cursor != null && cursor.moveToFirst()) {
			val index = cursor.getColumnIndexOrThrow(column)
			return cursor.getString(index)
		}
	} finally {
		cursor?.close()
	}
	return null
}


/**
 * These authority checks choose the branch that getPath takes for each document URI.
 */
fun isExternalStorageDocument(uri: Uri): Boolean {
	return "com.android.externalstorage.documents" == uri.authority
}


fun isDownloadsDocument(uri: Uri): Boolean {
	return "com.android.providers.downloads.documents" == uri.authority
}


fun isMediaDocument(uri: Uri): Boolean {
	return "com.android.providers.media.documents" == uri.authority
}


fun isGooglePhotosUri(uri: Uri): Boolean {
	return "com.google.android.apps.photos.content" == uri.authority
}
