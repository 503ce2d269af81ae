/*
 * Pairs a nullable meta and result, so callers must null-check both.
 */
package kg.onlinetaxi.retrofit.objects

data class TwoGisAddressResponse(
    var meta: MetaTyping?,
    var result: ResultTyping?
)
