package talnevo.Service

import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory

object AuthenticationService {
    /**
     * The user whose login token this is, or null.
     */
    fun checkToken(token: String): User? = EntityManagerFactory.create()
            .createQuery("select u from User u where u.token = :token", User::class.java)
            .setParameter("token", token)
            .resultList.firstOrNull()
}
