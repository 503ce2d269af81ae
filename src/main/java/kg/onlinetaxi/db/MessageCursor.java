/*
 * Writes Message objects into ObjectBox with one collect call per put. siteId and both flags are
 * primitives and always written, booleans as 1 or 0; message text and createdAt are skipped by
 * passing property id 0 when they are null. The id from the store is written back to the entity.
 */
package kg.onlinetaxi.db;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
 * Cursor for {@link Message}.
 */
public final class MessageCursor extends Cursor<Message> {
  private static final Message_.MessageIdGetter ID_GETTER = Message_.__ID_GETTER;
  private static final int __ID_siteId = Message_.siteId.id;
  private static final int __ID_message = Message_.message.id;
  private static final int __ID_fromAdmin = Message_.fromAdmin.id;
  private static final int __ID_createdAt = Message_.createdAt.id;
  private static final int __ID_read = Message_.read.id;

  public MessageCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, Message_.__INSTANCE, boxStore);
  }

  @Override
  public final long getId(Message entity) {
    return ID_GETTER.getId(entity);
  }

  @Override
  public final long put(Message entity) {
    String message = entity.message;
    // Null text gets property id 0 so its slot is skipped.
    int __id2 = message != null ? __ID_message : 0;
    Date createdAt = entity.createdAt;
    int __id3 = createdAt != null ? __ID_createdAt : 0;

    // Text goes in the first string slot; siteId, createdAt millis, fromAdmin and read fill the
    // numeric slots, with the remaining slots given id 0.
    long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
        __id2, message, 0, null, 0, null, 0, null,
        __ID_siteId, entity.siteId, __id3, __id3 != 0 ? createdAt.getTime() : 0, __ID_fromAdmin, entity.fromAdmin ? 1 : 0, __ID_read, entity.read ? 1 : 0,
        0, 0, 0, 0, 0, 0.0F, 0, 0.0);
    // An id of 0 on entry gets a new id; storing it back makes the next put an update.
    entity.id = __assignedId;

    return __assignedId;
  }

  static final class Factory implements CursorFactory<Message> {
    @Override
    public Cursor<Message> createCursor(Transaction tx, long cursorHandle,
        BoxStore boxStoreForEntities) {
      return new MessageCursor(tx, cursorHandle, boxStoreForEntities);
    }
  }
}
