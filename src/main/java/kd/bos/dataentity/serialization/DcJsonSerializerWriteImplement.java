package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.lang.Lang;

/**
 * Writes what an entity changed against a base entity as an element: a map with the type name
 * under {@link DcJsonSerializer#ExtAttributes} and each property whose value differs from the
 * base's. Rows of a collection are matched with the base's rows by position.
 */
class DcJsonSerializerWriteImplement {

    /**
     * When set, an entity without a base (a created one) is written as its difference against a
     * new instance of its type, so only values other than the defaults go out; otherwise it is
     * written whole.
     */
    boolean _callUpdateFuncWhenCreated;

    private final DcBinder binder;
    private final boolean serializeComplexProperty;
    private final boolean localeValueFull;

    DcJsonSerializerWriteImplement(DcBinder binder, boolean serializeComplexProperty, boolean localeValueFull) {
        this.binder = binder;
        this.serializeComplexProperty = serializeComplexProperty;
        this.localeValueFull = localeValueFull;
    }

    /**
     * @param dt the type the entity is written as; null takes the current entity's own type
     */
    Map<String, Object> serialize(IDataEntityType dt, Object currentEntity, Object baseEntity) {
        if (dt == null) {
            dt = currentEntity instanceof IDataEntityBase ? ((IDataEntityBase) currentEntity).getDataEntityType()
                    : OrmUtils.getDataEntityType(currentEntity.getClass());
        }
        // A created entity compared with a fresh instance leaves out every property still at its
        // default. With the flag off the base stays null and every property is written.
        if (baseEntity == null && _callUpdateFuncWhenCreated) {
            baseEntity = dt.createInstance();
        }
        Map<String, Object> element = new LinkedHashMap<>();
        // The type name is always the first entry, so an element of size 1 means nothing differed.
        // writeComplex and writeCollection rely on that count.
        element.put(DcJsonSerializer.ExtAttributes, binder.getTypeName(dt));
        for (IDataEntityProperty p : dt.getProperties()) {
            if (p instanceof ICollectionProperty) {
                writeCollection(element, (ICollectionProperty) p, currentEntity, baseEntity);
            } else if (p instanceof IComplexProperty) {
                writeComplex(element, (IComplexProperty) p, currentEntity, baseEntity);
            } else {
                Object value = p.getValue(currentEntity);
                // Without a base, each simple value is written, nulls included.
                if (baseEntity == null || !Objects.equals(value, p.getValue(baseEntity))) {
                    element.put(p.getName(), toJsonValue(value));
                }
            }
        }
        return element;
    }

    /**
     * A locale text becomes a plain map of locale id to text, with the current language's item
     * only unless locale values are full; other values are written as they are.
     */
    private Object toJsonValue(Object value) {
        if (!(value instanceof ILocaleString)) {
            return value;
        }
        ILocaleString text = (ILocaleString) value;
        if (localeValueFull) {
            return new HashMap<>(text);
        }
        // Only the current language's item goes out.
        String localeId = Lang.get().name();
        return Collections.singletonMap(localeId, text.getItem(localeId));
    }

    /**
     * A complex value that differs from the base's is written whole, as its element or as its
     * primary key.
     */
    private void writeComplex(Map<String, Object> element, IComplexProperty p, Object currentEntity,
            Object baseEntity) {
        Object value = p.getValue(currentEntity);
        Object baseValue = baseEntity == null ? null : p.getValue(baseEntity);
        if (serializeComplexProperty) {
            if (value == null) {
                // A null value is written only when there is no base or the base had a value; null
                // over null is left out.
                if (baseEntity == null || baseValue != null) {
                    element.put(p.getName(), null);
                }
            } else if (baseValue == null || serialize(p.getComplexType(), value, baseValue).size() > 1) {
                element.put(p.getName(), serialize(p.getComplexType(), value, null));
            }
        } else {
            // In this mode only primary keys are compared and written; a null value writes a null
            // key.
            Object id = value == null ? null : p.getComplexType().getPrimaryKey().getValue(value);
            Object baseId = baseValue == null ? null : p.getComplexType().getPrimaryKey().getValue(baseValue);
            if (baseEntity == null || !Objects.equals(id, baseId)) {
                element.put(p.getName(), id);
            }
        }
    }

    /**
     * Row i is written against the base's row i; when the rows differ in number or in any row,
     * the elements of all rows go out.
     */
    private void writeCollection(Map<String, Object> element, ICollectionProperty p, Object currentEntity,
            Object baseEntity) {
        List<?> rows = (List<?>) p.getValue(currentEntity);
        // Without a base there are no base rows, so every row is diffed against null.
        List<?> baseRows = baseEntity == null ? Collections.emptyList() : (List<?>) p.getValue(baseEntity);
        // A change in row count writes all rows even if every row matches.
        boolean changed = baseEntity == null || rows.size() != baseRows.size();
        List<Object> elements = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            // Rows past the base's end have no base row and are written as created rows.
            Object baseRow = i < baseRows.size() ? baseRows.get(i) : null;
            // Each element holds only this row's differences, so an unchanged row is just its type
            // name.
            Map<String, Object> rowElement = serialize(p.getItemType(), rows.get(i), baseRow);
            changed = changed || rowElement.size() > 1;
            elements.add(rowElement);
        }
        if (changed) {
            element.put(p.getName(), elements);
        }
    }
}
