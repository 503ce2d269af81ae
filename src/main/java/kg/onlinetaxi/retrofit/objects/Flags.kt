/*
 * Wrapper for a single nullable is_default flag, used by AdmDiv.
 */
package kg.onlinetaxi.retrofit.objects

data class Flags(
    var is_default: Boolean?
)
