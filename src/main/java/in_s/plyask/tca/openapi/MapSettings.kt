/*
 * Holds map display settings. Every field is nullable and defaults to null, so callers can set any
 * subset by name.
 */
package in_s.plyask.tca.openapi

data class MapSettings (
	val orientation: String? = null,
	val crosshover: Boolean? = null,
	val graticule: Boolean? = null,
	val panelCoordinates: Boolean? = null,
	val minimap: Boolean? = null,
	val d3: Boolean? = null,
	val windowLight: Boolean? = null,
	val offlineMode: Boolean? = null,
	val callsign: String? = null,
	val zoom: Double? = null,
	val center: List<Double>? = null,
	val pitch: Double? = null,
	val bearing: Double? = null,
	val debug: Boolean? = null,
	val mapPath: String? = null
)
