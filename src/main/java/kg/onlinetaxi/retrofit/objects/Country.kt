/*
 * Country record whose phoneCode() turns a null phone_code into empty text.
 */
package kg.onlinetaxi.retrofit.objects

class Country(
    val id: Int,
    val name: String,
    val phone_code: String?
){
    fun phoneCode() = phone_code ?: ""
}
