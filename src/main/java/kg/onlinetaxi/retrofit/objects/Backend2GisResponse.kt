/*
 * Shared reply for address lookups and order status: data, success.
 */
package kg.onlinetaxi.retrofit.objects

data class Backend2GisResponse(
    var data: String?,
    var success: Boolean?
)
