/*
 * Tests that JSON lines given to Chat.interop, each naming a controller, an action and ids, reach
 * logged-in clients as add, update or remove messages for channels, users and rooms. Each test
 * builds a world, logs clients in, sends the lines and then waits in client.expect for a matching
 * message. Delete tests also check that the entity leaves the database.
 */
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Utils.withTransaction

class InteropTest {
    @Test
    fun channelCreateServesTheChannelAndTellsItsFirstUser() {
        val home = Chat.world()
        val user = home.users[0]
        // The same user logs in twice, so the add message has to reach both connections.
        val clients = listOf(home.login(user), home.login(user))
        val created = Chat.world(false, user)
        Chat.interop("""{"controller":"Channel","action":"Create","cid":${created.cid}}""")
        for (client in clients)
            client.expect { created.cid in it.ids("channels", "add") }
        created.login(created.users[1])
        // Audio for a room of the new channel must be served once the Create line has run.
        Chat.Client("/audio/${created.rooms[2]}").expect { it is ByteArray }
    }

    @Test
    fun channelUpdateReachesItsClientsAfterLinesThatFail() {
        val world = Chat.world()
        val client = world.login(world.users[0])
        Chat.closesItsEntityManagers {
            // An unknown controller and channel id 0 come first, so the valid third line must
            // still be handled after them.
            Chat.interop("""{"controller":"Nobody","action":"Update"}""", """{"controller":"Channel","action":"Update","cid":0}""",
                    """{"controller":"Channel","action":"Update","cid":${world.cid}}""")
            client.expect { world.cid in it.ids("channels", "update") }
        }
    }

    @Test
    fun channelDeleteTellsAndClosesItsClientsAndRemovesIt() {
        val world = Chat.world()
        val client = world.login(world.users[0])
        Chat.interop("""{"controller":"Channel","action":"Delete","cid":${world.cid}}""")
        client.expect { world.cid in it.ids("channels", "remove") }
        // After the remove message, the next text the client gets must be this close notice.
        assertEquals("closed 1000 Channel deleted", client.expect { it is String })
        // The row is polled with Chat.eventually rather than checked once, so its removal may
        // finish after the close notice.
        Chat.eventually { EntityManagerFactory.create().find(Channel::class.java, world.cid) == null }
    }

    @Test
    fun userCreateTellsTheChannelAndTheUser() {
        val home = Chat.world()
        val user = home.users[0]
        val world = Chat.world(true, user)
        val elsewhere = home.login(user)
        val client = world.login(world.users[1])
        // A current member should see the user added, and the user's own session in the home world
        // should see the channel added.
        Chat.interop("""{"controller":"User","action":"Create","uid":$user,"cid":${world.cid}}""")
        client.expect { user in it.ids("users", "add") }
        elsewhere.expect { world.cid in it.ids("channels", "add") }
    }

    @Test
    fun userDeleteFromAChannelThenFromEverywhere() {
        val world = Chat.world()
        val user = world.users[1]
        val client = world.login(world.users[0])
        val leaving = listOf(world.login(user), world.login(user))
        // With a cid, only that channel's membership goes, so both of the user's connections get a
        // channel remove message.
        Chat.interop("""{"controller":"User","action":"Delete","uid":$user,"cid":${world.cid}}""")
        client.expect { user in it.ids("users", "remove") }
        for (connection in leaving)
            connection.expect { world.cid in it.ids("channels", "remove") }
        // Without a cid, the user is deleted outright; the other member sees a second remove, and
        // the row must then disappear.
        Chat.interop("""{"controller":"User","action":"Delete","uid":$user}""")
        client.expect { user in it.ids("users", "remove") }
        Chat.eventually { EntityManagerFactory.create().find(User::class.java, user) == null }
    }

    @Test
    fun userUpdateReachesTheUsersChannels() {
        val world = Chat.world()
        val client = world.login(world.users[0])
        Chat.closesItsEntityManagers {
            Chat.interop("""{"controller":"User","action":"Update","uid":${world.users[1]}}""")
            client.expect { world.users[1] in it.ids("users", "update") }
        }
    }

    @Test
    fun roomCreateUpdateAndDelete() {
        val world = Chat.world()
        val client = world.login(world.users[0])
        val room = Room()
        // The room is stored directly, so the Create line only has to announce and serve an
        // existing row.
        EntityManagerFactory.create().withTransaction {
            room.type = 1
            room.channel = find(Channel::class.java, world.cid)
            persist(room)
        }
        val line = """{"controller":"Room","action":"%s","rid":${room.id},"cid":${world.cid}}"""
        Chat.closesItsEntityManagers {
            Chat.interop(line.format("Create"))
            client.expect { it.room(room.id) != null }
            Chat.Client("/audio/${room.id}").expect { it is ByteArray }
            Chat.interop(line.format("Update"))
            // After Update, the client must see the new room and no longer see world.rooms[0].
            client.expect { it.room(room.id) != null && it.room(world.rooms[0]) == null }
            Chat.interop(line.format("Delete"))
            // Delete reverses this: world.rooms[0] returns and the new room is gone.
            client.expect { it.room(world.rooms[0]) != null && it.room(room.id) == null }
        }
        assertNull(EntityManagerFactory.create().find(Room::class.java, room.id))
        // The audio endpoint of a deleted room answers with a close instead of bytes.
        Chat.Client("/audio/${room.id}").expect { it.toString().startsWith("closed") }
    }
}
