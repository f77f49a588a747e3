/*
 * Callbacks a BoxConnection makes on connecting, on read or write errors, and on closing.
 */
package in_s.plyask.tca.connection

interface BoxConnectionListener {
    fun onConnect(boxConnection: BoxConnection)

    fun onData(boxConnection: BoxConnection, data: ByteArray)

    fun onError(boxConnection: BoxConnection, e: Exception)

    fun onClose(boxConnection: BoxConnection)
}
