/*
 * Base of all messages: the payload bytes, which can also be read as UTF-8 text.
 */
package talnevo.kWebSocket.Message

import talnevo.kWebSocket.Collections.JVMMultiplateformBuffer
import talnevo.kWebSocket.Collections.MultiplateformBuffer

abstract class Message {
    abstract val binaryContent: MultiplateformBuffer

    /**
     * The cast means that only JVM buffers can be decoded this way.
     */
    val stringContent: String
        get() = String((binaryContent as JVMMultiplateformBuffer).toByteArray(), Charsets.UTF_8)
}
