/*
 * Holds one chat message: id, callsign, target, text and Int pub_date.
 */
package in_s.plyask.tca.data.chat

data class ChatMessageServer(
    val id: Long,
    val callsign: String,
    val target: String,
    val text: String,
    val pub_date: Int
)
