/*
 * Builds an Order entity type with a collection of entry rows, fills one order, prints its dirty
 * properties, turns it into a string and back, then loads a translated message. main runs these
 * steps in a fixed order: the types are registered before the DynamicObject is created, orderType
 * is reused to rebuild the copy, and the translation row and request context are set up before the
 * lookup.
 */
package kd.bos.dataentity.example;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;

/**
 * Defines an order type with entry rows, fills an order, serializes it and reads a translated
 * message.
 */
public final class OrderExample {

    /**
     * No instances are made; the class only carries main.
     */
    private OrderExample() {
    }

    public static void main(String[] args) {
        // The row type is built first because the order's entries collection property takes it as
        // its item type.
        DynamicObjectType entryType = new DynamicObjectType("entries");
        entryType.registerSimpleProperty(new DynamicSimpleProperty("material", String.class, null));
        // The third argument is the default, so a new row starts with qty 0 and material null.
        entryType.registerSimpleProperty(new DynamicSimpleProperty("qty", Integer.class, 0));

        DynamicObjectType orderType = new DynamicObjectType("Order");
        DynamicSimpleProperty id = new DynamicSimpleProperty("id", Long.class, 0L);
        // Marks id as the key that getPrimaryKey reports in the print below.
        id.setPrimaryKey(true);
        orderType.registerSimpleProperty(id);
        orderType.registerSimpleProperty(new DynamicSimpleProperty("billno", String.class, null));
        orderType.registerSimpleProperty(new DynamicSimpleProperty("date", Date.class, null));
        orderType.registerSimpleProperty(new DynamicSimpleProperty("amount", BigDecimal.class, BigDecimal.ZERO));
        orderType.registerCollectionProperty(new DynamicCollectionProperty("entries", entryType));
        System.out.println("type " + orderType.getName() + ": primary key " + orderType.getPrimaryKey().getName()
                + ", " + orderType.getProperties().size() + " properties");

        DynamicObject order = new DynamicObject(orderType);
        order.set("id", 1001L);
        order.set("billno", "SO-001");
        order.set("date", new Date(0));
        order.set("amount", new BigDecimal("120.50"));
        DynamicObjectCollection rows = order.getDynamicObjectCollection("entries");
        // addNew appends an empty row and returns it, so the chained set fills that row.
        rows.addNew().set("material", "bolt");
        rows.get(0).set("qty", 40);
        rows.addNew().set("material", "nut");
        // Writes the second row's qty through a path string from the order instead of through the
        // row object.
        order.set("entries[1].qty", 80);
        System.out.println("billno " + order.getString("billno") + ", amount " + order.getBigDecimal("amount")
                + ", rows " + rows.size() + ", second row qty " + order.get("entries[1].qty"));

        StringBuilder dirty = new StringBuilder();
        // Joins the names of the properties that the entity state reports as dirty, separated by
        // commas.
        for (IDataEntityProperty p : order.getDataEntityState().GetDirtyProperties()) {
            dirty.append(dirty.length() == 0 ? "" : ", ").append(p.getName());
        }
        System.out.println("dirty properties: " + dirty);

        String json = DataEntitySerializer.serializerToString(order);
        System.out.println("serialized: " + json);
        // orderType is passed so the string can be rebuilt as an Order with its entries rows.
        DynamicObject copy = (DynamicObject) DataEntitySerializer.deSerializerFromString(json, orderType);
        System.out.println("read back: billno " + copy.getString("billno") + ", amount " + copy.getBigDecimal("amount")
                + ", rows " + copy.getDynamicObjectCollection("entries").size() + ", first row "
                + copy.getDynamicObjectCollection("entries").get(0).getString("material"));

        // Stores an en_US translation under resource id OrderExample_0 and project example-order,
        // the same keys the lookup below uses.
        DB.update(DBRoute.base, "INSERT INTO T_INT_PROMPTWORDTRAN_L (fresid, flocaleid, ftranslation, fprojectnumber)"
                + " VALUES (?, ?, ?, ?)", "OrderExample_0", "en_US", "Order %s is saved", "example-order");
        // A request context with an account and a user, plus the en_US language, is installed
        // before the message is loaded.
        RequestContext context = new RequestContext();
        context.setAccountId("example-account");
        context.setUserId("example-user");
        RequestContext.set(context);
        Lang.set(Lang.en_US);
        System.out.println("message: "
                + ResManager.loadKDString("订单 %s 已保存", "OrderExample_0", "example-order", order.getString("billno")));
    }
}
