/*
 * Four fixed states, each carrying a string s equal to its own name.
 */
package kg.onlinetaxi.retrofit.objects

enum class Status(val s: String) {
    PENDING("PENDING"),
    ACCEPTED("ACCEPTED"),
    DECLINED("DECLINED"),
    ORGANIZER("ORGANIZER")
}
