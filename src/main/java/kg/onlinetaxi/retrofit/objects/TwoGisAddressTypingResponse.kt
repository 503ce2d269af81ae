/*
 * Has the same nullable meta and result shape as TwoGisAddressResponse.
 */
package kg.onlinetaxi.retrofit.objects

data class TwoGisAddressTypingResponse(
    var meta: MetaTyping?,
    var result: ResultTyping?
)
