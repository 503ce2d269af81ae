/*
 * Generic reply with success flag plus optional message and error.
 */
package kg.onlinetaxi.retrofit.objects

data class DefaultApiResponse(
    val success: Boolean = false,
    val message: String?,
    val error: String?)
