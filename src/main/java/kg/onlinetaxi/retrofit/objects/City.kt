/*
 * City with a numeric id, a name and its Country.
 */
package kg.onlinetaxi.retrofit.objects

class City (
    val id: Int,
    val name: String,
    val country: Country
)
