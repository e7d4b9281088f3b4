/*
 * Declares an annotation that carries one name string and is kept at runtime, so it can be read by
 * reflection.
 */
package annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.RUNTIME)
annotation class JsName(val name : String)
