/*
 * Register reply holding a success flag and a nullable auth token.
 */
package kg.onlinetaxi.retrofit.objects

data class AuthTokenResponse(
    val success: Boolean = false,
    val auth_token: String?
)
