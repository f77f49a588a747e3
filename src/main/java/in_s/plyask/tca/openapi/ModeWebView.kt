/*
 * Wraps one optional mode flag, which is null when not given.
 */
package in_s.plyask.tca.openapi

data class ModeWebView (
	val mode: Boolean? = null
)
