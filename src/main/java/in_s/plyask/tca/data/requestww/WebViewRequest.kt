package in_s.plyask.tca.data.requestww

/**
 * A page request as the handlers see it. WebResourceRequest carries no POST body, so the JSON body
 * travels in the request's `body` query parameter; null when the page sent none.
 */
data class WebViewRequest(
    val body: String?
)
