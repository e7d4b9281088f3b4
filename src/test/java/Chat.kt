import java.io.ByteArrayOutputStream
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.hibernate.SessionFactory
import org.json.JSONObject
import talnevo.Collections.ChannelListenerCollection
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Message
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Utils.withTransaction

/**
 * The program, started once by its own main for every test, and the rows that the web
 * application would write, made through the program's EntityManagerFactory.
 */
object Chat {
    private val nonce = System.nanoTime()
    private val http = HttpClient.newHttpClient()

    /** A channel that exists before the start. */
    val recovered = world(false)

    init {
        thread(isDaemon = true) { main(arrayOf()) }
        // The server accepts clients once main has set up every listener
        for (i in 1..150) try { Client("/nowhere"); break } catch (e: Exception) { Thread.sleep(200) }
    }

    fun token(uid: Int) = "$uid-$nonce"

    /**
     * A channel of the given users and two new ones, with rooms of type 0, 0 and 1; the last user
     * is in the first room, where he wrote a message. Created as the web application does: the
     * rows, then the Channel Create line.
     */
    fun world(announce: Boolean = true, vararg members: Int): World {
        val em = EntityManagerFactory.create()
        val channel = Channel()
        val message = Message("hello")
        em.withTransaction {
            channel.users.addAll(members.map { find(User::class.java, it) } + listOf(User(), User()))
            channel.users.forEach { persist(it); it.token = token(it.id) }
            persist(channel)
            for (type in listOf(0, 0, 1))
                persist(Room().also { it.type = type; it.channel = channel; channel.rooms.add(it) })
            message.room = channel.rooms[0]
            message.user = channel.users.last()
            persist(message)
            channel.users.last().room.add(channel.rooms[0])
        }
        if (announce) {
            interop("""{"controller":"Channel","action":"Create","cid":${channel.id}}""")
            eventually { ChannelListenerCollection.listeners.containsKey(channel.id) }
        }
        return World(channel.id, channel.users.map { it.id }, channel.rooms.map { it.id }, message.id)
    }

    fun interop(vararg lines: String) = Socket("localhost", 9998).use {
        it.getOutputStream().write(lines.joinToString("") { "$it\n" }.toByteArray())
    }

    fun eventually(condition: () -> Boolean) {
        for (i in 1..100) if (condition()) return else Thread.sleep(100)
        throw AssertionError("condition not met")
    }

    /** Runs the block and checks that the program closes every EntityManager that it opens meanwhile. */
    fun closesItsEntityManagers(block: () -> Unit) {
        val em = EntityManagerFactory.create()
        val statistics = em.entityManagerFactory.unwrap(SessionFactory::class.java).statistics
        em.close()
        statistics.clear()
        statistics.isStatisticsEnabled = true
        block()
        eventually { statistics.sessionOpenCount in 1..statistics.sessionCloseCount }
        statistics.isStatisticsEnabled = false
    }

    class World(val cid: Int, val users: List<Int>, val rooms: List<Int>, val message: Int) {
        fun login(user: Int) = Client("/channel/$cid").login(user)
    }

    /**
     * A browser's WebSocket: what it receives is queued, text as JSONObject, binary as ByteArray,
     * a close as "closed STATUS REASON", a pong as "pong".
     */
    class Client(path: String) : WebSocket.Listener {
        val received = LinkedBlockingQueue<Any>()
        private val text = StringBuilder()
        private val binary = ByteArrayOutputStream()
        val socket: WebSocket = http.newWebSocketBuilder().buildAsync(URI("ws://localhost:9999$path"), this)
                .get(10, TimeUnit.SECONDS)

        override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            text.append(data)
            if (last) {
                received.add(JSONObject(text.toString()))
                text.setLength(0)
            }
            ws.request(1)
            return null
        }

        override fun onBinary(ws: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
            while (data.hasRemaining()) binary.write(data.get().toInt())
            if (last) {
                received.add(binary.toByteArray())
                binary.reset()
            }
            ws.request(1)
            return null
        }

        override fun onClose(ws: WebSocket, status: Int, reason: String): CompletionStage<*>? {
            received.add("closed $status $reason")
            return null
        }

        override fun onPong(ws: WebSocket, message: ByteBuffer): CompletionStage<*>? {
            received.add("pong")
            ws.request(1)
            return null
        }

        fun send(text: String): Client = also { socket.sendText(text, true).get() }

        fun login(uid: Int): Client = send("""{"token":"${token(uid)}"}""").also { expect { it.code() == 0 } }

        /** The first message that matches, within ten seconds; the ones before it are dropped. */
        fun expect(match: (Any) -> Boolean): Any {
            val end = System.currentTimeMillis() + 10000
            while (true) {
                val message = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                        ?: throw AssertionError("no message matched")
                if (match(message)) return message
            }
        }
    }
}

fun Any.code(): Int = (this as? JSONObject)?.optInt("code", -1) ?: -1

fun Any.ids(group: String, change: String): List<Any> =
        (this as? JSONObject)?.optJSONObject(group)?.optJSONArray(change)?.toList() ?: listOf()

fun Any.room(rid: Int): JSONObject? = (this as? JSONObject)?.optJSONObject("rooms")?.optJSONObject("$rid")

fun Any.usersIn(rid: Int): Set<String>? = room(rid)?.getJSONObject("users")?.keySet()
