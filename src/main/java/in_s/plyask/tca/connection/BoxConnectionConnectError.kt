/*
 * A failure to open a BoxConnection's interface, carrying the underlying cause.
 */
package in_s.plyask.tca.connection

class BoxConnectionConnectError(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
