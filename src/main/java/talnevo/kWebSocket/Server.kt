/*
 * Accepts WebSocket connections, performs the upgrade handshake, and hands each client to the
 * first registered Listener whose filter takes it. It then reads frames on that connection's own
 * daemon thread. Fragments are joined into whole messages for processEvent, pings are answered,
 * and a close frame or a read error ends the loop. After that, processClosed receives the close
 * message. A separate plain socket takes text lines and passes each one to every interop listener.
 * Exceptions thrown by listener code are printed instead of ending the reading thread.
 */
package talnevo.kWebSocket

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ServerSocketFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import talnevo.UTF8Encoding.encode
import talnevo.kWebSocket.Clients.WSClient
import talnevo.kWebSocket.Collections.wrapMultiplateformBuffer
import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.Builder.buildCloseToken
import talnevo.kWebSocket.Message.Builder.buildInteropMessage
import talnevo.kWebSocket.Message.InteropMessage
import talnevo.kWebSocket.Message.WSMessage
import talnevo.kWebSocket.OpCode.OpCode

/**
 * A WebSocket server after RFC 6455 (wss when an SSLContext is given), and a line-based interop
 * server. Each connection is read by a thread of its own.
 */
class Server(host: String, port: Int, sslContext: SSLContext?) {
    /**
     * With an SSLContext the factory makes TLS sockets; the socket has a backlog of 50 and is
     * bound to the host's address.
     */
    private val serverSocket = (sslContext?.serverSocketFactory ?: ServerSocketFactory.getDefault())
            .createServerSocket(port, 50, InetAddress.getByName(host))
    /**
     * Copy-on-write lists let connection threads iterate while listeners are added or removed, as
     * RoomController does at runtime.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()
    private val interopListeners = CopyOnWriteArrayList<(InteropMessage) -> Unit>()
    /**
     * The set is concurrent because each connection thread adds and removes its own client.
     */
    val wSclients: MutableSet<WSClient> = ConcurrentHashMap.newKeySet()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun addInteropListener(listener: (InteropMessage) -> Unit) {
        interopListeners.add(listener)
    }

    /**
     * Accepts WebSocket clients for as long as the program runs.
     */
    fun block() {
        while (true) {
            val socket = serverSocket.accept()
            // Each connection gets its own daemon thread, so a blocked read never holds up accept
            // and never keeps the JVM alive.
            thread(isDaemon = true) { serve(socket) }
        }
    }

    /**
     * Each line of UTF-8 text received on the port is one message for the interop listeners.
     */
    fun startInteropServer(host: String, port: Int) {
        // This interop socket is a plain ServerSocket, so it never uses TLS, even when the
        // WebSocket side does.
        val interopSocket = ServerSocket(port, 50, InetAddress.getByName(host))
        thread(isDaemon = true) {
            while (true) {
                val socket = interopSocket.accept()
                thread(isDaemon = true) {
                    socket.use {
                        // forEachLine reads until the peer closes its side, and each line, without
                        // its terminator, becomes one message.
                        it.getInputStream().bufferedReader(Charsets.UTF_8).forEachLine { line ->
                            val message = buildInteropMessage(line)
                            for (listener in interopListeners)
                                // An exception from one listener is printed and does not stop the
                                // other listeners or the line loop.
                                printErrors { listener(message) }
                        }
                    }
                }
            }
        }
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream().buffered())
        // After a failed handshake the socket is closed with no reply, and the Unit returned by
        // close ends serve.
        val client = handshake(socket, input) ?: return socket.close()
        // Listeners are tried in the order they were added; if none accepts the client, it gets a
        // close frame and its socket is closed.
        val listener = listeners.firstOrNull { it.filter(client) }
        if (listener == null) {
            client.send(buildCloseToken(null))
            return socket.close()
        }
        client.boundListener = listener
        wSclients.add(client)
        printErrors { listener.processConnection(client) }
        // This empty close message is what processClosed gets when the connection ends without a
        // close frame from the client.
        var closeMessage = message(OpCode.CONNECTION_CLOSED, ByteArray(0))
        try {
            val data = ByteArrayOutputStream()
            var dataOpCode = OpCode.TEXT
            frames@ while (true) {
                val head = input.readUnsignedByte()
                val second = input.readUnsignedByte()
                // The low seven bits of the second byte hold the length, and 126 or 127 means that
                // a 16-bit or 64-bit length follows. For example, 0x81 0xFE 0x01 0x00 announces a
                // final text frame of 256 bytes with the mask bit set.
                var length = (second and 0x7F).toLong()
                if (length == 126L)
                    length = input.readUnsignedShort().toLong()
                else if (length == 127L)
                    length = input.readLong()
                val mask = ByteArray(4)
                // Client frames set the mask bit and carry a four-byte key, and payload byte i is
                // XORed with key byte i mod 4.
                if (second and 0x80 != 0)
                    input.readFully(mask)
                val payload = ByteArray(length.toInt())
                input.readFully(payload)
                for (i in payload.indices)
                    payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
                // An opcode that is not in OpCode makes first throw, and the catch below treats
                // that as the end of the connection.
                val opCode = OpCode.values().first { it.code == head and 0x0F }
                when (opCode) {
                    OpCode.CONNECTION_CLOSED -> {
                        // Answers a close that the client started; after our own, the client's
                        // answer ends the handshake.
                        closeMessage = message(opCode, payload)
                        client.send(closeMessage)
                        break@frames
                    }
                    // A ping is answered at once with a pong that carries the same payload.
                    OpCode.PING -> client.send(message(OpCode.PONG, payload))
                    OpCode.PONG -> {}
                    else -> {
                        // A continuation frame keeps the opcode of the frame that started the
                        // message. Data collects until a frame with the FIN bit arrives, so TEXT
                        // without FIN followed by CONTINUATION with FIN yields one TEXT event.
                        if (opCode != OpCode.CONTINUATION)
                            dataOpCode = opCode
                        data.write(payload)
                        if (head and 0x80 != 0) {
                            val event = Event(client, message(dataOpCode, data.toByteArray()))
                            // The buffer is reset after the event is built, so the next message
                            // starts empty.
                            data.reset()
                            printErrors { listener.processEvent(event) }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // The connection dropped, or sent what is not a frame.
        }
        // Every way out of the loop reaches this point: the client is dropped, the socket is
        // closed, and only then is the listener told, so processClosed can no longer reach this
        // client.
        wSclients.remove(client)
        socket.close()
        printErrors { listener.processClosed(Event(client, closeMessage)) }
    }

    @Suppress("DEPRECATION")
    private fun handshake(socket: Socket, input: DataInputStream): WSClient? {
        // The request line reads like "GET /channel/12 HTTP/1.1", and its second token becomes the
        // client's URL; if it is missing, the handshake fails.
        val path = input.readLine()?.split(" ")?.getOrNull(1) ?: return null
        var key: String? = null
        var header = input.readLine()
        // Headers are read up to the empty line, and only Sec-WebSocket-Key is kept, matched
        // without regard to case.
        while (header != null && header.isNotEmpty()) {
            if (header.startsWith("Sec-WebSocket-Key:", true))
                key = header.substringAfter(':').trim()
            header = input.readLine()
        }
        if (key == null)
            return null
        // The accept value is the Base64 of the SHA-1 of the key joined to the fixed RFC 6455
        // GUID.
        val accept = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest(encode(key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")))
        // The reply is written straight to the socket because the WSClient and its buffered stream
        // do not exist yet.
        socket.getOutputStream().write(encode("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n" +
                "Connection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n"))
        return WSClient(socket, path)
    }

    /**
     * Wraps a payload as a single-part message, for both the events it builds and the frames it
     * answers with.
     */
    private fun message(opCode: OpCode, payload: ByteArray): WSMessage {
        val message = WSMessage(opCode)
        message.add(wrapMultiplateformBuffer(payload))
        return message
    }

    /**
     * Prints and swallows exceptions from listener code, so a failing callback never ends the
     * connection's thread.
     */
    private fun printErrors(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
