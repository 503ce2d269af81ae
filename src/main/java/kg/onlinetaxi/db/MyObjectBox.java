package kg.onlinetaxi.db;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {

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
        entityBuilder.id(5, 2926955604449359394L).lastPropertyId(7, 6448200048689870542L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 6739878275573398527L).flags(1);
        entityBuilder.property("siteId", 6).id(7, 6448200048689870542L).flags(44)
            .indexId(3, 6417982218313870313L);
        entityBuilder.property("message", 9).id(3, 4888289193287550940L);
        entityBuilder.property("fromAdmin", 1).id(4, 7376921711242405064L).flags(4);
        entityBuilder.property("createdAt", 10).id(5, 6394292387019216336L);
        entityBuilder.property("read", 1).id(6, 8440152696422487374L).flags(4);
        entityBuilder.entityDone();
    }

    private static void buildEntityClientMessage(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("ClientMessage");
        entityBuilder.id(7, 6236846737983231265L).lastPropertyId(7, 1090800997030135284L);
        entityBuilder.property("id", 6).id(1, 6156957907788249277L).flags(3);
        entityBuilder.property("siteId", 6).id(2, 6044562708891486368L).flags(42)
            .indexId(4, 5694424890782877536L);
        entityBuilder.property("message", 9).id(3, 3916669108946085006L);
        entityBuilder.property("mtype", 9).id(4, 8666304236988560390L);
        entityBuilder.property("driverRead", 1).id(5, 1209483968602690646L).flags(4);
        entityBuilder.property("clientRead", 1).id(6, 1907375592970147984L).flags(4);
        entityBuilder.property("createdAt", 10).id(7, 1090800997030135284L);
        entityBuilder.entityDone();
    }

    private static void buildEntityMyAddresses(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("MyAddresses");
        entityBuilder.id(6, 7886038904004511193L).lastPropertyId(4, 5862317664389781324L);
        entityBuilder.property("id", 6).id(1, 5395164724509197905L).flags(3);
        entityBuilder.property("title", 9).id(2, 3932867195610670462L);
        entityBuilder.property("lat", 8).id(3, 7421485597209218043L).flags(4);
        entityBuilder.property("lon", 8).id(4, 5862317664389781324L).flags(4);
        entityBuilder.entityDone();
    }

    private static void buildEntityBalanceHistoryItem(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("BalanceHistoryItem");
        entityBuilder.id(4, 5668757162454651701L).lastPropertyId(6, 6242178873228898189L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 7790097965519034220L).flags(1);
        entityBuilder.property("status", 5).id(2, 7377401248455040473L).flags(2);
        entityBuilder.property("explainText", 9).id(3, 8117490565233602935L);
        entityBuilder.property("summ", 9).id(4, 6964323425029383825L);
        entityBuilder.property("date", 10).id(5, 7824946679709204423L);
        entityBuilder.property("tariff_id", 5).id(6, 6242178873228898189L).flags(4);
        entityBuilder.entityDone();
    }

    private static void buildEntitySettlement(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Settlement");
        entityBuilder.id(8, 3238041657565750868L).lastPropertyId(4, 3624032929012925172L);
        entityBuilder.property("id", 6).id(1, 847727639810627817L).flags(3);
        entityBuilder.property("siteId", 5).id(4, 3624032929012925172L).flags(44)
            .indexId(5, 6260811272762844812L);
        entityBuilder.property("title", 9).id(2, 5725167042105749807L);
        entityBuilder.property("points", 9).id(3, 3316296373087427989L);
        entityBuilder.entityDone();
    }

    private static void buildEntityTariff(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Tariff");
        entityBuilder.id(2, 3802117636877311653L).lastPropertyId(12, 2641496215183935839L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 8099817125506431110L).flags(1);
        entityBuilder.property("siteId", 5).id(2, 6783477049138143256L).flags(44)
            .indexId(1, 4985462329861479347L);
        entityBuilder.property("title", 9).id(7, 1053186973070986549L);
        entityBuilder.property("initial_price", 8).id(3, 7146645089981522315L).flags(4);
        entityBuilder.property("per_km_price", 8).id(4, 519733857117515265L).flags(4);
        entityBuilder.property("wait_min_price", 8).id(8, 3196896708652727659L).flags(4);
        entityBuilder.property("per_min_price", 8).id(5, 8494003319299869258L).flags(4);
        entityBuilder.property("allowance", 8).id(9, 5375369036007563631L).flags(4);
        entityBuilder.property("free_km", 8).id(10, 1857028266807701240L).flags(4);
        entityBuilder.property("all_driver", 1).id(11, 7078667407130460618L).flags(4);
        entityBuilder.property("minimal_price", 8).id(12, 2641496215183935839L).flags(4);
        entityBuilder.entityDone();
    }
}
