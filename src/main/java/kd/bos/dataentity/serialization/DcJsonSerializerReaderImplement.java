package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ISupportInitialize;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Reads an element written by {@link DcJsonSerializerWriteImplement} into an entity, property by
 * property. Every entity it creates or fills stays initializing until {@link #endInitialize()}.
 */
class DcJsonSerializerReaderImplement {

    private final DcBinder binder;
    private final boolean localeValueFull;
    private final List<ISupportInitialize> initializing = new ArrayList<>();

    DcJsonSerializerReaderImplement(DcBinder binder, boolean localeValueFull) {
        this.binder = binder;
        this.localeValueFull = localeValueFull;
    }

    /**
     * @param dt the type of a new entity; null takes the type the element names
     * @param entity the entity to read into; null creates one
     */
    @SuppressWarnings("unchecked")
    Object readElement(Map<String, Object> json, IDataEntityType dt, Object entity) {
        // An entity's own type wins over dt; the element's named type is used only when neither is
        // given.
        if (entity instanceof IDataEntityBase) {
            dt = ((IDataEntityBase) entity).getDataEntityType();
        } else if (dt == null) {
            dt = binder.bindToType((String) json.get(DcJsonSerializer.ExtAttributes));
        }
        if (entity == null) {
            entity = dt.createInstance();
        }
        // Begun before any property is set, so every write happens while initializing.
        beginInit(entity);
        // Driven by the type's properties: element keys that name no property are ignored, and
        // properties the element leaves out keep their present values.
        for (IDataEntityProperty p : dt.getProperties()) {
            if (!json.containsKey(p.getName())) {
                continue;
            }
            Object value = json.get(p.getName());
            if (p instanceof ICollectionProperty) {
                readCollection((List<Map<String, Object>>) value, (ICollectionProperty) p, entity);
            } else if (p instanceof IComplexProperty) {
                p.setValue(entity, readComplex(value, ((IComplexProperty) p).getComplexType()));
            } else {
                p.setValue(entity, toPropertyValue(p, value, entity));
            }
        }
        return entity;
    }

    /**
     * Ends the initialization of every entity that reading began.
     */
    void endInitialize() {
        // In the order begun, so a parent ends before its rows and referenced entities.
        for (ISupportInitialize entity : initializing) {
            entity.endInit();
        }
        // Cleared so a later call does not end the same entities twice.
        initializing.clear();
    }

    private void beginInit(Object entity) {
        if (entity instanceof ISupportInitialize) {
            ((ISupportInitialize) entity).beginInit();
            initializing.add((ISupportInitialize) entity);
        }
    }

    /**
     * Element i is read into row i; rows beyond the elements are removed, and missing rows are
     * created from the item type and added.
     */
    @SuppressWarnings("unchecked")
    private void readCollection(List<Map<String, Object>> elements, ICollectionProperty p, Object entity) {
        List<Object> rows = (List<Object>) p.getValue(entity);
        // Existing rows are refilled in place: 3 rows and 2 elements refill rows 0 and 1 and drop
        // row 2; 1 row and 3 elements refill row 0 and add two.
        for (int i = 0; i < elements.size(); i++) {
            if (i < rows.size()) {
                readElement(elements.get(i), p.getItemType(), rows.get(i));
            } else {
                rows.add(readElement(elements.get(i), p.getItemType(), null));
            }
        }
        while (rows.size() > elements.size()) {
            // Removed from the end, so the rows kept keep their positions.
            rows.remove(rows.size() - 1);
        }
    }

    /**
     * An element gives a new entity read from it; any other value is a primary key, which gives a
     * new entity holding that key.
     */
    @SuppressWarnings("unchecked")
    private Object readComplex(Object value, IDataEntityType complexType) {
        if (value == null) {
            return null;
        }
        if (value instanceof Map) {
            return readElement((Map<String, Object>) value, complexType, null);
        }
        Object entity = complexType.createInstance();
        beginInit(entity);
        // The complex type must have a primary key; the new entity holds only that key.
        complexType.getPrimaryKey().setValue(entity, value);
        return entity;
    }

    /**
     * A map is a locale text: unless locale values are full, its items are laid over the
     * entity's present texts. A date comes as text in the form SerializationUtils writes.
     */
    @SuppressWarnings("unchecked")
    private Object toPropertyValue(IDataEntityProperty p, Object value, Object entity) {
        if (value instanceof Map) {
            LocaleString text = new LocaleString();
            Object present = p.getValue(entity);
            if (!localeValueFull && present instanceof ILocaleString) {
                // Present {en: A, fr: B} with element {en: C} gives {en: C, fr: B}; with full
                // values it gives {en: C}.
                text.putAll((ILocaleString) present);
            }
            text.putAll((Map<String, String>) value);
            return text;
        }
        if (value instanceof String && p.getPropertyType() == Date.class) {
            return ObjectConverter.convert(value, Date.class, true);
        }
        // Any other value is set as read, with no conversion.
        return value;
    }
}
