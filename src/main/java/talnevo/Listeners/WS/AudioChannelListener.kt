/*
 * Mixes 16-bit little-endian PCM blocks from the WebSocket clients of one audio room and sends
 * each client the sum of everyone else's audio. Clients whose URL carries this room id get a queue
 * in sampleStack, which processEvent fills and which a tick coroutine on a shared two-thread pool
 * drains one block per tick. The loop suspends itself when the room is empty, and the next
 * connection resumes it through tickPause. The sampleStack lock guards the map and tickPause, and
 * each queue also has its own lock.
 */
package talnevo.Listeners.WS

import java.nio.ByteOrder
import kotlin.coroutines.experimental.Continuation
import kotlin.coroutines.experimental.suspendCoroutine
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.ThreadPoolDispatcher
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.newFixedThreadPoolContext
import talnevo.kWebSocket.Clients.AbstractClient
import talnevo.kWebSocket.Clients.WSClient
import talnevo.kWebSocket.Collections.JVMMultiplateformBuffer
import talnevo.kWebSocket.Collections.allocMultiplateformBuffer
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.Message
import talnevo.kWebSocket.Message.WSMessage
import talnevo.kWebSocket.OpCode.OpCode

class AudioChannelListener(val idRoom: Int) : Listener() {

	val sampleStack: MutableMap<WSClient, MutableList<Array<Short>>> = LinkedHashMap()
	var tick: Job
	var tickPause: Continuation<Unit>? = null
	/**
	 * The division gives 85.33, which is truncated to 85.
	 */
	val tickDelay = (4096f * 1000f /48000f).toInt() //duration of one 4096-sample block at 48 kHz, in ms
	val sampleSize = 4096
	var atenuation = 1.0

	companion object {
		val tickPool: ThreadPoolDispatcher = newFixedThreadPoolContext(2, "tickPool")
	}

	init {
		tick = launch(tickPool) {
			while (true) {
				tick()
			}
		}
	}

	override fun filter(c: AbstractClient): Boolean {
		val client = c as WSClient
		// For example, "/audio/12" yields "12", while "/audio/" yields an empty group, so toInt
		// throws and the catch below rejects the client.
		val resultID = Regex("/audio/([0-9]*)").find(client.URL)?.groupValues?.get(1) ?: return false
		try {
			//si c'est une id a nous on garde sinon on dégage
			return resultID.toInt() == idRoom
		} catch (e: Exception) {
			return false
		}
	}

	override fun processClosed(e: talnevo.kWebSocket.Event) {
		atenuation = 1.0
		synchronized(sampleStack) {
			sampleStack.remove(e.client)
		}
		super.unbindClient(e.client)
	}

	override fun processConnection(c: AbstractClient) {
		val client = c as WSClient
		synchronized(sampleStack) {
			sampleStack[client] = ArrayList<Array<Short>>()
		}
		super.bindClient(c)
		synchronized(sampleStack) {
			// This takes the same lock the tick holds while storing tickPause, so a wake-up cannot
			// slip between the tick's emptiness check and its suspension.
			tickPause?.resume(Unit)
			tickPause = null
		}
	}

	override fun processEvent(e: Event) {
		val binary = e.message.binaryContent
		if (binary.size() % 2 != 0L) /*pas le bon nombre de bytes/sample*/ {
			return
		}
		val sample = Array<Short>((binary.size() / 2).toInt()) { 0 }
		// A block is accepted only if it is exactly 8192 bytes.
		if (sample.size != sampleSize) { //todo supporter 2048 ?
			return
		}
		(binary as JVMMultiplateformBuffer).nativeBuffer().order(ByteOrder.LITTLE_ENDIAN)
		for (i in sample.indices) {
			sample[i] = binary.short
		}

		var queue: MutableList<Array<Short>>? = null
		synchronized(sampleStack) {
			queue = sampleStack[e.client]
		}
		if (queue == null) return
		synchronized(queue!!) {
			// Each queue holds at most three blocks. When a fourth block arrives, the oldest is
			// dropped, which keeps the delay bounded.
			if (queue!!.size > 2) queue!!.removeAt(0)
			queue!!.add(sample)
		}
	}

	internal suspend fun tick() {
		val startTime = System.currentTimeMillis()
		//Créer samples por combiner
		val mixesToSend = LinkedHashMap<WSClient, Message>()
		for (c in super.boundClientIterator()) {
			val client = c as WSClient
			// This sums, as Int so the total cannot overflow before clipping, the head block of
			// every other client's queue. The block is only read here, not removed.
			var mixedUnattenuatedSample = Array(sampleSize) { 0 }
			synchronized(sampleStack) {
				for (otherClient in sampleStack.keys) {
					if (otherClient == client) continue
					synchronized(sampleStack[otherClient]!!) {
						if (sampleStack[otherClient]?.size!! > 0) {
							val samp = sampleStack[otherClient]?.get(0)!!
							for (smpi in samp.indices) {
								mixedUnattenuatedSample[smpi] += samp[smpi].toInt()
							}
						}
					}
				}
			}
			var mixedSample = Array(sampleSize) { 0.toShort() }
			for (smpi in mixedUnattenuatedSample.indices) {
				// The gain is shared by all clients and changes sample by sample. For example, at
				// 1.0 a sum of 40000 is clipped to 32767, and the samples after it are scaled by
				// 0.9.
				mixedUnattenuatedSample[smpi] = ((mixedUnattenuatedSample[smpi] * atenuation)).toInt()
				if (mixedUnattenuatedSample[smpi] >= Short.MAX_VALUE) {
					mixedUnattenuatedSample[smpi] = Short.MAX_VALUE.toInt()
					// Every clipped sample lowers the gain for the rest of the mix, down to 0.1,
					// until a client closes.
					atenuation = maxOf(atenuation - 0.1, 0.1)
				} else if (mixedUnattenuatedSample[smpi] <= Short.MIN_VALUE) {
					mixedUnattenuatedSample[smpi] = Short.MIN_VALUE.toInt()
					atenuation = maxOf(atenuation - 0.1, 0.1)
				}
				mixedSample[smpi] = mixedUnattenuatedSample[smpi].toShort()
			}
			val msgBuffer = allocMultiplateformBuffer(mixedUnattenuatedSample.size * 2)
			(msgBuffer as JVMMultiplateformBuffer).nativeBuffer().order(ByteOrder.LITTLE_ENDIAN)
			for (insert in mixedSample) {
				msgBuffer.putShort(insert)
			}
			val msg = WSMessage(OpCode.BINARY)
			msg.add(msgBuffer)
			mixesToSend[client] = msg
		}
		//Retirer des samplestacks
		var everyoneReady = true
		// Heads are removed only after every mix is built, so all mixes in one tick use the same
		// blocks. everyoneReady stays true only if every queue still holds a block afterwards.
		synchronized(sampleStack) {
			for (queue in sampleStack.values) {
				synchronized(queue) {
					if (queue.size > 0) queue.removeAt(0)
					everyoneReady = everyoneReady && queue.size > 0
				}
			}
		}


		//Envoyer les samples
		for (en in mixesToSend) {
			en.key.send(en.value)
		}

		//Pause si personne
		if (super.boundClientListSize() == 0)
			suspendCoroutine<Unit> { c ->
				println("[WS] Nobody in room $idRoom, pausing coroutine")
				// A client that joined since the check resumes it at once.
				synchronized(sampleStack) {
					if (super.boundClientListSize() == 0) tickPause = c else c.resume(Unit)
				}
			}


		if(!everyoneReady){
			// The wait covers the rest of the 85 ms block. For example, a tick that took 10 ms
			// waits 75 ms.
			delay(maxOf(0L, tickDelay - (System.currentTimeMillis() - startTime)))
		}else{
			// With blocks already waiting, the tick only yields and then runs again at once.
			delay(0)
		}

	}


}
