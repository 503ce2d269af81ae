/*
 * Writes Tariff objects into the store. put sends the ten non-id values in three native collect
 * calls on the same cursor. The first call, flagged PUT_FLAG_FIRST, carries title, siteId,
 * all_driver and initial_price, and the second carries three more doubles. The last, flagged
 * PUT_FLAG_COMPLETE, carries the final three doubles and the id and returns the assigned id, so
 * the calls must stay in that order.
 */
package kg.onlinetaxi.db;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for entity "Tariff".
 */
public final class TariffCursor extends Cursor<Tariff> {
    static final class Factory implements CursorFactory<Tariff> {
        @Override
        public Cursor<Tariff> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new TariffCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    private static final Tariff_.TariffIdGetter ID_GETTER = Tariff_.__ID_GETTER;


    /**
     * Model property ids, read once from Tariff_ into static fields.
     */
    private final static int __ID_siteId = Tariff_.siteId.id;
    private final static int __ID_title = Tariff_.title.id;
    private final static int __ID_initial_price = Tariff_.initial_price.id;
    private final static int __ID_per_km_price = Tariff_.per_km_price.id;
    private final static int __ID_wait_min_price = Tariff_.wait_min_price.id;
    private final static int __ID_per_min_price = Tariff_.per_min_price.id;
    private final static int __ID_allowance = Tariff_.allowance.id;
    private final static int __ID_free_km = Tariff_.free_km.id;
    private final static int __ID_all_driver = Tariff_.all_driver.id;
    private final static int __ID_minimal_price = Tariff_.minimal_price.id;

    public TariffCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Tariff_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Tariff entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * @return The ID assigned to the entity.
     */
    @Override
    public final long put(Tariff entity) {
        String title = entity.title;
        // A null title is sent with 0 in place of its property id, like every unused slot.
        int __id2 = title != null ? __ID_title : 0;

        // all_driver is passed as 1 or 0; the id argument here is 0, and entity.id is passed only
        // in the final call.
        long __assignedId = collect313311(cursor, 0, PUT_FLAG_FIRST, __id2, title, 0, null, 0, null, 0, null, __ID_siteId, entity.siteId, __ID_all_driver,
                entity.all_driver ? 1 : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, __ID_initial_price, entity.initial_price);

        // Middle chunk with no flags; its return value is not used.
        collect002033(cursor, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, __ID_per_km_price, entity.per_km_price,
                __ID_wait_min_price, entity.wait_min_price, __ID_per_min_price, entity.per_min_price);

        // A new Tariff has id 0, for which the store assigns an id, and that value is returned.
        __assignedId = collect002033(cursor, entity.id, PUT_FLAG_COMPLETE, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, __ID_allowance, entity.allowance,
                __ID_free_km, entity.free_km, __ID_minimal_price, entity.minimal_price);
        // Storing it back lets a later put pass the same id.
        entity.id = __assignedId;
        return __assignedId;
    }
}
