package talnevo.Listeners.WS

import org.json.JSONObject
import talnevo.Collections.RoomUpdate
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Room
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Utils.json

/**
 * Fills the rooms object with one key for each room of the owner's channel.
 */
class RoomsJsonBuilder(private val owner: ChannelListener, private val roomUpdate: RoomUpdate) : (JSONObject) -> Unit {
    override fun invoke(target: JSONObject) {
        // A new EntityManager reads the channel at build time and is closed once target is filled.
        // An unknown channel leaves target empty.
        val em = EntityManagerFactory.create()
        try {
            val rooms = em.find(Channel::class.java, owner.idChan)?.rooms
            rooms?.forEach {
                // Rooms other than the updated one are sent as null, unless every room is refreshed (-1 / -2)
                if(it.id == roomUpdate.rid || roomUpdate.rid == -1 || roomUpdate.rid == -2)
                    // Room keys are room ids as strings, and the users and messages inside are keyed
                    // by their own ids.
                    target.put(it.id.toString(), json {
                        put("id", it.id)
                        put("type", it.type)
                        put("users", json { UsersJsonBuilder(this, it) })
                        put("messages", json { MessagesJsonBuilder(this, it) })
                    })
                else
                    target.put(it.id.toString(), JSONObject.NULL)
            }
        } finally {
            em.close()
        }
    }
    private fun UsersJsonBuilder(users:JSONObject, room: Room){
        room.connectedusers.forEach {
            users.put(it.id.toString(), json { put("id", it.id) })
        }
    }
    private fun MessagesJsonBuilder(messages: JSONObject, room: Room){
        room.messages.forEach {
            messages.put(it.id.toString(), json {
                put("id", it.id)
                put("content", it.content)
            })
        }
    }
}
