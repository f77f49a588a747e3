package in_s.plyask.tca.viewmodel

import android.app.Application
import android.provider.Telephony
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.google.gson.Gson

import in_s.plyask.tca.TcaApp
import in_s.plyask.tca.data.device.Contact
import in_s.plyask.tca.data.webview.WebViewError
import in_s.plyask.tca.openapi.DataSMS
import in_s.plyask.tca.openapi.SmsMessage
import in_s.plyask.tca.sms.SmsUtils
import in_s.plyask.tca.util.FileUtils
import in_s.plyask.tca.util.SharedPreferencesHandler
import in_s.plyask.tca.web.WebFunctionToJS

import java.io.OutputStream
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

open class MainFragmentViewModelBase(application: Application) : AndroidViewModel(application) {
    private val app = application as TcaApp
    private lateinit var activity: FragmentActivity

    val webMap = MutableLiveData<WebView>()
    val webFunctionToJS = MutableLiveData<WebFunctionToJS>()
    // The last request the WebView failed to load, and its error
    val request = MutableLiveData<WebResourceRequest>()
    val error = MutableLiveData<WebViewError>()
    val contactList = MutableLiveData(ArrayList<Contact>())
    /**
     * Hash of the contact list after the last load that loadContacts reported as true; it stays
     * null until then and is passed back on every call.
     */
    private var hashContactBook: Int? = null

    private var contactsJob: Job? = null

    fun setActivity(activity: FragmentActivity) {
        this.activity = activity
    }

    // Loads the contact book for the page's first request.
    fun init() {
        // The result is dropped. The call only fills contactList and the hash, so later calls
        // start from them.
        contactsJob = viewModelScope.launch(Dispatchers.IO) { getContactBook() }
    }

    // Stops the work started for the fragment that is going away.
    fun destroyMainFragment() {
        contactsJob?.cancel()
    }

    /**
     * Written from another thread: the reader of the pipe starts only after this returns.
     */
    fun loadAllGPS(outputStream: OutputStream) {
        viewModelScope.launch(Dispatchers.IO) {
            // Each location goes in unchanged, so the text is a JSON array only if each entry is a
            // JSON value. With no coordinates the page gets "[]".
            val locations = app.repository.getAllGpsCoordinates().joinToString(",") { it.location }
            // Closing the pipe is what ends the page's readText(); it happens even if write
            // throws.
            outputStream.use { it.write("[$locations]".toByteArray()) }
        }
    }

    // Done before returning, so the page's answer follows the deletion; Room needs a worker thread.
    fun deleteGPS() = runBlocking(Dispatchers.IO) { app.repository.deleteAllGPS() }

    fun getContactBook(): String {
        // contactList starts as an empty ArrayList and is filled in place, so the !! holds while
        // no one sets it to null.
        val list = contactList.value!!
        // The hash changes only when loadContacts returns true; otherwise the previous hash is
        // kept.
        if (FileUtils.loadContacts(app, hashContactBook, list)) hashContactBook = list.hashCode()
        return Gson().toJson(list)
    }

    fun sendContactBook() {
        viewModelScope.launch(Dispatchers.IO) {
            getContactBook()
            // The list sent is the one getContactBook just filled. If webFunctionToJS was never
            // set, nothing is sent.
            webFunctionToJS.value?.sendContactBook(contactList.value!!)
        }
    }

    fun sendSms(dataSMS: DataSMS) = SmsUtils.sendSms(app, dataSMS)

    fun receiveSMS(number: String, text: String) {
        // The timestamp is the device clock in milliseconds, written as a string.
        val message = SmsMessage(number, Date().time.toString(), text, Telephony.Sms.MESSAGE_TYPE_INBOX.toString())
        viewModelScope.launch { app.flowSmsMessage.emit(message) }
    }

    fun getAllSMS(): String = Gson().toJson(SmsUtils.readSms(app))

    // Only those received after the last receive time.
    fun getNewSMS(): String = Gson().toJson(SmsUtils.readSms(app, SharedPreferencesHandler.lastTimeSendSMS.toLongOrNull() ?: 0))
}
