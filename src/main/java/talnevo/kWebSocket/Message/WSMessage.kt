/*
 * Collects the payload of a WebSocket message as a list of buffers, and text parts are UTF-8
 * encoded when they are added.
 */
package talnevo.kWebSocket.Message

import java.io.ByteArrayOutputStream
import talnevo.UTF8Encoding.encode
import talnevo.kWebSocket.Collections.JVMMultiplateformBuffer
import talnevo.kWebSocket.Collections.MultiplateformBuffer
import talnevo.kWebSocket.Collections.wrapMultiplateformBuffer
import talnevo.kWebSocket.OpCode.OpCode

/**
 * A WebSocket message: its parts, joined in order, are the payload of one frame.
 */
class WSMessage(val opCode: OpCode) : Message() {
    private val parts = mutableListOf<MultiplateformBuffer>()

    fun add(text: String) = add(wrapMultiplateformBuffer(encode(text)))

    fun add(buffer: MultiplateformBuffer) {
        parts.add(buffer)
    }

    override val binaryContent: MultiplateformBuffer
        get() {
            val payload = ByteArrayOutputStream()
            for (part in parts)
                payload.write((part as JVMMultiplateformBuffer).toByteArray())
            return wrapMultiplateformBuffer(payload.toByteArray())
        }
}
