/*
 * Plain class, not a data class, so equality compares references; only imageUrl is nullable.
 */
package kg.onlinetaxi.retrofit.objects

class Sport(
    val id: Int,
    val name: String,
    val playerType: String,
    val imageUrl: String?
)
