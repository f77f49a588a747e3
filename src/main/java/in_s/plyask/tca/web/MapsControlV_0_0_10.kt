/*
 * Answers a WebView's resource requests from local map data, much of it encrypted. mbTilesResponse
 * parses each request and routes it, by its parsed fields, to handlers for fonts and icons from an
 * in-memory zip, JSON config files, satellite, vector and elevation tiles from per-region tile
 * databases, and elevation lookups for one point or a list. Tile handlers put the row form of y
 * into the database key, fetch the blob, decrypt it with a key built from the tile's zoom, x and
 * y, and wrap the bytes in a response that allows any origin. Elevation lookups find the zoom-13
 * tile under a point, decode it to a bitmap and turn one pixel's colour into an integer height.
 * Construction copies a bundled tile database into the app's database folder and builds the icon
 * and font zip, and any Exception inside mbTilesResponse yields null instead of propagating.
 */
package in_s.plyask.tca.web

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import android.util.Pair
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.core.graphics.blue
import androidx.core.graphics.green
import androidx.core.graphics.red
import in_s.plyask.tca.R
import in_s.plyask.tca.database.MbTilesDataBase
import in_s.plyask.tca.util.Constants
import in_s.plyask.tca.util.Cryptography
import in_s.plyask.tca.util.ElevationData
import in_s.plyask.tca.util.InMemoryWebApp
import in_s.plyask.tca.util.RequestParametersData
import in_s.plyask.tca.util.RequestUtils
import in_s.plyask.tca.util.SharedPreferencesHandler
import in_s.plyask.tca.util.TileParameters
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.GZIPInputStream
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/**
 * Holds one shared handle on the bundled tile database, used only for vector tiles below zoom 2
 * and locked with synchronized so one thread uses it at a time.
 */
class MapsControlV_0_0_10(activity: Activity) : MapsControl(activity) {
    // обьект для получения данных из ассета
    private val mbTilesDataBaseAsset: MbTilesDataBase

    override fun mbTilesResponse(request: WebResourceRequest?): WebResourceResponse? {
        // получение запроса разделение по параметрам
        val requestChoice = RequestUtils.convertRequestChoice(request!!)
        // The checks run in order and the first match returns; a request matching none of them, or
        // a 'd' tile whose decryption fails, reaches the final null.
        return try {
            if (requestChoice.font != null) {
                return fontsFileResponse(request)
            }
            if (requestChoice.icon != null) {
                return iconsFileResponse(request)
            }
            // запросы конфигов
            // на настроечную форму
            if (requestChoice.config != null) {
                // The file sits in the map folder stored in shared preferences; if it does not
                // exist, handleRequestConfig returns null.
                return handleRequestConfig(
                    if (requestChoice.config == "map") {
                        "${SharedPreferencesHandler.sharedMapLoadPreference}/config_map.json"
                    } else {
                        "${SharedPreferencesHandler.sharedMapLoadPreference}/config_map.json"
                    }
                )
            }
            // при загрузке маршрута
            if (requestChoice.style == "r") return handleRequestConfig("${SharedPreferencesHandler.sharedMapLoadPreference}/style_region.json")
            // для спутниковых тайлов
            if (requestChoice.type == "s") return handleMbTilesSputnikRequest(request)
            // для векторных тайлов
            if (requestChoice.type == "v") return handleMbTilesVectorRequest(request)
            // для тайлов высот
            if (requestChoice.type == "d") {
                val requestParameters = RequestUtils.convertRequestMapDem(
                    request
                )
                val tileParameters =
                    RequestUtils.convertRequestTileParameters(requestParameters.xyz!!)
                // The database key gets the row form of y, while tileParameters keep the values
                // used to build the decryption key.
                requestParameters.xyz!![1] = tileParameters.row
                // тайлы высот выдаются только до 10 зума
                if (tileParameters.z >= 10) return null
                // путь по которому доступны тайлы
                val pathToMap =
                    "${SharedPreferencesHandler.sharedMapLoadPreference}/" + requestParameters.type + "/world.map"
                // A missing tile makes !! throw, and the catch below turns that into a null
                // response.
                val tile = MbTilesDataBase(pathToMap).getTileFromDataBase(requestParameters.xyz!!)!!
                // расшифровывание тайла
                val decryptedFile: InputStream? = decryptTile(tile, tileParameters)
                if (decryptedFile != null) {
                    // If decryption returned null, control falls through the remaining type
                    // checks, none of which match 'd', and ends at null.
                    return settingResponseRequest(
                        "image/DRT",
                        decryptedFile
                    )
                }
            }
            // получение высоты точки
            if (requestChoice.type == "alt") {
                return handleRequestAltOne(RequestUtils.convertRequestMapAlt(request))
            }
            // получение высот точек маршрута
            if (requestChoice.type == "alts") {
                return handleRequestAlts(RequestUtils.convertRequestMapAltS(request))
            }
            null
        } catch (ex: Exception) {
            // Any Exception from parsing, lookup, gzip setup or bitmap decoding ends here, so the
            // caller gets a response or null, not a thrown exception.
            ex.printStackTrace()
            null
        }

    }



    /**
     * Satellite tiles are found the same way as vector tiles but returned as decrypted bytes under
     * 'image/webp' with no gunzip step.
     */
    private fun handleMbTilesSputnikRequest(request: WebResourceRequest): WebResourceResponse? {
        val requestParameters = RequestUtils.convertRequestMap(
            request
        )
        val tileParameters = RequestUtils.convertRequestTileParameters(requestParameters.xyz!!)
        requestParameters.xyz!![1] = tileParameters.row
        val outputStream = getDataFromTileDataBase(
            requestParameters, tileParameters
        )
        return if (outputStream != null) {
            settingResponseRequest("image/webp", outputStream)
        } else null
    }

    private fun handleMbTilesVectorRequest(request: WebResourceRequest): WebResourceResponse? {
        val requestParameters = RequestUtils.convertRequestMap(
            request
        )
        val tileParameters = RequestUtils.convertRequestTileParameters(requestParameters.xyz!!)
        // Представление y в формате массива для ключа
        requestParameters.xyz!![1] = tileParameters.row
        // малые приближения берутся из ассета
        val z = requestParameters.xyz!![2].toInt()
        // Index 2 of the key holds the zoom, as in generateElevate; zooms 0 and 1 come from the
        // bundled database, zoom 2 and above from the downloaded region file.
        return if(z < 2){
            mbTilesResponseFromAssets(request)
        }else{
                    val outputStream = getDataFromTileDataBase(
            requestParameters, tileParameters
        )
            if (outputStream != null) {
                // GZIPInputStream reads the gzip header in its constructor, so a blob that is not
                // gzip throws here and mbTilesResponse returns null. The bundled-database branch
                // above returns its bytes without this wrapper.
                settingResponseRequest(
                    "application/DVT", GZIPInputStream(
                        outputStream, 1024
                    )
                )
            } else null
        }
    }

    private fun getDataFromTileDataBase(
        requestParameter: RequestParametersData.RequestMaps,
        tileParameters: TileParameters
    ): InputStream? {
        // путь, по которому доступны тайлы
        val pathToRegion = SharedPreferencesHandler.sharedMapLoadPreference + "/" + requestParameter.type
        // An empty dir puts the file straight in the type folder: type 'v', dir '' and name 'a'
        // give <folder>/v/a.map, while dir 'b' gives <folder>/v/b/a.map.
        val currentLocalPath = if (requestParameter.dir == ""){
            "$pathToRegion/" + requestParameter.name + ".map"
        } else {
            "$pathToRegion/" + requestParameter.dir + "/" + requestParameter.name + ".map"
        }
        // A new database object is opened on each call; a missing tile makes the !! below throw,
        // which the catch in mbTilesResponse handles.
        val tile =
            MbTilesDataBase(currentLocalPath).getTileFromDataBase(requestParameter.xyz!!)
        // расшифровывание тайла
        return decryptTile(tile!!, tileParameters)
    }

    // подготовка запроса из ассета
    fun mbTilesResponseFromAssets(request: WebResourceRequest?): WebResourceResponse? {
        // Public and with its own catch, so it returns null instead of throwing even when called
        // from outside mbTilesResponse.
        try {
            Log.d(mTag, "Запрос к ассету   ")
            // преобразовать параметры запроса под имена тайла
            val requestParameters = RequestUtils.convertRequestMap(
                request!!
            )
            // имя папки с открываемыми данными
            requestParameters.type =
                "v"
            val tileParameters = RequestUtils.convertRequestTileParameters(requestParameters.xyz!!)
            requestParameters.xyz!![1] = tileParameters.row
            // Both the lookup and the decryption run under the lock on the shared bundled
            // database.
            synchronized(
                mbTilesDataBaseAsset
            ) {
                val tile = mbTilesDataBaseAsset.getTileFromDataBaseAsset(requestParameters.xyz!!)
                val decryptedFile: InputStream? = decryptTile(tile!!, tileParameters)
                return if (decryptedFile != null) {
                    settingResponseRequest(
                        "application/DVT", decryptedFile
                    )
                } else {
                    null
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    // получение данных высоты клика
    private fun handleRequestAltOne(requestOne: RequestParametersData.RequestOnePoint): WebResourceResponse? {
        // получение высоты точки
        val altOne: Int? = generateElevate(requestOne)

        // return result
        val elevations: MutableList<Int> = ArrayList()
        // With no elevation the list stays empty, so the client still gets a JSON body rather than
        // a null response.
        if (altOne != null) {
            elevations.add(altOne)
        }
        val elevationData: ElevationData = ElevationData(elevations)
        val stream: InputStream = ByteArrayInputStream(elevationData.toString().toByteArray())
        return settingResponseRequest("application/json", stream)
    }






    // получение высот точек маршрута
    private fun handleRequestAlts(request: RequestParametersData.RequestMultiplyPoint): WebResourceResponse? {
        val elevations: MutableList<Int> = ArrayList()
        val ll = request.ll.split(";")
        for (llIn in ll) {
            val llInSplit = llIn.split(",")
            // получение частной высоты точки по координатам
            val requestOne = RequestParametersData.RequestOnePoint(
                request.type,
                llInSplit[0].toDouble(),
                llInSplit[1].toDouble()
            )
            val resultOne: Int? = generateElevate(requestOne)
            // Points without an elevation are skipped, so the result can be shorter than the point
            // list and its positions no longer line up with the input.
            if (resultOne != null) {
                elevations.add(resultOne)
            }
        }

        // return result
        val elevationData: ElevationData = ElevationData(elevations)
        val stream: InputStream = ByteArrayInputStream(elevationData.toString().toByteArray())
        return settingResponseRequest("application/json", stream)
    }

    /**
     * Returns null when alt.map has no tile for the point or decryption fails; otherwise the
     * height read from the pixel under the point.
     */
    private fun generateElevate(requestOne: RequestParametersData.RequestOnePoint): Int? {
        // преобразование градусов в количество тайлов
        // итоговые данные запроса
        val originalRequestParameters = arrayOfNulls<String>(3)

        val roundCoordinate = getRoundCoordinates(requestOne.lat, requestOne.lon, 13.0);
        // For latitude 0 and longitude 0 the tile is (4096, 4096), the database row is 8191 - 4096
        // = 4095, and the key becomes [4096, "4095", "13"].
        originalRequestParameters[0] = roundCoordinate.first.let {
        getSqlCoordinates(it, roundCoordinate.second).first.toString() }
        originalRequestParameters[1] = getSqlCoordinates(roundCoordinate.first, roundCoordinate.second).second.toString()
        originalRequestParameters[2] = "13"

        val pathToRegion = "${SharedPreferencesHandler.sharedMapLoadPreference}/alt.map"
        // запрос данных тайла; a point outside the downloaded data has no elevation
        val response = MbTilesDataBase(pathToRegion).getTileFromDataBase(originalRequestParameters) ?: return null
        var elevate : Int? = null

        // Unlike the database key, these parameters use the unflipped y, and the decryption key
        // string is built from them.
        val tileParameters = TileParameters(roundCoordinate.first, roundCoordinate.second, 13,
            roundCoordinate.second.toString(),  roundCoordinate.second)
        // расшифровывание тайла
        val decryptedFile: InputStream? = decryptTile(response, tileParameters)
        if(decryptedFile != null){
            // получение из потока изображения
            val image = getImageFromTile(decryptedFile)

            // получение высоты точки
            elevate = getElevation(image,13, requestOne.lat, requestOne.lon, roundCoordinate.first, roundCoordinate.second)
        }
        return elevate
    }

    /**
     * At latitude 0, longitude 0 and zoom 13, n is 8192, x is floor(0.5 * 8192) = 4096 and y is
     * floor((1 - ln(1) / π) / 2 * 8192) = 4096.
     */
    private fun getRoundCoordinates(latitude:Double, longitude:Double ,zoom:Double): Pair<Int, Int> {
        val latRad: Double = Math.toRadians(latitude)
        val n: Double = 2.0.pow(zoom)
        val x: Int = Math.floor((longitude + 180) / 360 * n).toInt()
        val y: Int = Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / PI) / 2 * n).toInt()
        return Pair(x, y)
    }

    /**
     * Zoom 13 is fixed here: with 8192 rows, row = 8191 - y, so the result only fits keys for
     * zoom-13 tiles.
     */
    private fun getSqlCoordinates(coX: Int,coY: Int): Pair<Int, Int>{
        return Pair(coX, (2.0.pow(13.0) - 1 - coY).toInt())
    }

    private fun getImageFromTile(decryptedFile: InputStream): Bitmap {
        // The bytes go through a base64 data URL and are decoded back to the same bytes; base64
        // has no commas, so the split leaves the whole payload at index 1. If BitmapFactory cannot
        // decode them it returns null and the !! throws.
        val base64: String = decryptedFile.readBytes().let { Base64.encodeToString(it, Base64.DEFAULT) };
        val dataUrl: String = "data:image/webp;base64,$base64"
        val stringList: List<String> = dataUrl.split(",".toRegex()).dropLastWhile { it.isEmpty() }
        val bytes: ByteArray = Base64.decode(stringList[1], Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, Base64.decode(stringList[1], Base64.DEFAULT).size)!!;
    }

    private fun getElevation(image:Bitmap ,zoom: Int,
                             latitude:Double, longitude:Double,
                             cooX:Int, cooY: Int): Int {
        val width: Int = image.width
        val height: Int = image.height
        // xR and yR are the point's position inside its tile as a whole-number percentage: a
        // fraction of 0.374 gives 37, so a 256-pixel tile is sampled at column round(256 * 0.37) =
        // 95. Rounding can reach 100, which the clamp below pulls back to the last pixel.
        val xR: Double = Math.round(((longitude + 180) / 360 * 2.0.pow(zoom) - cooX) * 100).toDouble()
        val yR: Double = Math.round(((1 - ln(tan(Math.toRadians(latitude)) + 1 / cos(Math.toRadians(latitude))) / PI) / 2 * 2.0.pow(zoom) - cooY) * 100).toDouble()
        // пиксель не должен выходить за край изображения
        val currentPixel: Int = image.getPixel(
            Math.round(width * (xR / 100)).toInt().coerceAtMost(width - 1),
            Math.round(height * (yR / 100)).toInt().coerceAtMost(height - 1)
        )
        // Red, green and blue form one 24-bit number read in steps of 0.1 above -10000: R 1, G
        // 134, B 160 give 65536 + 34304 + 160 = 100000, and 100000 * 0.1 - 10000 = 0. toInt drops
        // any fraction.
        return ((currentPixel.red * 256 * 256 + currentPixel.green * 256 + currentPixel.blue) * 0.1 - 10000).toInt()
    }


    // загрузка конфигов в настроечную форму
    private fun handleRequestConfig(filePath: String): WebResourceResponse? {
        // The open FileInputStream is handed to the response as its body.
        val filemap = File(filePath)
        if (!filemap.exists()) {
            Log.d(mTag, " Файла конфига нет")
            return null
            // файл уже загружен
        } else {
            Log.d(mTag, "Файл конвфига есть $filePath")
            // формирование ответа
            val stream = FileInputStream(filemap)
            return settingResponseRequest("application/json", stream)
        }
    }

    // получение базы из ресурсов
    private fun getMapAsset(): MbTilesDataBase {
        // директория Database
        val databasePath =
            activity.getDatabasePath(Constants.getResourceString(R.string.STORE_ASSET)).absolutePath
        // директория ассета для сбора
        val assetStream =
            activity.assets.open(Constants.getResourceString(R.string.STORE_ASSET))
        // The asset overwrites any file already at the database path each time the class is
        // constructed, copied in 1 MB chunks until read reports end of stream.
        val output: OutputStream = FileOutputStream(databasePath)
        val fileByteSize = 1024 * 1024
        val buffer = ByteArray(fileByteSize)
        var length: Int
        while (assetStream.read(buffer).also { length = it } > 0) {
            output.write(buffer, 0, length)
        }
        output.flush()
        output.close()
        assetStream.close()
        Log.d(mTag, "Базу данных из ассетов получили")
        // The database is opened from the copy, not from the asset itself.
        return MbTilesDataBase(databasePath)
    }

    // расшифровывание тайла
    private fun decryptTile(
        encryptedFile: InputStream,
        tileParameters: TileParameters
    ): InputStream? {
        var decryptedFile: InputStream? = null
        // Any decryption failure is logged and returns null, so callers send no response instead
        // of an error.
        try {
            // The whole decrypted tile is buffered in memory and exposed again as a new stream, so
            // callers read it from the start.
            ByteArrayOutputStream().use { outputStream ->
                // расшифровываем файл
                // генерируем ключи шифрования из параметров тайла
                val key =
                    Cryptography.generateKeyFromTile(tileParameters.z.toString() + "," + tileParameters.x + "," + tileParameters.yr)
                // расшифровываем
                val algorithm = "AES/CBC/PKCS5Padding"
                Cryptography.decryptFile(
                    algorithm,
                    key!!.first, key.second,
                    encryptedFile, outputStream
                )
                decryptedFile = ByteArrayInputStream(outputStream.toByteArray())
            }
        } catch (ex: Exception) {
            Log.d(mTag, "decryptTile: $ex")
        }
        return decryptedFile
    }

    // установка/подготовка WebResourceResponce
    private fun settingResponseRequest(
        type: String?,
        source: InputStream?
    ): WebResourceResponse? {
        // Установите статус заголовка и тип контента
        val responseHeaders: MutableMap<String, String> =
            HashMap()
        // These headers allow any origin with GET, POST, PATCH and OPTIONS; the three-argument
        // constructor gives status 200, and the charset is utf-8 even for binary bodies.
        responseHeaders["Access-Control-Allow-Headers"] = "Content-Type"
        responseHeaders["Access-Control-Allow-Origin"] = "*"
        responseHeaders["Access-Control-Allow-Methods"] = "OPTIONS,POST,GET,PATCH"
        val response = WebResourceResponse(
            type, "utf-8",
            source
        )
        // Assigning the map replaces the response's headers as a whole.
        response.responseHeaders = responseHeaders
        return response
    }

    // получить изображения
    private fun iconsFileResponse(request: WebResourceRequest): WebResourceResponse? {
        // Icons are read from the in-memory zip at '_icons/<name>.png', so icon 'pin' gives
        // '_icons/pin.png'; a missing entry gives null. The headers match settingResponseRequest.
        val requestParameters = RequestUtils.convertRequestIcon(
            request
        )
        val path = "_icons/" + requestParameters.icon + ".png"
        Log.d(mTag, path)
        val stream = InMemoryWebApp.getIconsFromZip(path)
        if (stream == null) return null
        // Установите статус заголовка и тип контента
        val responseHeaders: MutableMap<String, String> =
            HashMap()
        responseHeaders["Access-Control-Allow-Headers"] = "Content-Type"
        responseHeaders["Access-Control-Allow-Origin"] = "*"
        responseHeaders["Access-Control-Allow-Methods"] = "OPTIONS,POST,GET,PATCH"
        val response = WebResourceResponse(
            "image/png", "utf-8",
            stream
        )
        response.responseHeaders = responseHeaders
        return response
    }

    // получить шрифты
    private fun fontsFileResponse(request: WebResourceRequest): WebResourceResponse? {
        val requestParameters = RequestUtils.convertRequestFont(
            request
        )
        // Font name and range form the path, so font 'a' with range '0-255' gives
        // '_fonts/a/0-255.fnt'.
        val path = "_fonts/" + requestParameters.font + "/" + requestParameters.range + ".fnt"
        Log.d(mTag, path)
        val inputStream = InMemoryWebApp.getFontsFromZip(path) ?: return null
        // Zip entries hold gzip data; the header is read at once, so an entry that is not gzip
        // throws and mbTilesResponse returns null.
        val gzipStream = GZIPInputStream(inputStream, 1024)
        // Установите статус заголовка и тип контента
        val responseHeaders: MutableMap<String, String> =
            HashMap()
        responseHeaders["Access-Control-Allow-Headers"] = "Content-Type"
        responseHeaders["Access-Control-Allow-Origin"] = "*"
        responseHeaders["Access-Control-Allow-Methods"] = "OPTIONS,POST,GET,PATCH"
        val response = WebResourceResponse(
            "application/FNT", "utf-8",
            gzipStream
        )
        response.responseHeaders = responseHeaders
        return response
    }

    init {
        // The bundled database is copied and opened before the icon and font zip is built, both on
        // the thread that constructs this object.
        mbTilesDataBaseAsset = getMapAsset()
        // the map folder is chosen on the start screen, before the page asks for icons or fonts
        InMemoryWebApp.createFileZip()
    }
}
