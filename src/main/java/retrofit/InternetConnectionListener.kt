/*
 * Callback interface with a single notification for an unavailable internet connection.
 */
package retrofit

interface InternetConnectionListener {
    fun onInternetUnavailable()
}
