/*
 * Describes the app's six ObjectBox entities as a binary model and returns a BoxStoreBuilder that
 * combines that model with each entity's EntityInfo instance. getModel first records the highest
 * entity, index and relation ids in use. One helper per entity then declares its entity id and
 * uid, its last property id, and every property with its type, flags and, for indexed ones, an
 * index id. These numbers must stay in step with the EntityInfo classes, such as MyAddresses_ and
 * Settlement_, whose entity ids and property ids repeat the values given here.
 */
package kg.onlinetaxi.db;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;
import io.objectbox.model.EntityFlags;
import io.objectbox.model.PropertyFlags;
import io.objectbox.model.PropertyType;

public class MyObjectBox {

    /**
     * Registers the EntityInfo of every entity built in getModel, in the same order, so the store
     * can create cursors and read ids for each type.
     */
    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(Message_.__INSTANCE);
        builder.entity(ClientMessage_.__INSTANCE);
        builder.entity(MyAddresses_.__INSTANCE);
        builder.entity(BalanceHistoryItem_.__INSTANCE);
        builder.entity(Settlement_.__INSTANCE);
        builder.entity(Tariff_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // 8 and its uid are Settlement's, the highest entity id built below; index id 5 is the
        // index on Settlement.siteId, the highest of the four index ids used; relation id 0
        // because no entity declares a relation.
        modelBuilder.lastEntityId(8, 3238041657565750868L);
        modelBuilder.lastIndexId(5, 6260811272762844812L);
        modelBuilder.lastRelationId(0, 0L);

        buildEntityMessage(modelBuilder);
        buildEntityClientMessage(modelBuilder);
        buildEntityMyAddresses(modelBuilder);
        buildEntityBalanceHistoryItem(modelBuilder);
        buildEntitySettlement(modelBuilder);
        buildEntityTariff(modelBuilder);
        return modelBuilder.build();
    }

    private static void buildEntityMessage(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Message");
        // Property ids need not be consecutive or follow field order: the last property id is 7,
        // which belongs to siteId, and no property uses id 2.
        entityBuilder.id(5, 2926955604449359394L).lastPropertyId(7, 6448200048689870542L);
        // Objects are created with the no-arg constructor and then filled field by field;
        // BalanceHistoryItem and Tariff get the same flag.
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);
        // Only ID, without NON_PRIMITIVE_TYPE, so this id is a primitive long, as Tariff's is;
        // ClientMessage, MyAddresses and Settlement use a boxed Long.
        entityBuilder.property("id", PropertyType.Long).id(1, 6739878275573398527L).flags(PropertyFlags.ID);
        // NOT_NULL together with INDEXED and UNIQUE: siteId is a primitive value, and the store
        // allows at most one Message per siteId, looked up through index 3.
        entityBuilder.property("siteId", PropertyType.Long).id(7, 6448200048689870542L).flags(PropertyFlags.NOT_NULL | PropertyFlags.INDEXED | PropertyFlags.UNIQUE)
            .indexId(3, 6417982218313870313L);
        entityBuilder.property("message", PropertyType.String).id(3, 4888289193287550940L);
        entityBuilder.property("fromAdmin", PropertyType.Bool).id(4, 7376921711242405064L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("createdAt", PropertyType.Date).id(5, 6394292387019216336L);
        entityBuilder.property("read", PropertyType.Bool).id(6, 8440152696422487374L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();
    }

    private static void buildEntityClientMessage(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("ClientMessage");
        entityBuilder.id(7, 6236846737983231265L).lastPropertyId(7, 1090800997030135284L);
        entityBuilder.property("id", PropertyType.Long).id(1, 6156957907788249277L).flags(PropertyFlags.ID | PropertyFlags.NON_PRIMITIVE_TYPE);
        // Unlike Message, siteId here is a boxed, nullable Long, yet it still gets a unique index,
        // id 4.
        entityBuilder.property("siteId", PropertyType.Long).id(2, 6044562708891486368L).flags(PropertyFlags.NON_PRIMITIVE_TYPE | PropertyFlags.INDEXED | PropertyFlags.UNIQUE)
            .indexId(4, 5694424890782877536L);
        entityBuilder.property("message", PropertyType.String).id(3, 3916669108946085006L);
        entityBuilder.property("mtype", PropertyType.String).id(4, 8666304236988560390L);
        entityBuilder.property("driverRead", PropertyType.Bool).id(5, 1209483968602690646L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("clientRead", PropertyType.Bool).id(6, 1907375592970147984L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("createdAt", PropertyType.Date).id(7, 1090800997030135284L);
        entityBuilder.entityDone();
    }

    private static void buildEntityMyAddresses(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("MyAddresses");
        entityBuilder.id(6, 7886038904004511193L).lastPropertyId(4, 5862317664389781324L);
        entityBuilder.property("id", PropertyType.Long).id(1, 5395164724509197905L).flags(PropertyFlags.ID | PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("title", PropertyType.String).id(2, 3932867195610670462L);
        // NOT_NULL doubles, matching the primitive double.class used for lat and lon in
        // MyAddresses_.
        entityBuilder.property("lat", PropertyType.Double).id(3, 7421485597209218043L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("lon", PropertyType.Double).id(4, 5862317664389781324L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();
    }

    private static void buildEntityBalanceHistoryItem(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("BalanceHistoryItem");
        entityBuilder.id(4, 5668757162454651701L).lastPropertyId(6, 6242178873228898189L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);
        entityBuilder.property("id", PropertyType.Long).id(1, 7790097965519034220L).flags(PropertyFlags.ID);
        // status is a boxed Integer and may be null, while tariff_id is a primitive int; summ is
        // kept as a string, not as a number.
        entityBuilder.property("status", PropertyType.Int).id(2, 7377401248455040473L).flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("explainText", PropertyType.String).id(3, 8117490565233602935L);
        entityBuilder.property("summ", PropertyType.String).id(4, 6964323425029383825L);
        entityBuilder.property("date", PropertyType.Date).id(5, 7824946679709204423L);
        entityBuilder.property("tariff_id", PropertyType.Int).id(6, 6242178873228898189L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();
    }

    private static void buildEntitySettlement(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Settlement");
        entityBuilder.id(8, 3238041657565750868L).lastPropertyId(4, 3624032929012925172L);
        // Entity id 8 with the same uid that is passed to lastEntityId; siteId is listed first but
        // has property id 4, the last property id, so Settlement_.siteId uses id 4 while its
        // ordinal is 1.
        entityBuilder.property("id", PropertyType.Long).id(1, 847727639810627817L).flags(PropertyFlags.ID | PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("siteId", PropertyType.Int).id(4, 3624032929012925172L).flags(PropertyFlags.NOT_NULL | PropertyFlags.INDEXED | PropertyFlags.UNIQUE)
            .indexId(5, 6260811272762844812L);
        entityBuilder.property("title", PropertyType.String).id(2, 5725167042105749807L);
        entityBuilder.property("points", PropertyType.String).id(3, 3316296373087427989L);
        entityBuilder.entityDone();
    }

    private static void buildEntityTariff(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Tariff");
        // Property ids do not follow field order: title is 7, wait_min_price is 8, and
        // minimal_price holds 12, the last property id.
        entityBuilder.id(2, 3802117636877311653L).lastPropertyId(12, 2641496215183935839L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);
        entityBuilder.property("id", PropertyType.Long).id(1, 8099817125506431110L).flags(PropertyFlags.ID);
        // Unique index id 1 on siteId, so the store allows one Tariff per siteId.
        entityBuilder.property("siteId", PropertyType.Int).id(2, 6783477049138143256L).flags(PropertyFlags.NOT_NULL | PropertyFlags.INDEXED | PropertyFlags.UNIQUE)
            .indexId(1, 4985462329861479347L);
        entityBuilder.property("title", PropertyType.String).id(7, 1053186973070986549L);
        entityBuilder.property("initial_price", PropertyType.Double).id(3, 7146645089981522315L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("per_km_price", PropertyType.Double).id(4, 519733857117515265L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("wait_min_price", PropertyType.Double).id(8, 3196896708652727659L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("per_min_price", PropertyType.Double).id(5, 8494003319299869258L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("allowance", PropertyType.Double).id(9, 5375369036007563631L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("free_km", PropertyType.Double).id(10, 1857028266807701240L).flags(PropertyFlags.NOT_NULL);
        // The only Bool property of Tariff; TariffCursor.put writes it as 1 or 0.
        entityBuilder.property("all_driver", PropertyType.Bool).id(11, 7078667407130460618L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("minimal_price", PropertyType.Double).id(12, 2641496215183935839L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();
    }
}
