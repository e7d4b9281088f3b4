/*
 * Builds one factory for the "douscord" persistence unit when the object is first used. create
 * hands out a fresh EntityManager each time, and destroy closes the shared factory.
 */
package talnevo.JPA.services

import javax.persistence.EntityManager
import javax.persistence.Persistence

object EntityManagerFactory{
    private val emf : javax.persistence.EntityManagerFactory = Persistence.createEntityManagerFactory("douscord");

    fun create() : EntityManager {
        return emf.createEntityManager()
    }
    fun destroy(){
        emf.close()
    }
}
