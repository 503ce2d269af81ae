/*
 * Wraps a nullable list of SettlementItem entries with a nullable status string.
 */
package kg.onlinetaxi.retrofit.objects

data class SettlementsResponse(
    var data: List<SettlementItem>?,
    var status: String?
)
