/*
 * Holds one page of Place results with its paging counters; content may be null, while pageable
 * and sort stay untyped.
 */
package kg.onlinetaxi.retrofit.objects

data class PlacesResponse(
    val content: List<Place>?,
    val first: Boolean,
    val last: Boolean,
    val number: Int,
    val numberOfElements: Int,
    val pageable: Any,
    val size: Int,
    val sort: Any,
    val totalElements: Int,
    val totalPages: Int
)
