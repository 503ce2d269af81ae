/*
 * Writes ClientMessage objects into ObjectBox through their getters, in one collect call per put.
 * A null boxed id is sent as 0 so the store assigns a new one, which is written back with setId.
 * Null message, mtype, siteId or createdAt are left out by passing property id 0 for that slot,
 * and the two read flags are stored as 1 or 0.
 */
package kg.onlinetaxi.db;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
 * Cursor for {@link ClientMessage}.
 */
public final class ClientMessageCursor extends Cursor<ClientMessage> {
  private static final ClientMessage_.ClientMessageIdGetter ID_GETTER = ClientMessage_.__ID_GETTER;
  private static final int __ID_siteId = ClientMessage_.siteId.id;
  private static final int __ID_message = ClientMessage_.message.id;
  private static final int __ID_mtype = ClientMessage_.mtype.id;
  private static final int __ID_driverRead = ClientMessage_.driverRead.id;
  private static final int __ID_clientRead = ClientMessage_.clientRead.id;
  private static final int __ID_createdAt = ClientMessage_.createdAt.id;

  public ClientMessageCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, ClientMessage_.__INSTANCE, boxStore);
  }

  @Override
  public final long getId(ClientMessage entity) {
    return ID_GETTER.getId(entity);
  }

  @Override
  public final long put(ClientMessage entity) {
    // Boxed id: null is treated as 0 below, meaning a new object.
    Long id = entity.getId();
    String message = entity.getMessage();
    int __id2 = message != null ? __ID_message : 0;
    String mtype = entity.getMtype();
    int __id3 = mtype != null ? __ID_mtype : 0;
    Long siteId = entity.getSiteId();
    int __id4 = siteId != null ? __ID_siteId : 0;
    Date createdAt = entity.getCreatedAt();
    int __id6 = createdAt != null ? __ID_createdAt : 0;

    // Slots in order: message and mtype as text, then siteId, createdAt millis and the two flags
    // in the numeric slots; unused slots carry id 0.
    long __assignedId = collect313311(cursor, id != null ? id : 0, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
        __id2, message, __id3, mtype, 0, null, 0, null,
        __id4, __id4 != 0 ? siteId : 0, __id6, __id6 != 0 ? createdAt.getTime() : 0, __ID_driverRead, entity.getDriverRead() ? 1 : 0, __ID_clientRead, entity.getClientRead() ? 1 : 0,
        0, 0, 0, 0, 0, 0.0F, 0, 0.0);
    // Writing the assigned id back lets a later put update the same row instead of inserting
    // again.
    entity.setId(__assignedId);

    return __assignedId;
  }

  static final class Factory implements CursorFactory<ClientMessage> {
    @Override
    public Cursor<ClientMessage> createCursor(Transaction tx, long cursorHandle,
        BoxStore boxStoreForEntities) {
      return new ClientMessageCursor(tx, cursorHandle, boxStoreForEntities);
    }
  }
}
