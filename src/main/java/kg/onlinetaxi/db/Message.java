/*
 * ObjectBox entity for a message linked to a siteId, holding its text, whether it came from an
 * admin, its creation time and a read flag. id stays 0 until a put assigns one.
 */
package kg.onlinetaxi.db;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.util.Date;

@Entity
public class Message {
    @Id
    public long id;

    public long siteId;

    public String message;

    public boolean fromAdmin = false;
    /**
     * Defaults to the time of construction, but both value constructors replace it with the passed
     * date, which may be null.
     */
    public Date createdAt = new Date();
    public boolean read = false;

    public Message() {
    }

    public Message(long siteId, String message, boolean fromAdmin, Date createdAt) {
        this.siteId = siteId;
        this.message = message;
        this.fromAdmin = fromAdmin;
        this.createdAt = createdAt;
    }

    public Message(long siteId, String message, boolean fromAdmin, Date createdAt, boolean read) {
        this.siteId = siteId;
        this.message = message;
        this.fromAdmin = fromAdmin;
        this.createdAt = createdAt;
        this.read = read;
    }
}
