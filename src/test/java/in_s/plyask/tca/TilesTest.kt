package in_s.plyask.tca

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.webkit.WebResourceResponse
import android.webkit.WebView
import in_s.plyask.tca.util.Cryptography
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/**
 * The page's map requests, answered by the main screen's own WebMapController from a map folder
 * built here with the app's own Cryptography (each tile keyed by its z, x and stored row).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TilesTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var webView: WebView

    @Before
    fun startOnMapFolder() {
        Host.grantAll()
        Host.phone()
        val folder = File(Environment.getExternalStorageDirectory(), app.getString(R.string.store_default))
        // A request for y=2 at z=3 reads stored row 2^3 - 1 - 2 = 5, the TMS row, and the default
        // key is built from that row too.
        mbTiles(File(folder, "s/reg.map"), Triple(3, 2, 5) to "webp 3/2/2".toByteArray())
        // a damaged tile: its data does not decrypt with its key
        mbTiles(File(folder, "s/bad.map"), Triple(3, 2, 5) to "webp 3/2/2".toByteArray()) { _, _, _ -> "3,2,4" }
        // Row 2 is 2^2 - 1 - 1 for y=1. The tile is stored gzipped, and the test expects the plain
        // text back.
        mbTiles(File(folder, "v/reg.map"), Triple(2, 1, 2) to gzip("vector 2/1/1"))
        // Row 27 = 31 - 4 serves y=4 at z=5. The z=10 tile (row 1023, so y=0) does exist, so the
        // null at zoom 10 comes from the zoom limit, not from a missing tile.
        mbTiles(File(folder, "d/world.map"), Triple(5, 3, 27) to "dem 5/3/4".toByteArray(), Triple(10, 0, 1023) to "dem 10".toByteArray())
        // The point's XYZ tile at zoom 13 (2^13 = 8192 columns). For lon 37.61, x = floor(217.61 /
        // 360 * 8192) = 4951.
        val (x, y) = tile13(55.75, 37.61)
        // stored under its TMS row, keyed by its XYZ row, as generateElevate reads it
        mbTiles(File(folder, "alt.map"), Triple(13, x, 8191 - y) to elevationPng(154)) { z, tx, _ -> "$z,$tx,$y" }
        // The test expects config=map to read config_map.json and style=r to read
        // style_region.json.
        File(folder, "config_map.json").writeText("{\"config\":1}")
        File(folder, "style_region.json").writeText("{\"style\":\"r\"}")
        zip(File(folder, "_icons.zip"), "_icons/marker.png", "png bytes".toByteArray())
        // The glyphs are stored gzipped inside the zip, and the test expects the plain text.
        zip(File(folder, "_fonts.zip"), "_fonts/Noto/0-255.fnt", gzip("glyphs 0-255"))
        webView = Host.launch().get().findViewById(R.id.webMap)
    }

    @Test
    fun satelliteAndVectorTilesComeDecrypted() {
        assertBody("image/webp", "webp 3/2/2", local("type=s&name=reg&dir=&x=2&y=2&z=3"))
        assertBody("application/DVT", "vector 2/1/1", local("type=v&name=reg&dir=&x=1&y=1&z=2"))
        // Nothing is stored at x=0, y=0, z=3, so the response is null rather than empty.
        assertNull(local("type=s&name=reg&dir=&x=0&y=0&z=3"))
        assertNull(local("type=s&name=bad&dir=&x=2&y=2&z=3"))
    }

    @Test
    fun demTilesOnlyBelowZoom10() {
        assertBody("image/DRT", "dem 5/3/4", local("type=d&x=3&y=4&z=5"))
        assertNull(local("type=d&x=0&y=0&z=10"))
    }

    @Test
    fun elevationsAsJson() {
        assertBody("application/json", "{\"elevations\":[154]}", local("type=alt&lat=55.75&lon=37.61"))
        // The bitmap is one colour, so the second point, in the same zoom-13 tile, also reads 154.
        assertBody("application/json", "{\"elevations\":[154,154]}", local("type=alts&ll=55.75,37.61;55.751,37.611"))
        // a point outside the downloaded elevation data has no elevation; the route keeps the others
        assertBody("application/json", "{\"elevations\":[]}", local("type=alt&lat=10.0&lon=10.0"))
        assertBody("application/json", "{\"elevations\":[154]}", local("type=alts&ll=55.75,37.61;10.0,10.0"))
    }

    @Test
    fun configAndRegionStyle() {
        assertBody("application/json", "{\"config\":1}", local("config=map"))
        assertBody("application/json", "{\"style\":\"r\"}", local("style=r"))
    }

    @Test
    fun iconsAndFontsFromTheFolderZips() {
        assertBody("image/png", "png bytes", local("icon=marker"))
        assertBody("application/FNT", "glyphs 0-255", local("font=Noto&range=0-255"))
    }

    @Test
    fun worldVectorTilesFromTheBundledAsset() {
        for (response in listOf(local("type=v&name=world&x=1&y=0&z=1"),
                request(app.getString(R.string.URL_PATH_MAP_DVINA_TILE), "type=v&name=world&x=0&y=0&z=0"))) {
            assertEquals("application/DVT", response!!.mimeType)
            // ISO-8859-1 maps every byte to one character, so the binary tile decodes without loss
            // and the layer name can still be found.
            assertTrue(String(response.data.readBytes(), Charsets.ISO_8859_1).contains("world"))
        }
    }

    private fun local(query: String) = request(app.getString(R.string.URL_PATH_MAP_LOCAL), query)

    private fun request(path: String, query: String): WebResourceResponse? {
        val uri = Uri.parse("http://127.0.0.1:8080$path?$query")
        return Host.request(webView, uri)
    }

    private fun assertBody(type: String, body: String, response: WebResourceResponse?) {
        assertEquals(type, response!!.mimeType)
        assertEquals(body, response.data.readBytes().decodeToString())
    }

    /**
     * Each blob is encrypted with the key made from key(z, x, row), which defaults to "z,x,row". A
     * tile written under any other key fails to decrypt when read.
     */
    private fun mbTiles(file: File, vararg tiles: Pair<Triple<Int, Int, Int>, ByteArray>,
                        key: (Int, Int, Int) -> String = { z, x, row -> "$z,$x,$row" }) {
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)")
            for ((zxRow, data) in tiles) {
                val (z, x, row) = zxRow
                val keyIv = Cryptography.generateKeyFromTile(key(z, x, row))
                val encrypted = ByteArrayOutputStream()
                Cryptography.encryptFile("AES/CBC/PKCS5Padding", keyIv.first, keyIv.second, data.inputStream(), encrypted)
                db.insert("tiles", null, ContentValues().apply {
                    put("zoom_level", z); put("tile_column", x); put("tile_row", row); put("tile_data", encrypted.toByteArray())
                })
            }
        }
    }

    // Elevation packed as MapsControlV_0_0_10 reads it: (R*65536 + G*256 + B) * 0.1 - 10000 metres.
    private fun elevationPng(metres: Int): ByteArray {
        // 154 m gives v = 101540 = 0x018CA4, so R=1, G=140, B=164. Reading it back gives 101540 *
        // 0.1 - 10000 = 154.
        val v = (metres + 10000) * 10
        val bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.rgb(v shr 16, (v shr 8) and 255, v and 255))
        // PNG is lossless, so the colour, and with it the elevation, survives. The quality of 100
        // is ignored for PNG.
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    private fun tile13(lat: Double, lon: Double): Pair<Int, Int> {
        val n = 8192.0
        val rad = Math.toRadians(lat)
        // Web Mercator tile row, counted from the top (XYZ).
        return floor((lon + 180) / 360 * n).toInt() to floor((1 - ln(tan(rad) + 1 / cos(rad)) / PI) / 2 * n).toInt()
    }

    /**
     * use closes the gzip stream, which writes its trailer, before toByteArray reads the buffer.
     */
    private fun gzip(text: String) = ByteArrayOutputStream().also { GZIPOutputStream(it).use { gz -> gz.write(text.toByteArray()) } }.toByteArray()

    private fun zip(file: File, name: String, data: ByteArray) =
        ZipOutputStream(FileOutputStream(file)).use { it.putNextEntry(ZipEntry(name)); it.write(data) }
}
