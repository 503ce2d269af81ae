/*
 * Metadata that describes Message to ObjectBox: entity id 5, its name, six properties with
 * ordinals, property ids and types, the id getter and the cursor factory. MessageCursor takes its
 * property ids from these fields, so a changed id here changes where each value is written.
 * Ordinals follow the field order, while the property ids need not: siteId has ordinal 1 but id 7.
 * __INSTANCE is declared before the Property fields that are built with it.
 */
package kg.onlinetaxi.db;

import io.objectbox.EntityInfo;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

/**
 * Properties of {@link Message}, e.g. for building queries.
 */
public final class Message_ implements EntityInfo<Message> {
  public static final String __DB_NAME = "Message";

  public static final int __ENTITY_ID = 5;

  public static final String __ENTITY_NAME = "Message";

  public static final Class<Message> __ENTITY_CLASS = Message.class;

  public static final CursorFactory<Message> __CURSOR_FACTORY = new MessageCursor.Factory();

  static final MessageIdGetter __ID_GETTER = new MessageIdGetter();

  public static final Message_ __INSTANCE = new Message_();

  public static final io.objectbox.Property<Message> id = new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

  /**
   * Ordinal 1 but property id 7; the cursor uses siteId.id, so this number decides where siteId is
   * stored, and no property here uses id 2.
   */
  public static final io.objectbox.Property<Message> siteId = new io.objectbox.Property<>(__INSTANCE, 1, 7, long.class, "siteId");

  public static final io.objectbox.Property<Message> message = new io.objectbox.Property<>(__INSTANCE, 2, 3, String.class, "message");

  public static final io.objectbox.Property<Message> fromAdmin = new io.objectbox.Property<>(__INSTANCE, 3, 4, boolean.class, "fromAdmin");

  public static final io.objectbox.Property<Message> createdAt = new io.objectbox.Property<>(__INSTANCE, 4, 5, Date.class, "createdAt");

  public static final io.objectbox.Property<Message> read = new io.objectbox.Property<>(__INSTANCE, 5, 6, boolean.class, "read");

  /**
   * Order follows the ordinals 0 to 5.
   */
  @SuppressWarnings("unchecked")
  public static final io.objectbox.Property<Message>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
      id,
      siteId,
      message,
      fromAdmin,
      createdAt,
      read
  };

  public static final io.objectbox.Property<Message> __ID_PROPERTY = id;

  static final class MessageIdGetter implements IdGetter<Message> {
    @Override
    public long getId(Message object) {
      // Returns the primitive field, 0 for an unsaved message.
      return object.id;
    }
  }

  @Override
  public Class<Message> getEntityClass() {
    return Message.class;
  }

  @Override
  public int getEntityId() {
    // Must stay equal to __ENTITY_ID.
    return 5;
  }

  @Override
  public String getEntityName() {
    return "Message";
  }

  @Override
  public io.objectbox.Property<Message>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public io.objectbox.Property<Message> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public IdGetter<Message> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<Message> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  @Override
  public String getDbName() {
    return "Message";
  }
}
