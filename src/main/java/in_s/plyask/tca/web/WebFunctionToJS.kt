/*
 * Pushes native data into the page's JavaScript. Each method turns its argument into JSON with
 * Gson, or passes a ready JSON string through, and calls a named page function with
 * evaluateJavascript. Seven of the ten methods post that call to the UI thread through the
 * activity. sendAzimuthMagnetic, receiveSms and sendStatusSMS call the WebView directly, so
 * callers must already be on the WebView's thread. The try/catch blocks only catch errors raised
 * while posting, not errors inside the posted block, which runs later.
 */
package in_s.plyask.tca.web

import android.app.Activity
import android.location.Location
import android.util.Log
import android.webkit.WebView
import com.google.gson.Gson
import in_s.plyask.tca.data.device.BatteryData
import in_s.plyask.tca.data.device.CompassData
import in_s.plyask.tca.data.device.Contact
import in_s.plyask.tca.openapi.SmsMessage
import in_s.plyask.tca.openapi.StatusSMS
import in_s.plyask.tca.util.ConvertLocationToMyLocation
import java.util.ArrayList

class WebFunctionToJS(private val webMap: WebView, private val activity: Activity) {
    private val mTag = "WebFunctionToJS"

    /**
     * Passes location, azimuth and battery state to the page as one converted object.
     */
    fun setCoordsGPS(location: Location, azimuth: Float, batteryData: BatteryData) {
        try {
            activity.runOnUiThread{
                webMap.evaluateJavascript("setGPScoords(" + Gson().toJson(ConvertLocationToMyLocation.convert(location, azimuth, batteryData)) + ")", null)
            }
            // convert runs a second time here only to build the log text. This line runs right
            // after posting, so it can log before the script has executed.
            Log.d(mTag, "Save to web " + ConvertLocationToMyLocation.convert(location, azimuth, batteryData))
        }
        catch (e : Exception) {
            Log.d(mTag, e.toString())
        }

    }

    /**
     * Same path as the overload above, but uses the single-argument convert, so no azimuth or
     * battery data is sent.
     */
    fun setCoordsGPS(location: Location) {
        try {
            activity.runOnUiThread{
                webMap.evaluateJavascript("setGPScoords(" + Gson().toJson(ConvertLocationToMyLocation.convert(location)) + ")", null)
            }
        }
        catch (e : Exception) {
            Log.d(mTag, e.toString())
        }
    }

    /**
     * data is inserted into the script as it stands, so it must already be a valid JavaScript
     * expression. For example, "[{...}]" becomes setAllCoordsGPS([{...}]).
     */
    fun setManyCoordGPS(data: String){
        try {
            activity.runOnUiThread{
                webMap.evaluateJavascript("setAllCoordsGPS($data)", null)
            }
        }
        catch (e : Exception) {
            Log.d(mTag, e.toString())
        }
    }

    fun sendContactBook(contactList: ArrayList<Contact>) {
        Log.d(mTag, "Отправили книгу при загрузке")
        activity.runOnUiThread {
            webMap.evaluateJavascript("sendContactBook(" + Gson().toJson(contactList) + ")", null)
        }
    }

    /**
     * Wraps the azimuth in CompassData, so the page receives an object rather than a bare number.
     */
    fun sendAzimuthMagnetic(azimuth: Float) {
        webMap.evaluateJavascript("sendAzimuthMagnetic(" + Gson().toJson(
            CompassData(azimuth)
        ) + ")", null)
    }

    fun receiveSms(smsMessage: SmsMessage) {
        webMap.evaluateJavascript("sendReceiveSMS(" + Gson().toJson(smsMessage) + ")", null)
    }

    fun sendStatusSMS(status: StatusSMS) {
        webMap.evaluateJavascript("sendStatusSMS(" + Gson().toJson(status) + ")",null)
    }

    /**
     * A null list is written by Gson as null, so the page function is called with null.
     */
    fun sendAllTcaSMS(list : ArrayList<SmsMessage>?) {
        try {
            Log.d(mTag, "sendAllSMS")
            activity.runOnUiThread {
                webMap.evaluateJavascript(
                    "sendAllTcaSMS(" + Gson().toJson(
                        list
                    ) + ")", null
                )
            }
        }
        catch (e : Exception) {
            Log.d(mTag, e.toString())
        }
    }

    fun sendNewTcaSMS(list : ArrayList<SmsMessage>?) {
        try {
            Log.d(mTag, "sendAllSMS")
            activity.runOnUiThread {
                webMap.evaluateJavascript(
                    "sendNewTcaSMS(" + Gson().toJson(
                        list
                    ) + ")", null
                )
            }
        }
        catch (e : Exception) {
            Log.d(mTag, e.toString())
        }
    }

    /**
     * As in setManyCoordGPS, data is placed into the call as it stands and must be valid
     * JavaScript.
     */
    fun sendListMaps(data: String) {
        try {
            Log.d(mTag, "sendListMaps")
            activity.runOnUiThread {
                webMap.evaluateJavascript(
                    "sendListMaps($data)", null
                )
            }
        }
        catch (e : Exception) {
            Log.d(mTag, e.toString())
        }
    }
}
