package talnevo.kWebSocket.Message

import talnevo.kWebSocket.Collections.MultiplateformBuffer

/**
 * One line received on the interop port.
 */
class InteropMessage(override val binaryContent: MultiplateformBuffer) : Message()
