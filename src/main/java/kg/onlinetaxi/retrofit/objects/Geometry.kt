/*
 * Holds a single nullable selection string.
 */
package kg.onlinetaxi.retrofit.objects

data class Geometry(
    var selection: String?
)
