/*
 * Pairs a success flag, false unless given, with a list of Message rows.
 */
package kg.onlinetaxi.retrofit.objects

import kg.onlinetaxi.db.Message

data class MessagesResponse(
    val success: Boolean = false,
    val messages: List<Message>
)
