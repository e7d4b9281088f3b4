/*
 * Registry of audio room listeners, keyed by room id, shared process-wide.
 */
package talnevo.Collections

import talnevo.Listeners.WS.AudioChannelListener

object AudioChannelListenerCollection {
    val listeners : HashMap<Int, AudioChannelListener> = hashMapOf()
}
