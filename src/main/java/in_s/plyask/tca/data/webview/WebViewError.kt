/*
 * Holds a numeric status with its text; generated equality compares both fields.
 */
package in_s.plyask.tca.data.webview

data class WebViewError(
    val status: Int,
    val description: String
)
