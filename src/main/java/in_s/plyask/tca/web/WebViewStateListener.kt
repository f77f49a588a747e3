/*
 * Logs when the view it is registered on is attached to or detached from a window, and does
 * nothing else.
 */
package in_s.plyask.tca.web

import android.util.Log
import android.view.View

class WebViewStateListener : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        Log.d("WebViewStateListener", "onViewAttachedToWindow")
    }

    override fun onViewDetachedFromWindow(v: View) {
        Log.d("WebViewStateListener", "onViewDetachedFromWindow")
    }
}
