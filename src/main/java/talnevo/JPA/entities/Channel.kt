/*
 * JPA entity for a channel, which owns its rooms and holds its members through a many-to-many
 * join.
 */
package talnevo.JPA.entities

import javax.persistence.CascadeType
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToMany
import javax.persistence.OneToMany

@Entity
class Channel {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0

    /**
     * Removing a channel removes its rooms, and each room's own cascade then removes that room's
     * messages.
     */
    @OneToMany(mappedBy = "channel", cascade = [CascadeType.REMOVE])
    var rooms: MutableList<Room> = mutableListOf()

    /**
     * The members, the first of them first.
     */
    @ManyToMany
    var users: MutableList<User> = mutableListOf()
}
