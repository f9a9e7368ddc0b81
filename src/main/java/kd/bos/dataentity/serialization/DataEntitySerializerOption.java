/*
 * Mutable settings that decide what the serializer writes and which writer class it uses. All
 * flags start false except collection properties, and the binder starts as an anonymous
 * IDataEntityBinder that overrides nothing.
 */
package kd.bos.dataentity.serialization;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class DataEntitySerializerOption {

    private boolean includeType = false;

    private boolean includeComplexProperty = false;

    private boolean includeCollectionProperty = true;

    private boolean includeDataEntityState = false;

    /**
     * Read by createWriter to pick the writer class, and by DataEntitySerializer.serializerToMap
     * to decide whether to add the "index" entry.
     */
    private boolean includeIndex = false;

    /**
     * An anonymous implementation with an empty body, so it only has the interface's default
     * behaviour until setDataEntityBinder replaces it.
     */
    private IDataEntityBinder dataEntityBinder = new IDataEntityBinder() {
    };

    public boolean isIncludeType() {
        return includeType;
    }

    public void setIncludeType(boolean includeType) {
        this.includeType = includeType;
    }

    public boolean isIncludeComplexProperty() {
        return includeComplexProperty;
    }

    public void setIncludeComplexProperty(boolean includeComplexProperty) {
        this.includeComplexProperty = includeComplexProperty;
    }

    public boolean isIncludeDataEntityState() {
        return includeDataEntityState;
    }

    public void setIncludeDataEntityState(boolean includeDataEntityState) {
        this.includeDataEntityState = includeDataEntityState;
    }

    public boolean isIncludeCollectionProperty() {
        return includeCollectionProperty;
    }

    public void setIncludeCollectionProperty(boolean includeCollectionProperty) {
        this.includeCollectionProperty = includeCollectionProperty;
    }

    public IDataEntityBinder getDataEntityBinder() {
        return dataEntityBinder;
    }

    public void setDataEntityBinder(IDataEntityBinder dataEntityBinder) {
        this.dataEntityBinder = dataEntityBinder;
    }

    public boolean isIncludeIndex() {
        return includeIndex;
    }

    public void setIncludeIndex(boolean includeIndex) {
        this.includeIndex = includeIndex;
    }

    /**
     * A new writer is built on each call and given this option; includeIndex true yields the
     * indexed writer, which DataEntitySerializer.serializerToMap casts to.
     */
    public DataEntitySerializerWriter createWriter() {
        DataEntitySerializerWriter writer;
        if(isIncludeIndex()) {
            writer = new DataEntitySerializerWriterWithIndex(this);
        } else {
            writer = new DataEntitySerializerWriter(this);
        }
        return writer;
    }

}
