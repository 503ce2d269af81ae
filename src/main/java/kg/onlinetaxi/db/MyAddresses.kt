package kg.onlinetaxi.db

/**
 * A saved "orders on my way" destination (point B), newest first by id.
 */
class MyAddresses (
        var id: Long? = 0,
        var title: String? = null,
        var lat: Double = 0.0,
        var lon: Double = 0.0,
        )
