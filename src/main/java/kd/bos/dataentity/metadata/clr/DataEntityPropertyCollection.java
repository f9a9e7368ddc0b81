package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * The ordered properties of an entity type. A property's position in the list is its ordinal.
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = -2416018962424578254L;

    protected IDataEntityType owner;

    private int bitSize;
    private int otherSize;

    /**
     * Properties by name, rebuilt after the list changes (AbstractList.modCount).
     */
    private transient Map<String, IDataEntityProperty> nameIndex;
    /**
     * -1 never equals modCount, so the first call builds the index; after deserialization
     * nameIndex is null, which forces a rebuild as well.
     */
    private transient int indexedModCount = -1;

    public DataEntityPropertyCollection() {
        super();
    }

    /**
     * Takes over the properties as they are, ordinals included; with buildIndex the name index is
     * built at once.
     */
    public DataEntityPropertyCollection(List<IDataEntityProperty> list, IDataEntityType owner, boolean buildIndex) {
        super(list);
        this.owner = owner;
        if (buildIndex) {
            getNameIndex();
        }
    }

    public IDataEntityType getParent() {
        return owner;
    }

    private Map<String, IDataEntityProperty> getNameIndex() {
        if (nameIndex == null || indexedModCount != modCount) {
            // Twice the size keeps the map below its 0.75 load factor: 10 properties give capacity
            // 32 and resize threshold 24.
            Map<String, IDataEntityProperty> index = new HashMap<>(size() * 2);
            for (IDataEntityProperty property : this) {
                // With duplicate names, the first in list order is indexed and returned.
                index.putIfAbsent(property.getName(), property);
            }
            nameIndex = index;
            indexedModCount = modCount;
        }
        return nameIndex;
    }

    /**
     * The property of that name, or null when there is none.
     */
    public IDataEntityProperty get(String name) {
        IDataEntityProperty property = getNameIndex().get(name);
        if (property != null && name.equals(property.getName())) {
            return property;
        }
        // A property renamed after it was indexed is still found by its new name.
        for (IDataEntityProperty p : this) {
            if (name.equals(p.getName())) {
                // Forces a rebuild on the next lookup, so the stale entry under the old name is
                // dropped.
                nameIndex = null;
                return p;
            }
        }
        return null;
    }

    public boolean tryGetValue(String name, RefObject<IDataEntityProperty> property) {
        // The out value is always written, with null when nothing matches.
        property.argvalue = get(name);
        return property.argvalue != null;
    }

    @Override
    public IDataEntityProperty set(int index, IDataEntityProperty element) {
        // ArrayList.set does not change modCount, so the index is dropped here by hand.
        nameIndex = null;
        return super.set(index, element);
    }

    public List<ISimpleProperty> getSimpleProperties(boolean onlyDbProperty) {
        return getProperties(ISimpleProperty.class, onlyDbProperty);
    }

    public List<IComplexProperty> getComplexProperties(boolean onlyDbProperty) {
        return getProperties(IComplexProperty.class, onlyDbProperty);
    }

    public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
        return getProperties(ICollectionProperty.class, onlyDbProperty);
    }

    /**
     * The properties of one kind; with onlyDbProperty, those not stored in the database are left out.
     */
    private <T extends IDataEntityProperty> List<T> getProperties(Class<T> kind, boolean onlyDbProperty) {
        // A new list each time; changing it leaves the collection as it is.
        List<T> properties = new ArrayList<>();
        for (IDataEntityProperty property : this) {
            if (kind.isInstance(property) && !(onlyDbProperty && property.isDbIgnore())) {
                properties.add(kind.cast(property));
            }
        }
        return properties;
    }

    public int getBitSize() {
        return bitSize;
    }

    public void setBitSize(int bitSize) {
        this.bitSize = bitSize;
    }

    public int getOtherSize() {
        return otherSize;
    }

    public void setOtherSize(int otherSize) {
        this.otherSize = otherSize;
    }
}
