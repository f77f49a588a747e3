package in_s.plyask.tca.connection

interface SocketInterface {
    fun sendUUUID(tcpClient: TcpClient)
}
