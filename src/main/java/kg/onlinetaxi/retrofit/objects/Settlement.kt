/*
 * Holds a settlement's id, name and points string; all three are non-null.
 */
package kg.onlinetaxi.retrofit.objects

data class Settlement(
    var id: Int,
    var name: String,
    var points: String
)
