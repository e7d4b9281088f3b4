/*
 * Encodes text as UTF-8 bytes for frames and handshake replies.
 */
package talnevo.UTF8Encoding

fun encode(text: String): ByteArray = text.toByteArray(Charsets.UTF_8)
