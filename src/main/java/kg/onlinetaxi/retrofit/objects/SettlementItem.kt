/*
 * Like Settlement plus created_at and updated_at strings; only id is non-null here.
 */
package kg.onlinetaxi.retrofit.objects

data class SettlementItem(
    var created_at: String?,
    var id: Int,
    var name: String?,
    var points: String?,
    var updated_at: String?
)
