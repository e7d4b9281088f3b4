/*
 * Builds outgoing messages by creating a WSMessage or InteropMessage with its opcode and then
 * adding payload pieces in order, for text, binary, close, and interop data.
 */
@file:JvmName("BuilderKt")

package talnevo.kWebSocket.Message.Builder

import talnevo.UTF8Encoding.encode
import talnevo.kWebSocket.Collections.JVMMultiplateformBuffer
import talnevo.kWebSocket.Collections.MultiplateformBuffer
import talnevo.kWebSocket.Collections.allocMultiplateformBuffer
import talnevo.kWebSocket.Collections.wrapMultiplateformBuffer
import talnevo.kWebSocket.Message.InteropMessage
import talnevo.kWebSocket.Message.WSMessage
import talnevo.kWebSocket.OpCode.OpCode

fun buildCloseToken(reason: String?): WSMessage{
    val message =  WSMessage(OpCode.CONNECTION_CLOSED)

    // A null reason leaves the close message with no payload; otherwise the body is the status
    // code 1000 (normal closure) followed by the encoded reason.
    reason?.let {
        // Exactly two bytes are allocated, enough for one short status code.
        val status = allocMultiplateformBuffer(2)
        (status as JVMMultiplateformBuffer).putShort(1000)
        message.add(status)
        // Added after the status buffer, so the close payload reads status first, then the encoded
        // reason text.
        message.add(wrapMultiplateformBuffer(encode(it)))
    }

    return message
}

fun buildTextMessage(text: String): WSMessage{
    val message = WSMessage(OpCode.TEXT)
    message.add(text)

    return message
}

fun buildBinaryMessage(b: MultiplateformBuffer): WSMessage{
    val message = WSMessage(OpCode.BINARY)
    message.add(b)

    return message
}

/**
 * Encodes the string and wraps the bytes, producing the same InteropMessage shape as the buffer
 * overload below.
 */
fun buildInteropMessage(data: String): InteropMessage = InteropMessage(wrapMultiplateformBuffer(encode(data)))

fun buildInteropMessage(data: MultiplateformBuffer): InteropMessage = InteropMessage(data)
