/*
 * Metadata that describes ClientMessage to ObjectBox: entity id 7, its name, seven properties with
 * ordinals, ids and types, the id getter and the cursor factory. ClientMessageCursor reads
 * property ids from these fields, and they serve for queries. The id is a boxed Long, so the id
 * getter maps a missing id to 0, the value ObjectBox treats as not yet stored. __INSTANCE precedes
 * the Property fields because each is built with it.
 */
package kg.onlinetaxi.db;

import io.objectbox.EntityInfo;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

/**
 * Properties of {@link ClientMessage}, e.g. for building queries.
 */
public final class ClientMessage_ implements EntityInfo<ClientMessage> {
  public static final String __DB_NAME = "ClientMessage";

  public static final int __ENTITY_ID = 7;

  public static final String __ENTITY_NAME = "ClientMessage";

  public static final Class<ClientMessage> __ENTITY_CLASS = ClientMessage.class;

  public static final CursorFactory<ClientMessage> __CURSOR_FACTORY = new ClientMessageCursor.Factory();

  static final ClientMessageIdGetter __ID_GETTER = new ClientMessageIdGetter();

  public static final ClientMessage_ __INSTANCE = new ClientMessage_();

  /**
   * Long.class rather than long: the entity keeps a nullable id.
   */
  public static final io.objectbox.Property<ClientMessage> id = new io.objectbox.Property<>(__INSTANCE, 0, 1, Long.class, "id", true, "id");

  public static final io.objectbox.Property<ClientMessage> siteId = new io.objectbox.Property<>(__INSTANCE, 1, 2, Long.class, "siteId");

  public static final io.objectbox.Property<ClientMessage> message = new io.objectbox.Property<>(__INSTANCE, 2, 3, String.class, "message");

  public static final io.objectbox.Property<ClientMessage> mtype = new io.objectbox.Property<>(__INSTANCE, 3, 4, String.class, "mtype");

  /**
   * The two read flags are boolean properties; the cursor stores them as 1 or 0.
   */
  public static final io.objectbox.Property<ClientMessage> driverRead = new io.objectbox.Property<>(__INSTANCE, 4, 5, boolean.class, "driverRead");

  public static final io.objectbox.Property<ClientMessage> clientRead = new io.objectbox.Property<>(__INSTANCE, 5, 6, boolean.class, "clientRead");

  public static final io.objectbox.Property<ClientMessage> createdAt = new io.objectbox.Property<>(__INSTANCE, 6, 7, Date.class, "createdAt");

  /**
   * Order matches ordinals 0 to 6, from id to createdAt.
   */
  @SuppressWarnings("unchecked")
  public static final io.objectbox.Property<ClientMessage>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
      id,
      siteId,
      message,
      mtype,
      driverRead,
      clientRead,
      createdAt
  };

  public static final io.objectbox.Property<ClientMessage> __ID_PROPERTY = id;

  static final class ClientMessageIdGetter implements IdGetter<ClientMessage> {
    @Override
    public long getId(ClientMessage object) {
      Long id = object.getId();
      // A null id reads as 0, the same as an unsaved object.
      return id != null ? id : 0;
    }
  }

  @Override
  public Class<ClientMessage> getEntityClass() {
    return ClientMessage.class;
  }

  @Override
  public int getEntityId() {
    // Must stay equal to __ENTITY_ID.
    return 7;
  }

  @Override
  public String getEntityName() {
    return "ClientMessage";
  }

  @Override
  public io.objectbox.Property<ClientMessage>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public io.objectbox.Property<ClientMessage> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public IdGetter<ClientMessage> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<ClientMessage> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  @Override
  public String getDbName() {
    return "ClientMessage";
  }
}
