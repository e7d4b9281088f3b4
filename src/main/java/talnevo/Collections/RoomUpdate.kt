package talnevo.Collections

import talnevo.JPA.entities.Message

/**
 * The room to send in full (-1 or -2: every room) and its new messages.
 */
class RoomUpdate(val rid: Int) {
    val messages: MutableList<Message> = mutableListOf()
}
