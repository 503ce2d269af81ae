/*
 * Describes the Settlement entity to ObjectBox: its name, store name, entity id and a Property for
 * each of id, siteId, title and points. The EntityInfo getters return these static fields.
 * SettlementCursor reads its property ids from here and uses the id getter in getId.
 */
package kg.onlinetaxi.db;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "Settlement". Can be used for QueryBuilder and for referencing DB names.
 */
public final class Settlement_ implements EntityInfo<Settlement> {

    public static final String __ENTITY_NAME = "Settlement";

    public static final String __DB_NAME = "Settlement";

    /**
     * Must match the id 8 that MyObjectBox.buildEntitySettlement gives Settlement.
     */
    public static final int __ENTITY_ID = 8;

    public static final Class<Settlement> __ENTITY_CLASS = Settlement.class;

    public static final CursorFactory<Settlement> __CURSOR_FACTORY = new SettlementCursor.Factory();

    static final SettlementIdGetter __ID_GETTER = new SettlementIdGetter();

    /**
     * Declared before the Property fields, which pass it to their constructors; static fields
     * initialize in textual order, so moving it lower would hand them null.
     */
    public final static Settlement_ __INSTANCE = new Settlement_();

    public final static Property<Settlement> id = new Property<Settlement>(__INSTANCE, 0, 1, Long.class, "id", true, "id");

    /**
     * Ordinal 1, its position in __ALL_PROPERTIES, but property id 4 as in the model; title and
     * points have ids 2 and 3.
     */
    public final static Property<Settlement> siteId = new Property<Settlement>(__INSTANCE, 1, 4, int.class, "siteId");

    public final static Property<Settlement> title = new Property<Settlement>(__INSTANCE, 2, 2, String.class, "title");

    public final static Property<Settlement> points = new Property<Settlement>(__INSTANCE, 3, 3, String.class, "points");

    /**
     * Order follows the ordinals 0 to 3, not the property ids.
     */
    public final static Property<Settlement>[] __ALL_PROPERTIES = new Property[]{
        id,
        siteId,
        title,
        points
    };

    public final static Property<Settlement> __ID_PROPERTY = id;

    @Override
    public Class<Settlement> getEntityClass() {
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
    public Property<Settlement>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Settlement> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Settlement> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Settlement> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    static final class SettlementIdGetter implements IdGetter<Settlement> {
        @Override
        public long getId(Settlement object) {
            Long id = object.getId();
            // A null id, as on a Settlement not yet stored, is reported as 0.
            return id != null ? id : 0;
        }
    }

}
