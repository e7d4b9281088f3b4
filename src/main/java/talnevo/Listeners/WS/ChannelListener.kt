/*
 * Serves the WebSocket clients of one channel, picked by the number in their URL, and keeps their
 * room memberships in the database in step with what they send. A client starts unlogged until a
 * JSON message with a valid token for a user of this channel binds it and stores its userId in the
 * client's data map. Later messages switch rooms, leave rooms of type 1, or post and edit
 * messages, each read and written through a fresh EntityManager closed in a finally block. After a
 * change the listener broadcasts a JSON summary from generateJSON, whose rooms part
 * RoomsJsonBuilder fills by reading the channel again.
 */
package talnevo.Listeners.WS

import org.json.JSONObject
import talnevo.Collections.RoomUpdate
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Message
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Service.AuthenticationService
import talnevo.Utils.json
import talnevo.Utils.jsonFromMessage
import talnevo.Utils.sendJSON
import talnevo.Utils.withTransaction
import talnevo.kWebSocket.Clients.AbstractClient
import talnevo.kWebSocket.Clients.WSClient
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.Builder.buildCloseToken
import talnevo.kWebSocket.Message.Builder.buildTextMessage

/**
 * One instance per channel: idChan is matched against client URLs and used to load the Channel
 * entity on every request.
 */
class ChannelListener(val idChan : Int): Listener() {

    /**
     * Clients that connected to this listener; entries are added on connection and removed on
     * close, always under a lock on the list itself.
     */
    private val notLoggedClients = mutableListOf<WSClient>()


    override fun filter(c: AbstractClient): Boolean {
        // The group takes every digit after /channel/, so with idChan 1 a URL ending in
        // /channel/12 gives 12 and is refused, and /channel/ alone gives an empty group that
        // toIntOrNull turns into a refusal.
        val reg = "/channel/([0-9]*)".toRegex()
        val url = (c as WSClient).getURL()
        val groups = reg.find(url)?.groupValues ?: return false
        return (groups[1].toIntOrNull() ?: return false) == idChan
    }

    override fun processClosed(e: Event) {
        synchronized(notLoggedClients){ notLoggedClients.remove(e.client) }
        val em = EntityManagerFactory.create()
        try {
            var uid = -1
            // A client that never logged in has no userId, so there are no memberships to undo.
            synchronized(e.client.data){
                if(e.client.data["userId"] == null)
                    return
                uid = e.client.data["userId"] as Int
            }
            val user = em.find(User::class.java, uid)
            val chan = em.find(Channel::class.java, idChan)
            if(chan == null || user == null)
                return
            // Room ids are collected first so that the user's own room set can be filtered by id
            // inside the transaction.
            val roomids = ArrayList<Int>()
            for (room in chan.rooms) {
                roomids.add(room.id)
            }
            // Detach the user from every room of this channel
            withTransaction(em){
                val iterator = user.room.iterator()
                while(iterator.hasNext()){
                    if(roomids.contains(iterator.next().id))
                        iterator.remove()
                }
                persist(user)
            }
            // The client is unbound only after the database change, and -1 then makes
            // RoomsJsonBuilder send every room of the channel in full.
            super.unbindClient(e.client)
            dispatchUpdateRoom(-1)
        } finally {
            em.close()
        }
    }

    override fun processConnection(c: AbstractClient) {
            synchronized(notLoggedClients){
                (c as WSClient).enableKeepAlive()
                // isLogged set to false makes processEvent demand a token in the first non-blank
                // message.
                c.data["isLogged"] = false
                notLoggedClients.add(c)
            }
    }



    override fun processEvent(e: Event) {
        // Blank frames are dropped before any EntityManager is opened.
        if(e.message.stringContent.isBlank())
            return
        val json = jsonFromMessage(e.message)
        val em = EntityManagerFactory.create()
        try {

            // First, check if the client is logged in
            if(e.client.data["isLogged"] == null ||
                    e.client.data["isLogged"] == false){

                // Until login, every message must carry a token; reply codes 1 to 3 name the
                // failed check and code 0 confirms success.
                if(!json.has("token")){
                    sendJSON(e.client, json(1, "You must log in before using the service, login token not found"))
                    return
                }

                val token = json.getString("token")
                val user = AuthenticationService.checkToken(token)

                // Check if the token is good
                if(user == null){
                    sendJSON(e.client, json(2, "Unknown token"))
                    return
                }

                // Check if the token user have been autorized to use this channel
                for(chan in user.channels){
                    // The token is accepted only if its user belongs to this channel; the client
                    // is then bound so broadcasts reach it, and the login message itself goes no
                    // further.
                    if(chan.id == idChan){
                        super.bindClient(e.client)
                        synchronized(e.client.data){
                            e.client.data["isLogged"] = true
                            e.client.data["userId"] = user.id
                        }
                        sendJSON(e.client, json(0, "Authentication success"))
                        return
                    }
                }

                // If after checking tokens, the client is not allowed, deny him
                if(e.client.data["isLogged"] == false){
                    sendJSON(e.client, json(3, "You are not allowed in this channel"))
                    return
                }
            }

            var uid = -1
            // userId is written at login under the data lock, so it is read under the same lock.
            synchronized(e.client.data){
                uid = e.client.data["userId"] as Int
            }

            // audio set to false drops the user from every room whose type is 1, in any channel,
            // not just this one, then triggers a full room refresh.
            if(json.has("audio") && !json.getBoolean("audio")){
                val user = em.find(User::class.java, uid)
                val iterator = user.room.iterator()
                while(iterator.hasNext()){
                    val r = iterator.next()
                    if(r.type == 1)
                        iterator.remove()
                }
                withTransaction(em){ persist(user) }
                dispatchUpdateRoom(-2)
                return
            }

            // Any rid must name a room of this channel, e.g. rid 8 in a channel holding rooms 3
            // and 4 gets code 5 before any branch below runs.
            if(json.has("rid")){
                val chan = em.find(Channel::class.java, idChan)
                var inChannel = false
                for(r in chan.rooms)
                    if(r.id == json.getInt("rid"))
                        inChannel = true
                if(!inChannel){
                    sendJSON(e.client, json(5, "The room id ${json.getInt("rid")} is not in this channel"))
                    return
                }
            }

            // A rid without a message is a room switch: the user first leaves the rooms of this
            // channel with the destination's type, so within this channel the destination is the
            // only room of that type they keep.
            if(json.has("rid") && !json.has("message")){
                val chan = em.find(Channel::class.java,idChan)
                val roomIds = ArrayList<Int>()
                val destinationroom = em.find(Room::class.java, json.getInt("rid"))
                for(r in chan.rooms){
                    roomIds.add(r.id)
                }
                val user = em.find(User::class.java, uid)
                withTransaction(em){
                    // An exception while leaving rooms is printed, and the switch still goes on to
                    // join the destination.
                    try {
                        val iterator = user.room.iterator()
                        while(iterator.hasNext()){
                            val r = iterator.next()
                            if(roomIds.contains(r.id) && r.type == destinationroom.type)
                                iterator.remove()
                        }
                        persist(user)
                    } catch (ex: Exception) {
                        println("[DEBUG] Exception du sheitan (roomSwitch) : $ex")
                    }
                }

                // Both sides of the membership are changed before persisting, so the loaded User
                // and Room agree with each other.
                user.room.add(destinationroom)
                destinationroom.connectedusers.add(user)
                withTransaction(em){
                    persist(user)
                    persist(destinationroom)
                }
                synchronized(e.client.data){
                    e.client.data["rid"] = json.getInt("rid")
                }
                dispatchUpdateRoom(-2)
                return

            }

            else if(json.has("rid") && json.has("message") && json.has("mid") && json.isNull("mid")){
                // A null mid means a new message: it is linked to room and user, the user is added
                // to the room, and all three are persisted in one transaction.
                val user = em.find(User::class.java, uid)
                val room = em.find(Room::class.java, json.getInt("rid"))
                val msg = Message(json.getString("message"), room, user)
                room.messages.add(msg)
                user.messages.add(msg)
                user.room.add(room)
                room.connectedusers.add(user)
                withTransaction(em){
                    persist(msg)
                    persist(user)
                    persist(room)
                }
                // Only this room's id is set, so RoomsJsonBuilder sends, say, room 4 in full with
                // all its messages and every other room as null.
                val rupd = RoomUpdate(room.id)
                rupd.messages.add(msg)
                broadcast(buildTextMessage(generateJSON(room = rupd).toString()))
                return
            }

            else if(json.has("rid") && json.has("message") && json.has("mid")){
                val user = em.find(User::class.java, uid)
                val room = em.find(Room::class.java, json.getInt("rid"))
                val msg = em.find(Message::class.java, json.getInt("mid"))
                // An edit is allowed only if the message exists and is found both in the room's
                // messages and in the sender's messages; otherwise code 6.
                if(msg == null || user == null || room == null ||
                        room.messages.none { it.id == msg.id } ||
                        user.messages.none { it.id == msg.id }){
                    sendJSON(e.client, json(6, "You are not allowed to edit this message"))
                    return
                }
                msg.content = json.getString("message")
                withTransaction(em){
                    persist(msg)
                }
                val rupd = RoomUpdate(json.getInt("rid"))
                rupd.messages.add(msg)
                broadcast(buildTextMessage(generateJSON(room = rupd).toString()))
                return
            }

            else{
                // Any other shape, e.g. rid with message but no mid, or a message without rid, is
                // answered with code 4.
                sendJSON(e.client, json(4, "Unsupported operation"))
                return
            }
        } finally {
            em.close()
        }
    }

    /**
     * Delivery goes only to bound connections of one user; return@forEach ends just the current
     * lambda call, so the loop continues to the user's other connections.
     */
    fun dispatchNewChannel(chan: Channel, user: User) {
        super.boundClientIterator().forEach {
            // Every connection of the user is notified.
            if(it.data["userId"] as Int == user.id){
                sendJSON(it, generateJSON(addChannel = listOf(chan)))
                return@forEach
            }
        }
    }

    /**
     * Same per-user delivery as dispatchNewChannel, with the channel id placed under
     * channels.remove.
     */
    fun dispatchDeleteChannel(chan: Channel, user:User){
        super.boundClientIterator().forEach {
            if(it.data["userId"] as Int == user.id){
                sendJSON(it, generateJSON(removeChannel = listOf(chan)))
                return@forEach
            }
        }
    }

    fun dispatchUpdateChannel(chan: Channel){
        broadcast(buildTextMessage(generateJSON(updateChannel = listOf(chan)).toString()))
    }

    /**
     * Both -1 and -2 make RoomsJsonBuilder fill every room; any other value fills only that room
     * and sends the rest as null.
     */
    fun dispatchUpdateRoom(rid: Int){
        broadcast(buildTextMessage(generateJSON(room = RoomUpdate(rid)).toString()))
    }

    /**
     * Only the user's id goes into users.add, while the rooms section is still rebuilt in full
     * from the database.
     */
    fun dispatchNewUser(user: User){
        broadcast(buildTextMessage(generateJSON(addUser = listOf(user)).toString()))
    }

    fun dispatchRemoveUser(user: User){
        broadcast(buildTextMessage(generateJSON(removeUser = listOf(user)).toString()))
    }

    fun dispatchUpdateUser(user: User){
        broadcast(buildTextMessage(generateJSON(updateUser = listOf(user)).toString()))
    }

    private fun generateJSON(
            addUser : List<User> = emptyList(),
            removeUser : List<User> = emptyList(),
            updateUser : List<User> = emptyList(),
            addChannel : List<Channel> = emptyList(),
            removeChannel : List<Channel> = emptyList(),
            updateChannel : List<Channel> = emptyList(),
            room : RoomUpdate = RoomUpdate(-1)
    ):JSONObject {

        // Every payload carries all three sections, empty lists included; e.g. dispatchNewUser on
        // user 9 gives users.add [9] with every other list empty.
        return json {
            put("channels", json {
                put("add", addChannel.map { it.id })
                put("remove", removeChannel.map { it.id })
                put("update", updateChannel.map { it.id })
            })
            put("users", json {
                put("add", addUser.map { it.id })
                put("remove", removeUser.map { it.id })
                put("update", updateUser.map { it.id })
            })
            // The rooms section is read from the database at the moment of sending, through
            // RoomsJsonBuilder's own EntityManager, not the caller's.
            put("rooms", json(RoomsJsonBuilder(this@ChannelListener, room)))
        }
    }

    fun closeChannel(){
        // Sends a close frame with this reason text to every bound client.
        broadcast(buildCloseToken("Channel deleted"))
    }

}
