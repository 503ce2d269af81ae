/*
 * Describes the MyAddresses entity to ObjectBox: its name, store name, entity id and a Property
 * for each of id, title, lat and lon. The BoxStore reads these through the EntityInfo getters,
 * which return the static fields. It uses the cursor factory to write objects and the id getter to
 * read their ids, and the Property objects can also be used to build queries.
 */
package kg.onlinetaxi.db;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "MyAddresses". Can be used for QueryBuilder and for referencing DB names.
 */
public final class MyAddresses_ implements EntityInfo<MyAddresses> {

    public static final String __ENTITY_NAME = "MyAddresses";

    public static final String __DB_NAME = "MyAddresses";

    /**
     * Must equal the id that MyObjectBox.buildEntityMyAddresses gives "MyAddresses", which is 6.
     */
    public static final int __ENTITY_ID = 6;

    public static final Class<MyAddresses> __ENTITY_CLASS = MyAddresses.class;

    public static final CursorFactory<MyAddresses> __CURSOR_FACTORY = new MyAddressesCursor.Factory();

    static final MyAddressesIdGetter __ID_GETTER = new MyAddressesIdGetter();

    /**
     * Declared before the Property fields because static fields initialize in textual order;
     * placed after them, each Property would receive null.
     */
    public final static MyAddresses_ __INSTANCE = new MyAddresses_();

    /**
     * The second number is the ordinal, the position in __ALL_PROPERTIES; the third is the model
     * property id, 1 to 4 here as in buildEntityMyAddresses.
     */
    public final static Property<MyAddresses> id = new Property<MyAddresses>(__INSTANCE, 0, 1, Long.class, "id", true, "id");

    public final static Property<MyAddresses> title = new Property<MyAddresses>(__INSTANCE, 1, 2, String.class, "title");

    public final static Property<MyAddresses> lat = new Property<MyAddresses>(__INSTANCE, 2, 3, double.class, "lat");

    public final static Property<MyAddresses> lon = new Property<MyAddresses>(__INSTANCE, 3, 4, double.class, "lon");

    public final static Property<MyAddresses>[] __ALL_PROPERTIES = new Property[]{
        id,
        title,
        lat,
        lon
    };

    public final static Property<MyAddresses> __ID_PROPERTY = id;

    @Override
    public Class<MyAddresses> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<MyAddresses>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<MyAddresses> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<MyAddresses> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<MyAddresses> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    static final class MyAddressesIdGetter implements IdGetter<MyAddresses> {
        @Override
        public long getId(MyAddresses object) {
            Long id = object.getId();
            // A MyAddresses with a null id, such as one not yet stored, reports id 0.
            return id != null ? id : 0;
        }
    }

}
