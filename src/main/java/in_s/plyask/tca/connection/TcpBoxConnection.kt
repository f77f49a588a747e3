/*
 * BoxConnection subclass for TCP, supplying the two interface hooks that connect and close call.
 */
package in_s.plyask.tca.connection

import java.io.InputStream
import java.io.OutputStream

class TcpBoxConnection(listener: BoxConnectionListener): BoxConnection(listener) {
    override fun closeInterface(): Boolean {
        TODO("Not yet implemented")
    }

    override fun openInterface(): Pair<InputStream, OutputStream> {
        TODO("Not yet implemented")
    }
}
