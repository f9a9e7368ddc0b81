package kd.bos.dataentity.serialization;

/**
 * How a serialized entity is read back.
 */
public class DataEntityDeserializerOption {

    /**
     * Off by default, so the written state is skipped unless asked for.
     */
    private boolean includeDataEntityState = false;

    /**
     * Whether the entity state written with the entity is read back too.
     */
    public boolean isIncludeDataEntityState() {
        return includeDataEntityState;
    }

    public void setIncludeDataEntityState(boolean includeDataEntityState) {
        this.includeDataEntityState = includeDataEntityState;
    }
}
