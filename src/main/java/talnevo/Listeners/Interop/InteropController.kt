package talnevo.Listeners.Interop

import org.json.JSONObject

/**
 * Handles what the web application says of one kind of thing: Create, Update or Delete.
 */
interface InteropController {
    fun handleAction(action: String, data : JSONObject)
}
