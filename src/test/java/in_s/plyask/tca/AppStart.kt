package in_s.plyask.tca

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.navigation.findNavController
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start in its host, Robolectric: README's start command runs it (it is not one of the tests).
 * A user grants the permissions in the system settings, then the app goes on by itself.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        Host.grantAll()
        Host.phone()
        val activity = Host.launch().get()
        // The run fails here if the navigation graph reached no destination.
        val destination = activity.findNavController(R.id.nav_host_fragment_content_main).currentDestination!!
        println("Destination: " + activity.resources.getResourceEntryName(destination.id))

        // Real pixels come from NATIVE graphics mode on the class. The bitmap takes the decor
        // view's size after launch, and createBitmap rejects a zero width or height.
        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        // The path is relative to the working directory of the test run.
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window picture: target/app-start.png")
    }
}
