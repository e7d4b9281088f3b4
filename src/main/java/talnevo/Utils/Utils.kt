package talnevo.Utils

import javax.persistence.EntityManager
import org.json.JSONObject
import talnevo.kWebSocket.Clients.AbstractClient
import talnevo.kWebSocket.Message.Builder.buildTextMessage
import talnevo.kWebSocket.Message.Message

/**
 * Builds a JSONObject with the block as its receiver.
 */
fun json(init: JSONObject.() -> Unit): JSONObject {
    val json = JSONObject()
    json.init()
    return json
}

/**
 * The reply to a client's request: {"code": code, "message": message}.
 */
fun json(code: Int, message: String): JSONObject = json {
    put("code", code)
    put("message", message)
}

fun jsonFromMessage(message: Message): JSONObject = JSONObject(message.stringContent)

fun sendJSON(client: AbstractClient, json: JSONObject) = client.send(buildTextMessage(json.toString()))

/**
 * Runs the block on the EntityManager in one transaction and commits it.
 */
fun withTransaction(em: EntityManager, block: EntityManager.() -> Unit) {
    val transaction = em.transaction
    transaction.begin()
    try {
        em.block()
        transaction.commit()
    } finally {
        if (transaction.isActive)
            transaction.rollback()
    }
}

@JvmName("withTransactionOf")
fun EntityManager.withTransaction(block: EntityManager.() -> Unit) = withTransaction(this, block)
