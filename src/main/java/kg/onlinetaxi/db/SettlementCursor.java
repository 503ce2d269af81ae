/*
 * Writes Settlement objects into the store. BoxStore obtains a cursor through Factory, and put
 * sends siteId, title, points and the id in one native collect313311 call, then stores the
 * returned id back on the object.
 */
package kg.onlinetaxi.db;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for entity "Settlement".
 */
public final class SettlementCursor extends Cursor<Settlement> {
    static final class Factory implements CursorFactory<Settlement> {
        @Override
        public Cursor<Settlement> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new SettlementCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    private static final Settlement_.SettlementIdGetter ID_GETTER = Settlement_.__ID_GETTER;


    /**
     * Model property ids, read once from Settlement_: 4 for siteId, 2 for title, 3 for points.
     */
    private final static int __ID_siteId = Settlement_.siteId.id;
    private final static int __ID_title = Settlement_.title.id;
    private final static int __ID_points = Settlement_.points.id;

    public SettlementCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Settlement_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Settlement entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * @return The ID assigned to the entity.
     */
    @Override
    public final long put(Settlement entity) {
        String title = entity.getTitle();
        // A null string is sent with 0 in place of its property id, the same value every unused
        // slot of the call carries.
        int __id2 = title != null ? __ID_title : 0;
        String points = entity.getPoints();
        int __id3 = points != null ? __ID_points : 0;


        Long id = entity.getId();
        // One call holds every value, so it carries both PUT_FLAG_FIRST and PUT_FLAG_COMPLETE; a
        // null id goes in as 0, as for a Settlement not yet stored.
        long __assignedId = collect313311(cursor, id != null ? id.longValue() : 0, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, __id2, title, __id3, points, 0, null, 0, null, __ID_siteId, entity.getSiteId(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        // After this, a later put of the same object passes this id instead of 0.
        entity.setId(__assignedId);
        return __assignedId;
    }
}
