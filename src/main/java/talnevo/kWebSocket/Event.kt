/*
 * Pairs a client with a complete message it sent, or with its close.
 */
package talnevo.kWebSocket

import talnevo.kWebSocket.Clients.AbstractClient
import talnevo.kWebSocket.Message.Message

class Event(val client: AbstractClient, val message: Message)
