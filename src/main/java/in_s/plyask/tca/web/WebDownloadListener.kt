/*
 * Handles download requests from the WebView. A PDF goes back to the page by loading a script URL
 * built from the blob URL. Any other type is saved to storage, with a file suffix chosen from its
 * MIME type, and a toast confirms a successful save.
 */
package in_s.plyask.tca.web

import android.content.Context
import android.webkit.DownloadListener
import android.webkit.WebView
import android.widget.Toast
import in_s.plyask.tca.util.FileUtils

class WebDownloadListener(private val context: Context, private val webMap: WebView) : DownloadListener {
    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        if (mimetype.equals("application/pdf")) {
            webMap.loadUrl(WebViewInterface.getBase64StringFromBlobUrl(url!!, mimetype!!)!!)
        }
        else {
            // Only the three listed types get their own suffix. "application/xml" is saved as svg,
            // and any other type, such as "text/csv", is saved as txt.
            val suffix = when(mimetype) {
                "image/png" -> "png"
                "image/jpeg" -> "jpeg"
                "application/xml" -> "svg"
                else -> "txt"
            }
           // The toast appears only when saveFileFromBase64 returns true. A false result ends the
           // download with no message.
           if (FileUtils.saveFileFromBase64(url!!, mimetype!!, suffix)) {
                Toast.makeText(context, "FILE DOWNLOADED!", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
