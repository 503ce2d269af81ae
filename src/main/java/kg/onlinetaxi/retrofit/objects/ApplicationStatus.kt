/*
 * Three fixed status values, each carrying an identical string form.
 */
package kg.onlinetaxi.retrofit.objects

enum class ApplicationStatus(val s: String){
    PENDING("PENDING"),
    ACCEPTED("ACCEPTED"),
    DECLINED("DECLINED")
}
