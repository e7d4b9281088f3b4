/*
 * Wraps a heap ByteBuffer as a MultiplateformBuffer whose size is the limit. The two factories
 * either allocate a new buffer or wrap an existing array.
 */
package talnevo.kWebSocket.Collections

import java.nio.ByteBuffer

class JVMMultiplateformBuffer(private val buffer: ByteBuffer) : MultiplateformBuffer {
    fun nativeBuffer(): ByteBuffer = buffer

    override fun size(): Long = buffer.limit().toLong()

    /**
     * Each read advances the position by two bytes and uses the buffer's byte order.
     */
    val short: Short
        get() = buffer.short

    fun putShort(value: Short) {
        buffer.putShort(value)
    }

    /**
     * The whole buffer, from 0 to its limit, whatever its position.
     */
    fun toByteArray(): ByteArray = buffer.array().copyOfRange(buffer.arrayOffset(), buffer.arrayOffset() + buffer.limit())
}

fun allocMultiplateformBuffer(size: Int): MultiplateformBuffer = JVMMultiplateformBuffer(ByteBuffer.allocate(size))

fun wrapMultiplateformBuffer(bytes: ByteArray): MultiplateformBuffer = JVMMultiplateformBuffer(ByteBuffer.wrap(bytes))
