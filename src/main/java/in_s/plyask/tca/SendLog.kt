/*
 * Shows a crash report passed in by the launching intent and lets the user share it as plain text
 * through the system chooser. The report arrives under the same extra key that TcaApp's crash
 * handler fills. onCreate reads it, and onResume shows it gzip-compressed and hex-encoded between
 * BEGIN and END markers. One button shares SystemLog's report and the other shares the raw crash
 * text.
 */
package in_s.plyask.tca

import android.content.Intent
import android.os.Bundle
import android.view.Window

import androidx.appcompat.app.AppCompatActivity

import in_s.plyask.tca.databinding.ActivitySendLogBinding
import in_s.plyask.tca.util.SystemLog

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

class SendLog : AppCompatActivity() {
    private lateinit var binding: ActivitySendLogBinding

    /**
     * Kept as this default text when the activity starts without the crash extra.
     */
    private var crashReport = "No error (?)"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.hasExtra("in_s.plyask.tca.thrownexception")) {
            crashReport = intent.extras!!.get("in_s.plyask.tca.thrownexception") as String
        }
        // Window features must be requested before setContentView, so this call stays ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Touches outside the window do not close it, so the user must use a button or back.
        this.setFinishOnTouchOutside(false)
        binding = ActivitySendLogBinding.inflate(layoutInflater)
        val rootView = binding.root
        setContentView(rootView)

        binding.sendReport.setOnClickListener {
            Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, SystemLog.sendReport())
                type = "text/plain"
            }.also { intent ->
                startActivity(Intent.createChooser(intent, null))
            }
        }

        // Shares the uncompressed crash text, not the hex form shown on screen.
        binding.send.setOnClickListener {
            Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(
                    Intent.EXTRA_TEXT, "---- BEGIN CRASH ----\n"
                            + crashReport
                            + "---- END CRASH ----"
                )
                type = "text/plain"
            }.also { intent ->
                startActivity(
                    Intent.createChooser(
                        intent,
                        null
                    )
                )
            }
        }
    }

    /**
     * The output buffer starts at the string length; the gzip stream must be closed before
     * toByteArray so that its trailer is written.
     */
    private fun compress(data: String): ByteArray {
        val bos = ByteArrayOutputStream(data.length)
        val gzip = GZIPOutputStream(bos)
        gzip.write(data.toByteArray())
        gzip.close()
        val compressed = bos.toByteArray()
        bos.close()
        return compressed
    }

    private val hexArray = "0123456789ABCDEF".toCharArray()

    /**
     * Each byte gives two characters, high nibble first. For example, byte 0xAB is 171, so 171
     * ushr 4 = 10 gives 'A' and 171 and 15 = 11 gives 'B'. Masking with 0xFF turns a negative byte
     * such as -1 into 255, which gives "FF".
     */
    private fun bytesToHex(bytes: ByteArray): String {
        val hexChars = CharArray(bytes.size * 2)
        for (j in bytes.indices) {
            val v = bytes[j].toInt() and 0xFF
            hexChars[j * 2] = hexArray[v ushr 4]
            hexChars[j * 2 + 1] = hexArray[v and 0x0F]
        }
        return String(hexChars)
    }

    /**
     * Splits the hex into 32-character lines, which is 16 bytes per line, each ending in a
     * newline. Empty input gives an empty string.
     */
    private fun toHexText(bytes: ByteArray): String {
        var result = ""
        val lines = bytesToHex(bytes).chunked(32)
        lines.forEach {
            result += "${it}\n"
        }
        return result
    }

    override fun onResume() {
        super.onResume()
        // crashReport only changes in onCreate, so each resume redraws the same text.
        binding.errorMessage.text =
            "---- BEGIN CRASH ----\n" + toHexText(compress(crashReport)) + "\n---- END CRASH ----"
    }
}
