/*
 * Holds a success flag, false unless given, and a Long id.
 */
package kg.onlinetaxi.retrofit.objects

data class MessageSentResponse(
    val success: Boolean = false,
    val id: Long
)
