/*
 * Applies channel events received over interop ("Create", "Delete", "Update", keyed by cid) to the
 * live WebSocket state. Each call opens its own EntityManager and closes it in finally, even when
 * an exception is thrown. Create registers a ChannelListener and audio listeners for type-1 rooms,
 * then notifies the first user. Delete tears those listeners down, notifies every member, closes
 * the listener and only then removes the channel row. Any other action string does nothing.
 */
package talnevo.Listeners.Interop

import org.json.JSONObject

import talnevo.Collections.AudioChannelListenerCollection
import talnevo.Collections.ChannelListenerCollection
import talnevo.JPA.entities.Channel
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Listeners.WS.AudioChannelListener
import talnevo.Listeners.WS.ChannelListener
import talnevo.Utils.withTransaction
import talnevo.kWebSocket.Server

class ChannelController(val server: Server) : InteropController {
    override fun handleAction(action: String, data : JSONObject) {
        val em = EntityManagerFactory.create()
        try {
            if(action == "Create") {
                println("[WS] New channel created (id:" + data.getInt("cid") + ')')
                val listener = ChannelListener(data.getInt("cid"))
                server.addListener(listener)
                synchronized(ChannelListenerCollection.listeners) {
                    // The listener is stored under its own idChan, which is the cid it was built
                    // with.
                    ChannelListenerCollection.listeners[listener.idChan] = listener
                }

                val chan = em.find(Channel::class.java, listener.idChan)
                for (room in chan.rooms) {
                    if (room.type == 1) {
                        val arl = AudioChannelListener(room.id)
                        server.addListener(arl)
                        AudioChannelListenerCollection.listeners[room.id] = arl
                    }
                }

                // first() throws when the channel has no users. Only that first user is notified,
                // and only if they have a socket bound to some ChannelListener.
                val comTo = ChannelListenerCollection.findFirstConnectedChannel(server, chan.users.first())
                if(comTo != null){
                    comTo.dispatchNewChannel(chan, chan.users.first())
                }
            }
            else if (action == "Delete"){
                println("[WS] Channel ${data.getInt("cid")} deleted")
                // The cast throws when no listener is registered for this cid, so Delete and
                // Update assume an earlier Create or startup recovery.
                val listener = ChannelListenerCollection.listeners[data.getInt("cid")] as ChannelListener

                val chan = em.find(Channel::class.java, listener.idChan)
                for (room in chan.rooms) {
                    if (room.type == 1) {
                        // Rooms without a registered audio listener are skipped.
                        val arl = AudioChannelListenerCollection.listeners[room.id]
                        if (arl != null) {
                            server.removeListener(arl)
                            AudioChannelListenerCollection.listeners.remove(arl.idRoom)
                            arl.tick.cancel()
                        }
                    }
                }

                // Members are notified while the entity is still loaded and before its row is
                // removed below.
                for (user in chan.users) {
                    val comTo = ChannelListenerCollection.findFirstConnectedChannel(server, user)
                    comTo?.dispatchDeleteChannel(chan, user)
                }

                server.removeListener(listener)
                synchronized(ChannelListenerCollection.listeners) {
                    ChannelListenerCollection.listeners.remove(data.getInt("cid"))
                }


                listener.closeChannel()
                em.withTransaction {
                    // The row is removed last, after every listener has been detached.
                    remove(chan)
                }

            }
            else if (action =="Update"){
                println("[WS] Channel ${data.getInt("cid")} updated")
                val listener = ChannelListenerCollection.listeners[data.getInt("cid")] as ChannelListener
                val chan = em.find(Channel::class.java, listener.idChan)

                listener.dispatchUpdateChannel(chan)
            }
        } finally {
            em.close()
        }
    }




}
