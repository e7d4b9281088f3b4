/*
 * JPA entity for a user, with a login token, the rooms they are connected to, their channels and
 * their messages. Removing a user also removes their messages, and the @PreRemove hook first takes
 * the user out of each channel's member list.
 */
package talnevo.JPA.entities

import javax.persistence.CascadeType
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToMany
import javax.persistence.OneToMany
import javax.persistence.PreRemove

@Entity
class User {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0

    /**
     * The login token.
     */
    var token: String = ""

    /**
     * The rooms the user is in.
     */
    @ManyToMany
    var room: MutableSet<Room> = mutableSetOf()

    /**
     * Channel.users owns this join, so edits made only here are not stored.
     */
    @ManyToMany(mappedBy = "users")
    var channels: MutableList<Channel> = mutableListOf()

    @OneToMany(mappedBy = "user", cascade = [CascadeType.REMOVE])
    var messages: MutableList<Message> = mutableListOf()

    @PreRemove
    fun leaveChannels() {
        for (channel in channels)
            channel.users.remove(this)
    }
}
