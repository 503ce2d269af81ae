/*
 * Metadata that describes BalanceHistoryItem to ObjectBox: entity id 4, its name, its six
 * properties with ordinals, property ids and Java types, the id getter and the cursor factory.
 * BalanceHistoryItemCursor reads the property ids from here, and queries can use the Property
 * fields. __INSTANCE is declared before the Property fields because each Property is built with
 * it, and static fields are initialised in declaration order.
 */
package kg.onlinetaxi.db;

import io.objectbox.EntityInfo;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

/**
 * Properties of {@link BalanceHistoryItem}, e.g. for building queries.
 */
public final class BalanceHistoryItem_ implements EntityInfo<BalanceHistoryItem> {
  public static final String __DB_NAME = "BalanceHistoryItem";

  public static final int __ENTITY_ID = 4;

  public static final String __ENTITY_NAME = "BalanceHistoryItem";

  public static final Class<BalanceHistoryItem> __ENTITY_CLASS = BalanceHistoryItem.class;

  public static final CursorFactory<BalanceHistoryItem> __CURSOR_FACTORY = new BalanceHistoryItemCursor.Factory();

  static final BalanceHistoryItemIdGetter __ID_GETTER = new BalanceHistoryItemIdGetter();

  public static final BalanceHistoryItem_ __INSTANCE = new BalanceHistoryItem_();

  /**
   * Arguments are entity info, ordinal, property id, Java type, name, an id flag and the database
   * name; ordinal 0 with the flag set makes this the id property.
   */
  public static final io.objectbox.Property<BalanceHistoryItem> id = new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

  /**
   * Stored as int.class, with the converter and enum class named so the store maps Status to and
   * from its code.
   */
  public static final io.objectbox.Property<BalanceHistoryItem> status = new io.objectbox.Property<>(__INSTANCE, 1, 2, int.class, "status", false, "status", BalanceHistoryItem.StatusConverter.class, BalanceHistoryItem.Status.class);

  public static final io.objectbox.Property<BalanceHistoryItem> explainText = new io.objectbox.Property<>(__INSTANCE, 2, 3, String.class, "explainText");

  public static final io.objectbox.Property<BalanceHistoryItem> summ = new io.objectbox.Property<>(__INSTANCE, 3, 4, String.class, "summ");

  public static final io.objectbox.Property<BalanceHistoryItem> date = new io.objectbox.Property<>(__INSTANCE, 4, 5, Date.class, "date");

  public static final io.objectbox.Property<BalanceHistoryItem> tariff_id = new io.objectbox.Property<>(__INSTANCE, 5, 6, int.class, "tariff_id");

  /**
   * Order matches the ordinals 0 to 5 given to each property.
   */
  @SuppressWarnings("unchecked")
  public static final io.objectbox.Property<BalanceHistoryItem>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
      id,
      status,
      explainText,
      summ,
      date,
      tariff_id
  };

  public static final io.objectbox.Property<BalanceHistoryItem> __ID_PROPERTY = id;

  static final class BalanceHistoryItemIdGetter implements IdGetter<BalanceHistoryItem> {
    @Override
    public long getId(BalanceHistoryItem object) {
      // Returns the raw field, so an unsaved entity reports 0.
      return object.id;
    }
  }

  @Override
  public Class<BalanceHistoryItem> getEntityClass() {
    return BalanceHistoryItem.class;
  }

  @Override
  public int getEntityId() {
    // Same value as __ENTITY_ID; both must agree.
    return 4;
  }

  @Override
  public String getEntityName() {
    return "BalanceHistoryItem";
  }

  @Override
  public io.objectbox.Property<BalanceHistoryItem>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public io.objectbox.Property<BalanceHistoryItem> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public IdGetter<BalanceHistoryItem> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<BalanceHistoryItem> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  @Override
  public String getDbName() {
    return "BalanceHistoryItem";
  }
}
