package talnevo.Service

import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory

object AuthenticationService {
    /**
     * The user whose login token this is, or null.
     */
    fun checkToken(token: String): User? {
        val em = EntityManagerFactory.create()
        try {
            // The channels are fetched with the user, as the caller reads them once em is closed
            return em.createQuery("select u from User u left join fetch u.channels where u.token = :token", User::class.java)
                    .setParameter("token", token)
                    .resultList.firstOrNull()
        } finally {
            em.close()
        }
    }
}
