package kd.bos.dataentity.metadata.dynamicobject;

/**
 * The rows of an entity's texts per language, of the locale type that
 * {@link DynamicObjectType#getOrCreateLocaleType()} creates.
 */
public class DynamicLocaleProperty extends DynamicCollectionProperty {

    private static final long serialVersionUID = 5171406498779045834L;

    public DynamicLocaleProperty() {
    }

    public DynamicLocaleProperty(String name, DynamicObjectType localeType) {
        // Becomes a child of the first type that takes this property, as any collection's item
        // type does.
        super(name, localeType);
    }
}
