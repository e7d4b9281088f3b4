/*
 * Maps each WebSocket frame opcode to the number its frame header carries.
 */
package talnevo.kWebSocket.OpCode

enum class OpCode(val code: Int) {
    CONTINUATION(0x0),
    TEXT(0x1),
    BINARY(0x2),
    CONNECTION_CLOSED(0x8),
    PING(0x9),
    PONG(0xA)
}
