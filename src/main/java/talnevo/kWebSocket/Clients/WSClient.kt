/*
 * Writes server-to-client WebSocket frames on a connected socket, one unfragmented, unmasked frame
 * per message. Writes are serialized on the output stream, and once a close frame is sent the
 * client sends nothing more.
 */
package talnevo.kWebSocket.Clients

import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import talnevo.kWebSocket.Collections.JVMMultiplateformBuffer
import talnevo.kWebSocket.Message.Message
import talnevo.kWebSocket.Message.WSMessage
import talnevo.kWebSocket.OpCode.OpCode

/**
 * A client connected over WebSocket; URL is the path it asked for, such as "/channel/12".
 */
class WSClient(private val socket: Socket, @JvmField val URL: String) : AbstractClient() {
    private val output = DataOutputStream(socket.getOutputStream().buffered())
    private var closeSent = false

    fun getURL(): String = URL

    fun enableKeepAlive() {
        socket.keepAlive = true
    }

    /**
     * Sends the message as one frame. After a close frame nothing more is sent.
     */
    override fun send(message: Message) = synchronized(output) {
        if (closeSent)
            return
        val opCode = (message as WSMessage).opCode
        val payload = (message.binaryContent as JVMMultiplateformBuffer).toByteArray()
        // The flag is set before the write, so even a close frame whose write fails blocks later
        // sends.
        closeSent = opCode == OpCode.CONNECTION_CLOSED
        try {
            // 0x80 is the FIN bit, so each message goes out as a single final frame; for example,
            // TEXT gives a first byte of 0x81.
            output.writeByte(0x80 or opCode.code)
            when {
                // This is RFC 6455 length encoding with the mask bit clear. A length under 126
                // sits in the second byte. A length up to 65535 follows a 126 as two bytes, so 300
                // bytes give 126, 0x01, 0x2C. Any longer length follows a 127 as eight bytes.
                payload.size < 126 -> output.writeByte(payload.size)
                payload.size < 65536 -> { output.writeByte(126); output.writeShort(payload.size) }
                else -> { output.writeByte(127); output.writeLong(payload.size.toLong()) }
            }
            output.write(payload)
            output.flush()
        } catch (e: IOException) {
            println("[WS] Could not send to $URL : $e")
        }
    }
}
