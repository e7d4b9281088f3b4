/*
 * Checks that the recovered world starts with no room memberships for its users, yet still accepts
 * logins and serves audio for its rooms.
 */
import org.junit.Assert.assertEquals
import org.junit.Test
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory

class StartTest {
    @Test
    fun startEmptiesMembershipsAndServesTheRecoveredChannelsAndAudioRooms() {
        val world = Chat.recovered
        assertEquals(0, EntityManagerFactory.create().find(User::class.java, world.users[1]).room.size)
        world.login(world.users[0])
        Chat.Client("/audio/${world.rooms[2]}").expect { it is ByteArray }
    }
}
