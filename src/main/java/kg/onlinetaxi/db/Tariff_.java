/*
 * Describes the Tariff entity to ObjectBox: its names, numeric entity id, cursor factory, id
 * getter and one Property per persisted field. Queries elsewhere filter on these Property
 * constants, as AvailableOrdersFragment does with Tariff_.siteId in equal(...). The overridden
 * getters hand out the same static objects every time. All state is static and final and is built
 * once, when the class loads.
 */
package kg.onlinetaxi.db;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class Tariff_ implements EntityInfo<Tariff> {

    public final static String __DB_NAME = "Tariff";

    public final static int __ENTITY_ID = 2;

    public final static String __ENTITY_NAME = "Tariff";

    public final static Class<Tariff> __ENTITY_CLASS = Tariff.class;

    public final static CursorFactory<Tariff> __CURSOR_FACTORY = new TariffCursor.Factory();

    final static TariffIdGetter __ID_GETTER = new TariffIdGetter();

    /**
     * __INSTANCE is created before the Property fields below because each of them passes it as its
     * owning entity, and static initializers run in text order.
     */
    public final static Tariff_ __INSTANCE = new Tariff_();

    /**
     * Arguments are the owning entity, an ordinal, a separate property id, the Java type and the
     * name. Ordinals 0 to 10 follow the order of __ALL_PROPERTIES, but the ids do not: title has
     * ordinal 2 and id 7, so one can't be derived from the other. Only id passes true, which marks
     * it as the ID property, and also gives its database name.
     */
    public final static Property<Tariff> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<Tariff> siteId = new Property<>(__INSTANCE, 1, 2, int.class, "siteId");

    public final static Property<Tariff> title = new Property<>(__INSTANCE, 2, 7, String.class, "title");

    public final static Property<Tariff> initial_price = new Property<>(__INSTANCE, 3, 3, double.class, "initial_price");

    public final static Property<Tariff> per_km_price = new Property<>(__INSTANCE, 4, 4, double.class, "per_km_price");

    public final static Property<Tariff> wait_min_price = new Property<>(__INSTANCE, 5, 8, double.class, "wait_min_price");

    public final static Property<Tariff> per_min_price = new Property<>(__INSTANCE, 6, 5, double.class, "per_min_price");

    public final static Property<Tariff> allowance = new Property<>(__INSTANCE, 7, 9, double.class, "allowance");

    public final static Property<Tariff> free_km = new Property<>(__INSTANCE, 8, 10, double.class, "free_km");

    public final static Property<Tariff> all_driver = new Property<>(__INSTANCE, 9, 11, boolean.class, "all_driver");

    public final static Property<Tariff> minimal_price = new Property<>(__INSTANCE, 10, 12, double.class, "minimal_price");

    /**
     * The suppression is needed because Java cannot create a generic array; the raw Property array
     * holds only Property<Tariff> values.
     */
    @SuppressWarnings("unchecked")
    public final static Property<Tariff>[] __ALL_PROPERTIES = new Property[]{
            id,
            siteId,
            title,
            initial_price,
            per_km_price,
            wait_min_price,
            per_min_price,
            allowance,
            free_km,
            all_driver,
            minimal_price
    };

    public final static Property<Tariff> __ID_PROPERTY = id;

    @Override
    public Class<Tariff> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Property<Tariff>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Tariff> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Tariff> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Tariff> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /**
     * Returns the Tariff's id field directly and is the getter handed out by getIdGetter.
     */
    static final class TariffIdGetter implements IdGetter<Tariff> {
        @Override
        public long getId(Tariff object) {
            return object.id;
        }
    }

}
