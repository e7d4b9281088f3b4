/*
 * JPA entity for one chat message, written by a user in a room, with its content stored as a large
 * object.
 */
package talnevo.JPA.entities

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Lob
import javax.persistence.ManyToOne

/**
 * Because every parameter has a default, Kotlin also generates the no-argument constructor that
 * JPA needs.
 */
@Entity
class Message(@Lob var content: String = "", @ManyToOne var room: Room? = null, @ManyToOne var user: User? = null) {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Int = 0
}
