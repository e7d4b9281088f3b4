package talnevo.kWebSocket.Listeners

import java.util.concurrent.CopyOnWriteArrayList
import talnevo.kWebSocket.Clients.AbstractClient
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Message.Message

/**
 * Serves the clients that its filter takes. Bound clients are the ones that broadcast reaches;
 * they can be iterated while others come and go.
 */
abstract class Listener {
    private val boundClients = CopyOnWriteArrayList<AbstractClient>()

    abstract fun filter(c: AbstractClient): Boolean

    abstract fun processConnection(c: AbstractClient)

    abstract fun processEvent(e: Event)

    abstract fun processClosed(e: Event)

    fun bindClient(c: AbstractClient) {
        boundClients.addIfAbsent(c)
    }

    fun unbindClient(c: AbstractClient) {
        boundClients.remove(c)
    }

    fun boundClientIterator(): Iterator<AbstractClient> = boundClients.iterator()

    fun boundClientListSize(): Int = boundClients.size

    fun broadcast(message: Message) {
        for (client in boundClients)
            client.send(message)
    }
}
