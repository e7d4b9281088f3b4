package talnevo.kWebSocket.Clients

import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.Message

abstract class AbstractClient {
    /**
     * What each listener keeps about the client, such as "userId".
     */
    val data: HashMap<String, Any> = hashMapOf()

    /**
     * The listener whose filter took the client; it gets the client's messages.
     */
    var boundListener: Listener? = null

    abstract fun send(message: Message)
}
