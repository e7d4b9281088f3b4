/*
 * Holds a process-wide map from channel id to ChannelListener, and finds the channel listener that
 * a given user's socket is bound to.
 */
package talnevo.Collections

import talnevo.JPA.entities.User
import talnevo.Listeners.WS.ChannelListener
import talnevo.kWebSocket.Server

object ChannelListenerCollection {
    val listeners : HashMap<Int, ChannelListener> = hashMapOf()

    /**
     * Scans clients in server order and returns the bound listener of the first client whose
     * userId equals u.id and whose listener is a ChannelListener. Returns null if there is none.
     */
    fun findFirstConnectedChannel(server : Server, u:User): ChannelListener? {
        for (client in server.wSclients) {
            if (client.data["userId"] == u.id) {
                if (client.boundListener is ChannelListener) {
                    return client.boundListener as ChannelListener
                }
            }
        }
        return null
    }
}
