/*
 * Byte buffer abstraction whose only shared operation is reporting its size.
 */
package talnevo.kWebSocket.Collections

interface MultiplateformBuffer {
    fun size(): Long
}
