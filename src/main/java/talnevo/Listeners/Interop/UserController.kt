/*
 * Applies user events received over interop to the connected channels. Each action loads the user
 * with a fresh EntityManager, which is closed in finally. For each affected channel it looks up
 * the ChannelListener by channel id in ChannelListenerCollection. Create and Update broadcast
 * through those listeners. Delete either removes the user from one channel or, when no cid is
 * given, notifies all of the user's channels and then removes the user row.
 */
package talnevo.Listeners.Interop

import org.json.JSONObject

import talnevo.Collections.ChannelListenerCollection
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Listeners.WS.ChannelListener
import talnevo.Utils.withTransaction
import talnevo.kWebSocket.Server

class UserController(val server: Server) : InteropController {
    override fun handleAction(action: String, data : JSONObject) {
        val em = EntityManagerFactory.create()
        try {
            if (action == "Create") {
                println("[WS] User " + data.getInt("uid") + " joined the channel " + data.getInt("cid"))
                // The cast throws if the channel has no registered listener.
                val listener = ChannelListenerCollection.listeners[data.getInt("cid")] as ChannelListener
                val u = em.find(User::class.java, data.getInt("uid"))
                listener.dispatchNewUser(u)
                // The joining user's own socket, if any is bound to a channel listener, is told
                // about the new channel separately from the broadcast to its members.
                val uListener = ChannelListenerCollection.findFirstConnectedChannel(server, u)

                if(uListener !=null){
                    uListener.dispatchNewChannel(em.find(Channel::class.java, data.getInt("cid")), u)
                }
            } else if (action == "Delete") {
                // The presence of "cid" decides between leaving one channel and deleting the user
                // entirely.
                if (data.has("cid")) {
                    println("[WS] User " + data.getInt("uid") + " quit the channel " + data.getInt("cid"))
                    val listener = ChannelListenerCollection.listeners[data.getInt("cid")] as ChannelListener
                    val u = em.find(User::class.java, data.getInt("uid"))
                    listener.dispatchRemoveUser(u)
                    // Both dispatches go through the channel's own listener.
                    listener.dispatchDeleteChannel(em.find(Channel::class.java, data.getInt("cid")), u)
                }
                else{
                    println("[WS] User " + data.getInt("uid") + " removed")
                    val user = em.find(User::class.java, data.getInt("uid"))
                    // Every channel listener is notified before the row is removed inside the
                    // transaction.
                    for (channel in user.channels){
                        val listener = ChannelListenerCollection.listeners[channel.id] as ChannelListener
                        listener.dispatchRemoveUser(user)
                    }
                    em.withTransaction {
                        remove(user)
                    }
                }

            } else if (action == "Update"){
                println("[WS] User " + data.getInt("uid") + " updated")
                val user = em.find(User::class.java,  data.getInt("uid"))
                // The update is sent through each of the user's channels, so a client in several
                // channels receives it once per channel.
                for(channel in user.channels){
                    val listener = ChannelListenerCollection.listeners[channel.id] as ChannelListener
                    listener.dispatchUpdateUser(user)
                }
            }
        } finally {
            em.close()
        }
    }
}
