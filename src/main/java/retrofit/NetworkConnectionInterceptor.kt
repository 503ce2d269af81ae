package retrofit

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * Fails a call with an IOException, after telling onInternetUnavailable, when the device is offline.
 */
abstract class NetworkConnectionInterceptor : Interceptor {
    abstract fun isInternetAvailable(): Boolean

    abstract fun onInternetUnavailable()

    override fun intercept(chain: Interceptor.Chain): Response {
        if (!isInternetAvailable()) {
            onInternetUnavailable()
            throw IOException("No internet connection")
        }
        return chain.proceed(chain.request())
    }
}
