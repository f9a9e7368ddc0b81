/*
 * Exercises SerializationUtils on the order entity built by the helpers imported from
 * DataEntitySerializerTest: JSON, byte and Base64 round trips, properties that opt out of JSON,
 * date parsing on many threads, and the operate options that set the time zone and date pattern or
 * drop GLang. Entities are compared through their json maps, because each round trip yields a new
 * object.
 */
package kd.bos.dataentity.serialization;

import static kd.bos.dataentity.serialization.DataEntitySerializerTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

class SerializationUtilsTest {

    @Test
    void entityToJsonAndBytesAndBack() {
        DynamicObject o = order(orderType(false));
        // Read back as a plain Map, the amount keeps its scale as BigDecimal 12.50 and the
        // customer becomes a nested map.
        Map<String, Object> map = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(o), Map.class);
        assertEquals("SO-1", map.get("billno"));
        assertEquals(new BigDecimal("12.50"), map.get("amount"));
        assertEquals("ACME", ((Map<?, ?>) map.get("customer")).get("name"));
        // The entries value is written again and read as a list of maps, so row order can be
        // checked.
        List<Map> rows = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(map.get("entries")), Map.class);
        assertEquals(Arrays.asList("M1", "M2"), Arrays.asList(rows.get(0).get("material"), rows.get(1).get("material")));
        assertEquals(json(o), json(SerializationUtils.fromByte(SerializationUtils.toByte(o))));
        DynamicObject back = SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(o));
        assertEquals(json(o), json(back));
    }

    @Test
    void jsonLeavesOutPropertiesNotForJson() {
        DynamicObjectType t = orderType(false);
        // Overriding isJsonSerialize to return false is the only difference from an ordinary
        // property. It is registered before order() builds the entity.
        t.registerSimpleProperty(new DynamicSimpleProperty("secret", String.class, null) {
            @Override
            public boolean isJsonSerialize() {
                return false;
            }
        });
        DynamicObject o = order(t);
        // A value is set so that its absence from the JSON comes from the flag and not from a
        // null.
        o.set("secret", "s");
        assertEquals("SO-1", json(o).get("billno"));
        assertFalse(json(o).containsKey("secret"));
    }

    public static class Dated {
        public Date day;
    }

    @Test
    void dateOnlyValuesParseOnManyThreads() throws Exception {
        List<Callable<Object>> jobs = new ArrayList<>();
        // Each job gets its own day, for example i=1 gives "2023-01-11" and i=8 gives
        // "2023-08-18". The expected Date is parsed on the test thread in the default zone.
        for (int i = 1; i <= 8; i++) {
            String day = "2023-0" + i + "-1" + i;
            Date expected = new SimpleDateFormat("yyyy-MM-dd").parse(day);
            jobs.add(() -> {
                // Repeated parses on eight threads at once would show a date format shared between
                // threads as a wrong Date or an exception.
                for (int n = 0; n < 2000; n++) {
                    Dated d = SerializationUtils.fromJsonString("{\"day\":\"" + day + "\"}", Dated.class);
                    assertEquals(expected, d.day);
                }
                return null;
            });
        }
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            // f.get rethrows a worker's assertion failure wrapped in ExecutionException, so a
            // failure on any thread fails the test.
            for (Future<Object> f : pool.invokeAll(jobs)) {
                f.get();
            }
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void optionsSetDateZoneAndFormatAndDropGLang() {
        Map<String, Object> map = new HashMap<>();
        // 1700000000000 ms is 2023-11-14 22:13:20 UTC. Asia/Shanghai is UTC+8, which gives
        // 2023-11-15 06:13, and the pattern drops the seconds.
        map.put("date", new Date(1700000000000L));
        OperateOption option = OperateOption.create();
        option.setVariableValue("timeZoneId", "Asia/Shanghai");
        option.setVariableValue("datesdf", "yyyy/MM/dd HH:mm");
        assertEquals("{\"date\":\"2023/11/15 06:13\"}", SerializationUtils.toJsonString(map, true, option));
        option.setVariableValue("timeZoneId", "UTC");
        assertEquals("{\"date\":\"2023/11/14 22:13\"}", SerializationUtils.toJsonString(map, true, option));
        LocaleString text = new LocaleString();
        text.setItem("GLang", "g");
        text.setItem("zh_CN", "z");
        option = OperateOption.create();
        // With ignoreGL the GLang item is dropped. Without options, as checked next, it stays.
        option.setVariableValue("ignoreGL", "true");
        assertEquals("{\"zh_CN\":\"z\"}", SerializationUtils.toJsonString(text, true, option));
        assertTrue(SerializationUtils.toJsonString(text).contains("GLang"));
    }
}
