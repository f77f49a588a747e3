/*
 * Three data-class shapes of map display settings share one sealed parent, so an exhaustive `when`
 * must handle MapConfig, MapConfigFlawor and MapConfigStart. Only OfflineMode, debug and MapPath
 * are declared var, so only those can change after construction.
 */
package in_s.plyask.tca.data.webview

sealed class MapSettings {
    /**
     * Fullest shape: the view toggles, the callsign, and the camera as zoom, center, pitch and
     * bearing.
     */
    data class MapConfig(
        val orientation: String,
        val Crosshover: Boolean,
        val Graticule: Boolean,
        val panel_coordinates: Boolean,
        val minimap: Boolean,
        val d3: Boolean,
        val WindowLight: Boolean,
        var OfflineMode: Boolean,
        val callsign: String,
        val zoom: Double,
        val center: List<Double>,
        val pitch: Double,
        val bearing: Double,
        var debug: Boolean,
        var MapPath: String
    ) : MapSettings()

    /**
     * Holds the same values as MapConfig except OfflineMode, which this shape lacks.
     */
    data class MapConfigFlawor(
        val orientation: String,
        val Crosshover: Boolean,
        val Graticule: Boolean,
        val panel_coordinates: Boolean,
        val minimap: Boolean,
        val d3: Boolean,
        val WindowLight: Boolean,
        val callsign: String,
        val zoom: Double,
        val center: List<Double>,
        val pitch: Double,
        val bearing: Double,
        var debug: Boolean,
        var MapPath: String
    ) : MapSettings() {
        // Not a field, so Gson neither writes nor reads it; the stored JSON keeps "WindowLight".
        val windowLight: Boolean @JvmName("windowLight") get() = WindowLight
    }

    /**
     * Smallest shape; its orientation field is spelled Orientation, unlike the other two.
     */
    data class MapConfigStart(
        val Orientation: String,
        val WindowLight: Boolean,
        var OfflineMode: Boolean,
        var debug: Boolean,
        var MapPath: String
    ) : MapSettings()
}
