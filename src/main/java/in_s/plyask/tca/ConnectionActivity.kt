package in_s.plyask.tca

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import in_s.plyask.tca.ui.connection.ConnectionFragment

/**
 * Opened from ServerService's notification: lists the bonded Bluetooth devices to connect the box.
 */
class ConnectionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connection)
        // Only on a fresh start. After recreation the fragment manager restores the fragment
        // itself, and replacing it again would drop its state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, ConnectionFragment.newInstance())
                .commitNow()
        }
    }
}
