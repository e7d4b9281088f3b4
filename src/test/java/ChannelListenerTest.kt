/*
 * Drives a channel's WebSocket protocol through real clients: login by token with numeric reply
 * codes, joining rooms and the room lists pushed to other clients, posting and editing messages,
 * leaving audio, and the cleanup on close. Each test builds a fresh channel with Chat.world(), so
 * the tests share only the running server and its database.
 */
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Test
import talnevo.Collections.ChannelListenerCollection
import talnevo.Listeners.WS.ChannelListener

class ChannelListenerTest {
    @Test
    fun loginNeedsAKnownTokenOfAMemberAndAChannelPath() {
        val world = Chat.world()
        // users[0] of a second, separate world is a real user who is not a member of this channel.
        val stranger = Chat.world().users[0]
        val client = Chat.Client("/channel/${world.cid}")
        assertEquals(1, client.send("not json").send("{}").expect { true }.code())
        assertEquals(2, client.send("""{"token":"unknown"}""").expect { true }.code())
        // The codes step through the login checks: 1 for text that is not a login, 2 for an
        // unknown token, 3 for a user outside the channel.
        assertEquals(3, client.send("""{"token":"${Chat.token(stranger)}"}""").expect { true }.code())
        // A ping is answered, and a message sent in two frames is joined
        client.socket.sendPing(ByteBuffer.wrap(byteArrayOf(1))).get()
        client.expect { it == "pong" }
        // The token object is split across a non-final text frame and the final frame sent next,
        // so the server must join them before it parses.
        client.socket.sendText("""{"token":""", false).get()
        assertEquals(0, client.send(""""${Chat.token(world.users[0])}"}""").expect { true }.code())
        // A path with no channel id, or one outside /channel, is refused with a close frame.
        for (path in listOf("/channel/", "/nowhere"))
            Chat.Client(path).expect { it.toString().startsWith("closed") }
    }

    @Test
    fun switchingRoomLeavesTheRoomOfTheSameTypeAndUpdatesEveryClient() {
        val world = Chat.world()
        val user = world.users[0]
        val client = world.login(user)
        val other = world.login(world.users[1])
        client.send("""{"rid":${world.rooms[0]}}""")
        other.expect { it.usersIn(world.rooms[0])?.contains("$user") == true }
        // rooms[0] and rooms[1] are both text rooms, so joining the second takes the user out of
        // the first.
        client.send("""{"rid":${world.rooms[1]}}""")
        other.expect { it.usersIn(world.rooms[1])?.contains("$user") == true && it.usersIn(world.rooms[0])?.contains("$user") == false }
        // A room of another channel is refused with code 5.
        assertEquals(5, client.send("""{"rid":${Chat.world().rooms[0]}}""").expect { it.code() > 0 }.code())
    }

    @Test
    fun postedMessageIsStoredAndBroadcast() {
        val world = Chat.world()
        val other = world.login(world.users[1])
        // A null mid posts a new message rather than editing one.
        world.login(world.users[0]).send("""{"rid":${world.rooms[1]},"message":"hi","mid":null}""")
        other.expect { it.room(world.rooms[1])?.getJSONObject("messages")?.toString()?.contains("\"hi\"") == true }
    }

    @Test
    fun onlyTheAuthorEditsAMessage() {
        val world = Chat.world()
        val author = world.login(world.users[1])
        // world() has its last member, users[1], write the message with id world.message, so this
        // client is its author.
        val edit = """{"rid":${world.rooms[0]},"message":"new","mid":${world.message}}"""
        author.send(edit).expect { it.room(world.rooms[0])?.getJSONObject("messages")?.optJSONObject("${world.message}")?.get("content") == "new" }
        // users[0] did not write that message, so the same edit gets code 6.
        assertEquals(6, world.login(world.users[0]).send(edit).expect { true }.code())
    }

    @Test
    fun leavingAudioTakesTheUserOutOfAudioRooms() {
        val world = Chat.world()
        val user = world.users[0]
        // rooms[2] is the channel's only audio room, of type 1.
        val audio = world.rooms[2]
        val client = world.login(user)
        client.send("""{"rid":$audio}""").expect { it.usersIn(audio)?.contains("$user") == true }
        client.send("""{"audio":false}""").expect { it.usersIn(audio)?.contains("$user") == false }
        // A message sent with no rid gets code 4.
        assertEquals(4, client.send("""{"message":"x"}""").expect { true }.code())
    }

    @Test
    fun closingTakesTheUserOutOfTheChannelsRoomsAndReleasesIt() {
        val world = Chat.world()
        val user = world.users[0]
        // Reflection reads the listener's private notLoggedClients list so that it can be checked
        // after the close.
        val notLogged = ChannelListener::class.java.getDeclaredField("notLoggedClients")
                .also { it.isAccessible = true }.get(ChannelListenerCollection.listeners[world.cid]) as List<*>
        // Every EntityManager that the program opens during the logins, the join and the close
        // must also be closed.
        Chat.closesItsEntityManagers {
            val other = world.login(world.users[1])
            val client = world.login(user)
            client.send("""{"rid":${world.rooms[0]}}""")
            other.expect { it.usersIn(world.rooms[0])?.contains("$user") == true }
            // Status 1000 is a normal closure.
            client.socket.sendClose(1000, "bye")
            other.expect { it.usersIn(world.rooms[0])?.contains("$user") == false }
        }
        assertEquals(1, notLogged.size)
    }
}
