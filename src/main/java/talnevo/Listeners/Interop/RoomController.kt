/*
 * Applies room events read from the interop connection. On Create, an audio room gets an
 * AudioChannelListener, which is added to the server and to the collection. On Delete, that
 * listener is taken out of both before the row is removed. After any action, the channel's
 * listener is told which room to resend, or -1 for every room. Each call opens its own
 * EntityManager and closes it in finally, whatever is thrown.
 */
package talnevo.Listeners.Interop

import org.json.JSONObject

import talnevo.Collections.AudioChannelListenerCollection
import talnevo.Collections.ChannelListenerCollection
import talnevo.JPA.entities.Room
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Listeners.WS.AudioChannelListener
import talnevo.Utils.withTransaction
import talnevo.kWebSocket.Server

class RoomController(val server: Server) : InteropController {
    override fun handleAction(action: String, data : JSONObject) {
        val em = EntityManagerFactory.create()
        try {
            val rid = data.getInt("rid")
            var updated = rid

            if (action == "Create") {
                println("[WS] New room created (id:$rid)")
                if (em.find(Room::class.java, rid).type == 1) {
                    val arl = AudioChannelListener(rid)
                    server.addListener(arl)
                    AudioChannelListenerCollection.listeners[rid] = arl
                }
            }
            else if (action == "Delete") {
                println("[WS] Room $rid deleted")
                // Removing from the collection returns a listener only for a room that had one, so
                // text rooms skip this step.
                val arl = AudioChannelListenerCollection.listeners.remove(rid)
                if (arl != null) {
                    server.removeListener(arl)
                    arl.tick.cancel()
                }
                em.withTransaction {
                    remove(find(Room::class.java, rid))
                }
                // Every room is resent, so that the deleted one is gone from the clients' lists
                updated = -1
            }
            else if (action == "Update") {
                println("[WS] Room $rid updated")
            }
            // The cid comes from the same interop line, and a channel with no registered listener
            // is skipped.
            ChannelListenerCollection.listeners[data.getInt("cid")]?.dispatchUpdateRoom(updated)
        } finally {
            em.close()
        }
    }
}
