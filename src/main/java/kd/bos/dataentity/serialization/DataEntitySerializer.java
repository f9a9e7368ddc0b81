/*
 * Static entry points that turn data entities into maps, JSON strings or one JSON string per
 * object, and back again, by handing the work to writer and reader classes. When an option is
 * given, the writer comes from DataEntitySerializerOption.createWriter, which picks the indexed
 * writer if an index is requested. A collection is written as a map whose "data" entry holds the
 * written collection and, when requested, an "index" entry; deserializerFromMap reads that shape
 * back. Most JSON text goes through SerializationUtils, while deSerializerFromString parses with
 * fastjson.
 */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.sdk.annotation.SdkPublic;

/**
 * DataEntity 序列化工具类
 */
@SdkPublic
public class DataEntitySerializer {
    /**
     * Package-private, so only classes in this package can use these key names.
     */
    static final String STATE_PROPERTY_PKSNAPSHOT = "pksnapshots";
    static final String STATE_PROPERTY_ISFROMDB = "isfromdb";
    static final String STATE_PROPERTY_BIZCHANGED = "bizchanged";
    static final String STATE_PROPERTY_DIRTYPROPERTIES = "dirtyprops";
    static final String STATE_PROPERTY_REMOVEDITEMS = "rmitems";
    static final String STATE_PROPERTY_ENTRYINFOS = "entryinfos";
    static final String STATE_PROPERTY_INSTANCEID = "instanceid";

    /**
     * 序列化DataEntity为Map对象
     * @param dataEntity 数据对象
     * @return map
     */
    public static Map<String, Object> convertDataEntityToMap(Object dataEntity) {
        // Built with the writer's no-arg constructor, unlike the overload below, which honours an
        // option.
        DataEntitySerializerWriter writer = new DataEntitySerializerWriter();
        // Unchecked cast; the caller receives whatever serializerToMap returned, typed as a map.
        return (Map<String, Object>) writer.serializerToMap(dataEntity);
    }

    /**
     * 序列化DataEntity为Map对象
     * @param dataEntity 数据对象
     * @param option 序列化选项
     * @return map 对象Map形式
     */
    public static Map<String, Object> convertDataEntityToMap(Object dataEntity,DataEntitySerializerOption option) {
        // A null option means a fresh option with default settings, so includeIndex is false and
        // the plain writer is chosen.
        if (option == null) {
            option = new DataEntitySerializerOption();
        }
        DataEntitySerializerWriter writer = option.createWriter();
        return (Map<String, Object>) writer.serializerToMap(dataEntity);
    }

    /**
     * 序列化DataEntity为String对象
     * @param dataEntity 数据对象
     * @return 序列化结果
     */
    public static String serializerToString(Object dataEntity) {
        DataEntitySerializerWriter writer = new DataEntitySerializerWriter();
        // The map from the writer is turned into JSON text by SerializationUtils.
        return SerializationUtils.toJsonString(writer
                .serializerToMap(dataEntity));
    }

    /**
     * 序列化DataEntity为String对象
     * @param dataEntity 数据对象
     * @param includeType 是否序列化DataEntityType
     * @param includeComplexProperty 是否序列化复杂属性
     * @return 序列化结果
     */
    public static String serializerToString(Object dataEntity,
                                            boolean includeType, boolean includeComplexProperty) {
        // Only the type and complex-property flags are set; the rest keep their defaults, so
        // collection properties are written but no state or index. The writer is built directly
        // rather than through createWriter.
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeType(includeType);
        option.setIncludeComplexProperty(includeComplexProperty);
        DataEntitySerializerWriter writer = new DataEntitySerializerWriter(option);
        return SerializationUtils.toJsonString(writer
                .serializerToMap(dataEntity));
    }

    /**
     * 序列化DataEntity为String对象
     * @param dataEntity 数据对象
     * @param option 序列化选项
     * @return 序列化结果
     */
    public static String serializerToString(Object dataEntity, DataEntitySerializerOption option) {
        if (option == null) {
            option = new DataEntitySerializerOption();
        }
        DataEntitySerializerWriter writer = option.createWriter();
        return SerializationUtils.toJsonString(writer
                .serializerToMap(dataEntity));
    }

    /**
     * 序列化集合
     * @param dt 动态对象类别
     * @param cols 动态对象集合
     * @param option 序列化选项
     * @return  map
     */
    public static Map<String, Object> serializerToMap(IDataEntityType dt,
                                                      List<DynamicObject> cols,
                                                      DataEntitySerializerOption option) {

        if (option == null) {
            option = new DataEntitySerializerOption();
        }
        // The same option drives both the writer choice and the index check below, which is what
        // makes the cast at the index step hold.
        DataEntitySerializerWriter writer = option.createWriter();

        Map<String, Object> map = new HashMap<>(16);

        // 写入对象
        map.put("data", writer.writeCollectionProperty(cols, dt));
        // 写入索引
        if (option.isIncludeIndex()) {
            // createWriter returns DataEntitySerializerWriterWithIndex whenever isIncludeIndex is
            // true, so this cast matches the writer built above.
            Object[] indexes = ((DataEntitySerializerWriterWithIndex)writer).writeIndex(dt);
            map.put("index", indexes);
        }

        return map;
    }

    /**
     * 反序列化集合
     * @param map map对象
     * @param cols 动态对象集合
     * @param dt 动态对象类别
     * @param option 反序列化选项
     * @return 动态对象
     */
    public static List<DynamicObject> deserializerFromMap(
            Map<String, Object> map, List<DynamicObject> cols,
            IDataEntityType dt, DataEntityDeserializerOption option) {
        // Always the indexed reader; indexes is null when the map has no "index" entry.
        DataEntitySerializerReaderWithIndex reader = new DataEntitySerializerReaderWithIndex(option);
        reader.indexes = (List<Object>) map.get("index");
        List<List<Object>> data = (List<List<Object>>) map.get("data");

        // A map with no "data" entry returns cols unchanged, without reading anything.
        if (data == null) {
            return cols;
        }

        return reader.readCollection(cols, data, dt);
    }

    /**
     * 序列化一组DataEntity为List
     * @param dt 动态对象类别
     * @param cols 动态对象集合
     * @param option 序列化选项
     */
    public static String[] serializerToListString(IDataEntityType dt,
                                                  List<DynamicObject> cols,
                                                  DataEntitySerializerOption option) {

        // Always the plain writer, whatever includeIndex says, so no shared index is written
        // alongside the strings.
        DataEntitySerializerWriter writer = new DataEntitySerializerWriter(option);
        Object[] vals = writer.writeCollectionProperty(cols,
                                                        dt);

        // One JSON string per written value, in the same order as vals.
        String[] ret = new String[vals.length];
        for (int i = 0; i < vals.length; i++) {
            ret[i] = SerializationUtils.toJsonString(vals[i]);
        }

        return ret;
    }

    /**
     * 使用List中的值反序列化一组DataEntity
     * @param cols 动态对象集合
     * @param dt 动态对象类别
     * @param strList 序列化信息
     * @return 动态对象集合
     */
    public static List<DynamicObject> deserializerFromListString(List<DynamicObject> cols, IDataEntityType dt,
                                                                 String[] strList) {

        return deserializerFromListString(cols, dt, strList, null);
    }

    /**
     * 使用List中的值反序列化一组DataEntity
     * @param cols 动态对象集合
     * @param dt 动态对象类别
     * @param strList 序列化信息
     * @param option 反序列化选项
     * @return 动态对象集合
     */
    public static List<DynamicObject> deserializerFromListString(List<DynamicObject> cols, IDataEntityType dt,
                                                                 String[] strList, DataEntityDeserializerOption option) {

        // Each string is parsed back into its list of values, keeping the order of strList, so the
        // reader sees objects in the order they were written.
        List<List<Object>> list = new ArrayList<>(strList.length);
        for (String string : strList) {
            list.add(SerializationUtils.fromJsonStringToList(string, Object.class));
        }

        DataEntitySerializerReader reader = new DataEntitySerializerReader(option);
        return reader.readCollection(cols, list, dt);

    }

    /**
     * 使用List中的值反序列化一条数据
     * @param dt 动态对象类别
     * @param strList 序列化信息
     * @return 返回动态对象
     */
    public static DynamicObject deserializerFromListString(IDataEntityType dt, String strList) {
        return deserializerFromListString(dt, strList, null);
    }

    /**
     * 使用List中的值反序列化一条数据
     * @param dt 动态对象类别
     * @param strList 序列化信息
     * @param option 反序列化选项
     * @return 返回动态对象
     */
    public static DynamicObject deserializerFromListString(IDataEntityType dt, String strList,
                                                           DataEntityDeserializerOption option) {
        // A single object's values are parsed, then read back and cast to DynamicObject.
        List<Object> values = SerializationUtils.fromJsonStringToList(strList, Object.class);
        DataEntitySerializerReader reader = new DataEntitySerializerReader(option);
        return (DynamicObject)reader.readObject(dt, values);
    }

    public static Object convertMapToDataEntity(IDataEntityType dt,Map<String,Object> mapObj) {
        return convertMapToDataEntity(dt,mapObj,null);
    }

    /*
     * 将map对象，转换为 DataEntity对象
     *
     */
    public static Object convertMapToDataEntity(IDataEntityType dt, Map<String,Object> mapObj,
     DataEntityDeserializerOption option) {
        DataEntitySerializerReader reader;
        // containsKey is true even when the index value is null, so any map that has the key gets
        // the indexed reader.
        if(mapObj.containsKey("index")){
            reader  = new DataEntitySerializerReaderWithIndex(option);
        }else{
            reader  = new DataEntitySerializerReader(option);
        }
        return reader.readObject(dt, mapObj);
    }

    public static Object deSerializerFromString(String strOrder, IDataEntityType dataEntityType) {
        // fastjson's parseObject returns a JSONObject, which implements Map, so it goes straight
        // to convertMapToDataEntity.
        return convertMapToDataEntity(dataEntityType, JSON.parseObject(strOrder), null);
    }

    public static Object deSerializerFromString(String strOrder, IDataEntityType dataEntityType,
                                                DataEntityDeserializerOption option) {
        // Same as the overload above, but the given option reaches the chosen reader.
        return convertMapToDataEntity(dataEntityType, JSON.parseObject(strOrder), option);
    }
}
