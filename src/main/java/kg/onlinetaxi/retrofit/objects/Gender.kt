/*
 * Gender choices; NOT_SET carries "OTHER" and ANY carries "ALL".
 */
package kg.onlinetaxi.retrofit.objects

enum class Gender(val g: String){
    MALE("MALE"),
    FEMALE("FEMALE"),
    NOT_SET("OTHER"),
    ANY("ALL")
}
