/*
 * Pairs a nullable list of ItemTyping entries with a nullable total count.
 */
package kg.onlinetaxi.retrofit.objects

data class Result(
        var items: List<ItemTyping>?,
        var total: Int?
)
