/*
 * Callback through which a connected TcpClient hands itself back to its manager.
 */
package in_s.plyask.tca.connection

interface SocketInterface {
    fun sendUuid(tcpClient: TcpClient)
}
