/*
 * Writes MyAddresses objects, with a title and latitude and longitude, into ObjectBox. Each put
 * makes two collect calls: the first, flagged PUT_FLAG_FIRST, carries the title and lat; the
 * second, flagged PUT_FLAG_COMPLETE, carries lon and the real id and returns the id assigned by
 * the store. The returned id is written back with setId. A null title is left out by passing
 * property id 0.
 */
package kg.onlinetaxi.db;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for {@link MyAddresses}.
 */
public final class MyAddressesCursor extends Cursor<MyAddresses> {
  private static final MyAddresses_.MyAddressesIdGetter ID_GETTER = MyAddresses_.__ID_GETTER;
  private static final int __ID_title = MyAddresses_.title.id;
  private static final int __ID_lat = MyAddresses_.lat.id;
  private static final int __ID_lon = MyAddresses_.lon.id;

  public MyAddressesCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, MyAddresses_.__INSTANCE, boxStore);
  }

  @Override
  public final long getId(MyAddresses entity) {
    return ID_GETTER.getId(entity);
  }

  @Override
  public final long put(MyAddresses entity) {
    String title = entity.getTitle();
    // Null title gets property id 0 so its slot is skipped.
    int __id2 = title != null ? __ID_title : 0;

    // only one double fits per call, so the entity is written in two parts
    collect313311(cursor, 0L, PUT_FLAG_FIRST,
        __id2, title, 0, null, 0, null, 0, null,
        0, 0L, 0, 0L, 0, 0L,
        0, 0, 0, 0, 0, 0,
        0, 0.0F, __ID_lat, entity.getLat());
    // A null boxed id is sent as 0L, meaning a new object.
    Long id = entity.getId();
    // Only this completing call passes the entity's id, and its result is the id that is returned
    // and written back.
    long __assignedId = collect313311(cursor, id != null ? id : 0L, PUT_FLAG_COMPLETE,
        0, null, 0, null, 0, null, 0, null,
        0, 0L, 0, 0L, 0, 0L,
        0, 0, 0, 0, 0, 0,
        0, 0.0F, __ID_lon, entity.getLon());
    entity.setId(__assignedId);

    return __assignedId;
  }

  static final class Factory implements CursorFactory<MyAddresses> {
    @Override
    public Cursor<MyAddresses> createCursor(Transaction tx, long cursorHandle,
        BoxStore boxStoreForEntities) {
      return new MyAddressesCursor(tx, cursorHandle, boxStoreForEntities);
    }
  }
}
