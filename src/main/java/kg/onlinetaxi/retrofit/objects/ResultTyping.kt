/*
 * Same shape as Result: a nullable ItemTyping list and a nullable total.
 */
package kg.onlinetaxi.retrofit.objects

data class ResultTyping(
    var items: List<ItemTyping>?,
    var total: Int?
)
