/*
 * Checks that classes whose primary key is marked on a getter work with cloning, the positional
 * serializer and the diff serializer. doc() builds a Doc with key 9 that holds a Part with key 3
 * and name "bolt". Each test runs that entity through the DOC type, which is read once from
 * Doc.class.
 */
package kd.bos.dataentity.serialization;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

/** Plain annotated classes whose getter marks the primary key. */
class PlainEntityTest {

    /**
     * Part does not extend DataEntityBase, so it has no entity state. Its metadata comes only from
     * the annotated getters.
     */
    public static class Part {
        private long id;
        private String name;

        @SimplePropertyAttribute(isPrimaryKey = true)
        public long getId() { return id; }
        public void setId(long id) { this.id = id; }

        @SimplePropertyAttribute
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    /**
     * Extending DataEntityBase gives Doc the getDataEntityState that the clone test reads.
     */
    public static class Doc extends DataEntityBase {
        private long id;
        private Part part;

        @SimplePropertyAttribute(isPrimaryKey = true)
        public long getId() { return id; }
        public void setId(long id) { this.id = id; }

        @ComplexPropertyAttribute
        public Part getPart() { return part; }
        public void setPart(Part part) { this.part = part; }

        @Override
        public IDataEntityType getDataEntityType() { return OrmUtils.getDataEntityType(Doc.class); }
    }

    /**
     * The clone, the deserializer and the diff serializer all receive this same type instance.
     */
    private static final IDataEntityType DOC = OrmUtils.getDataEntityType(Doc.class);

    private static Doc doc() {
        Part part = new Part();
        part.setId(3);
        part.setName("bolt");
        Doc doc = new Doc();
        doc.setId(9);
        doc.setPart(part);
        return doc;
    }

    @Test
    void cloneClearingKeysMarksTheCopyDirty() {
        // The copy is expected to have both the Doc and the nested Part key reset to 0, while
        // Part's plain field still comes across.
        Doc copy = (Doc) new CloneUtils(false, true).clone(DOC, doc());
        assertEquals(0L, copy.getId());
        assertEquals(0L, copy.getPart().getId());
        assertEquals("bolt", copy.getPart().getName());
        assertTrue(copy.getDataEntityState().getDataEntityDirty());
    }

    @Test
    void positionalFormWritesTheReferencedKey() {
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        // The round trip only works if the nested Part's key is resolved from its annotated
        // getter.
        Doc back = (Doc) DataEntitySerializer.deSerializerFromString(DataEntitySerializer.serializerToString(doc(), option), DOC);
        assertEquals(9L, back.getId());
        assertEquals("bolt", back.getPart().getName());
    }

    @Test
    void diffFormWritesTheReferencedKey() {
        DcJsonSerializer ser = new DcJsonSerializer(Collections.singletonList(DOC));
        // With complex serialization off, "part" is expected to hold the Part's key, 3L, instead
        // of a nested map.
        ser.setSerializeComplexProperty(false);
        assertEquals(3L, ser.serializeToMap(doc(), null).get("part"));
    }
}
