package kd.bos.dataentity.entity;

/**
 * An object loaded in one go: between beginInit and endInit its writes raise no change events.
 */
public interface ISupportInitialize {

    /**
     * Pair every call with endInit, or the object stays initializing.
     */
    void beginInit();

    void endInit();
}
