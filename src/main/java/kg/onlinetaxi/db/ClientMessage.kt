/*
 * Holds a message record with its type, separate driver and client read flags, and creation time.
 */
package kg.onlinetaxi.db

import java.util.Date

class ClientMessage (
        var id: Long? = 0,
        var siteId: Long? = 0,
        var message : String? = null,
        var mtype:String? = "to_driver",
        var driverRead:Boolean = false,
        var clientRead:Boolean = false,
        var createdAt:Date = Date(),
        )
