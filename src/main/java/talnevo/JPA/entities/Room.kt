/*
 * JPA entity for a text or audio room in a channel, with the users connected to it and its
 * messages. Before a room is removed, its @PreRemove hook takes it out of each connected user's
 * room set.
 */
package talnevo.JPA.entities

import javax.persistence.CascadeType
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToMany
import javax.persistence.ManyToOne
import javax.persistence.OneToMany
import javax.persistence.PreRemove

@Entity
class Room {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0

    /**
     * 0 for a text room, 1 for an audio room.
     */
    var type: Int = 0

    @ManyToOne
    var channel: Channel? = null

    /**
     * User.room owns this join, so only changes made on that side reach the database.
     */
    @ManyToMany(mappedBy = "room")
    var connectedusers: MutableSet<User> = mutableSetOf()

    @OneToMany(mappedBy = "room", cascade = [CascadeType.REMOVE])
    var messages: MutableList<Message> = mutableListOf()

    @PreRemove
    fun disconnectUsers() {
        for (user in connectedusers)
            user.room.remove(this)
    }
}
