package kg.onlinetaxi.retrofit.objects

/**
 * One place of a PlacesResponse page.
 */
data class Place(
    val name: String?
)
