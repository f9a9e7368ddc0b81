package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * The base of the diff serializers: the binder of the entity types and the serializer's flags.
 */
public class DcSerializer {

    private final DcBinder binder;
    /**
     * Complex properties are written as whole entities by default; the locale and created-entity
     * flags start off.
     */
    private boolean serializeComplexProperty = true;
    private boolean localeValueFull;
    private boolean callUpdateFuncWhenCreated;

    public DcSerializer(DcBinder binder) {
        this.binder = binder;
    }

    /**
     * Builds a binder over the given types.
     */
    public DcSerializer(Iterable<IDataEntityType> dts) {
        this(new DcBinder(dts));
    }

    public DcBinder getBinder() {
        return binder;
    }

    /**
     * Whether a complex property is written as its whole entity rather than its primary key.
     */
    public boolean getSerializeComplexProperty() {
        return serializeComplexProperty;
    }

    public void setSerializeComplexProperty(boolean serializeComplexProperty) {
        this.serializeComplexProperty = serializeComplexProperty;
    }

    /**
     * Whether a locale text is written with all its languages rather than the current one only.
     */
    public boolean isLocaleValueFull() {
        return localeValueFull;
    }

    public void setLocaleValueFull(boolean localeValueFull) {
        this.localeValueFull = localeValueFull;
    }

    /**
     * Whether an entity without a base is written as its difference against a new instance of its
     * type rather than whole.
     */
    public boolean isCallUpdateFuncWhenCreated() {
        return callUpdateFuncWhenCreated;
    }

    public void setCallUpdateFuncWhenCreated(boolean callUpdateFuncWhenCreated) {
        this.callUpdateFuncWhenCreated = callUpdateFuncWhenCreated;
    }
}
