package in_s.plyask.tca.openapi

/**
 * Keep-screen-on flag: the same shape as ModeWebView ({"mode": true}).
 */
typealias DataLight = ModeWebView
