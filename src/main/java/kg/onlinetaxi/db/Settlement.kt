package kg.onlinetaxi.db

/**
 * A city the driver can work in; siteId is the server's id, points its outline.
 */
class Settlement (
        var id: Long? = 0,
        var siteId: Int = 0,
        var title: String? = null,
        var points: String? = null,
        )
