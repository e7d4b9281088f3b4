package talnevo.Listeners.Interop

import talnevo.Utils.jsonFromMessage
import talnevo.kWebSocket.Message.InteropMessage

/**
 * Hands each interop line, such as {"controller": "Channel", "action": "Create", "cid": 4}, to the
 * controller it names.
 */
class InteropDispatcher : (InteropMessage) -> Unit {
    val controllers : HashMap<String, InteropController> = hashMapOf()

    override fun invoke(message: InteropMessage) {
        val data = jsonFromMessage(message)
        val controller = controllers[data.getString("controller")]
        if (controller == null)
            println("[WS] Unknown interop controller " + data.getString("controller"))
        else
            controller.handleAction(data.getString("action"), data)
    }
}
