/*
 * Checks audio rooms end to end through real WebSocket clients. Half a block sent by a speaker
 * gives other clients nothing audible. A full block of 4096 samples reaches another client byte
 * for byte while its sender gets only silence. Eleven loud speakers together give clipped maximum
 * samples rather than silence.
 */
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AudioChannelListenerTest {
    @Test
    fun blocksOf4096SamplesReachTheOthersAndTheSenderHearsSilence() {
        val rid = Chat.world().rooms[2]
        val speaker = Chat.Client("/audio/$rid")
        val listener = Chat.Client("/audio/$rid")
        val block = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until 4096)
            // Samples cycle from -1000 up to 999, little-endian, so the block is plainly not
            // silent.
            block.putShort((i % 2000 - 1000).toShort())
        // Only the first 4096 bytes are sent, which is 2048 samples or half a block.
        speaker.socket.sendBinary(ByteBuffer.wrap(block.array(), 0, 4096), true).get()
        Thread.sleep(500)
        assertTrue(listener.received.all { it !is ByteArray || it.all { it == 0.toByte() } })
        speaker.socket.sendBinary(ByteBuffer.wrap(block.array()), true).get()
        assertArrayEquals(block.array(), listener.expect { it is ByteArray && it.any { it != 0.toByte() } } as ByteArray)
        assertTrue(speaker.received.all { it !is ByteArray || it.all { it == 0.toByte() } })
    }

    @Test
    fun elevenLoudVoicesStayClippedInsteadOfFallingSilent() {
        val rid = Chat.world().rooms[2]
        val listener = Chat.Client("/audio/$rid")
        val speakers = List(11) { Chat.Client("/audio/$rid") }
        val loud = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN)
        while (loud.hasRemaining())
            // Each sample is 30000, so eleven voices sum to 330000, far above Short.MAX_VALUE of
            // 32767; the mix must clip there rather than wrap round.
            loud.putShort(30000)
        repeat(20) {
            for (speaker in speakers)
                speaker.socket.sendBinary(ByteBuffer.wrap(loud.array()), true).get()
            Thread.sleep(40)
        }
        // Offset 8190 holds the last sample of an 8192-byte block.
        listener.expect { it is ByteArray && ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).getShort(8190) == Short.MAX_VALUE }
    }
}
