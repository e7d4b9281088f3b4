/*
 * Starts a WebSocket server on port 9999 and an interop server on port 9998, then rebuilds the
 * in-memory listener state from the database. It first clears every user's room membership in one
 * transaction. Then it creates a ChannelListener for each stored Channel and an
 * AudioChannelListener for each Room of type 1, registering each one both in its collection (keyed
 * by id) and on the server. Interop messages are routed through an InteropDispatcher whose
 * controllers are keyed by entity name. server.block() is called only after all of this setup.
 */
import javax.persistence.EntityManager

import talnevo.Collections.AudioChannelListenerCollection
import talnevo.Collections.ChannelListenerCollection
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Listeners.Interop.ChannelController
import talnevo.Listeners.Interop.InteropDispatcher
import talnevo.Listeners.Interop.RoomController
import talnevo.Listeners.Interop.UserController
import talnevo.Listeners.WS.AudioChannelListener
import talnevo.Listeners.WS.ChannelListener
import talnevo.Utils.withTransaction
import talnevo.kWebSocket.Server

fun main(args : Array<String>) {

    val server : Server =Server("0.0.0.0", 9999, null)

    server.startInteropServer("0.0.0.0", 9998)

    println("[JPA] Initialisation")
    val em : EntityManager = EntityManagerFactory.create()
    println("[JPA] Successfully Initialized")

    println("[WS] Cleaning up database")
    // Users are detached from every room they were in before the restart
    val cleanupQuery = em.criteriaBuilder.createQuery()
    cleanupQuery.select(cleanupQuery.from(User::class.java))
    em.withTransaction {
        val query = em.createQuery(cleanupQuery)
        for(user in query.resultList){
            (user as User).room.clear()
            // persist is resolved on the receiver that withTransaction gives the lambda, so every
            // change is saved in the same transaction.
            persist(user)
        }
    }
    println("[WS] Recovering existing data")
    val channels = em.criteriaBuilder.createQuery()
    channels.select(channels.from(Channel::class.java))
    val channelQuery = em.createQuery(channels)
    val channelList = channelQuery.resultList
    println("   Recovered ${channelList.size} channels, creating listeners")
    for(chan in channelList){
        // After this cast, chan is smart-cast to Channel, so chan.id on the next line needs no
        // second cast.
        val cl = ChannelListener((chan as Channel).id)
        ChannelListenerCollection.listeners[chan.id] = cl
        server.addListener(cl)
    }

    val audioChannels = em.criteriaBuilder.createQuery()
    val roomRoot = audioChannels.from(Room::class.java)
    // Rooms of type 1 are the audio rooms
    audioChannels.select(roomRoot).where(em.criteriaBuilder.equal(roomRoot.get<Int>("type"), 1))
    val roomquery = em.createQuery(audioChannels)
    val rooms = roomquery.resultList
    println("   Recovered ${rooms.size} audio rooms, creating listeners")
    for(room in rooms){
        val arl = AudioChannelListener((room as Room).id)
        AudioChannelListenerCollection.listeners[room.id] = arl
        server.addListener(arl)
    }

    println("[WS] All listeners were created")
    println("[WS] Creating Interop listeners")
    val interopDispatcher = InteropDispatcher()

    // Each controller gets the same server, so it can add or remove the listeners that were
    // registered above.
    interopDispatcher.controllers["Channel"] = ChannelController(server)
    interopDispatcher.controllers["Room"] = RoomController(server)
    interopDispatcher.controllers["User"] = UserController(server)
    server.addInteropListener(interopDispatcher)

    println("[WS] Interop dispatcher set up")
    server.block()
}
