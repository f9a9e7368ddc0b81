package kd.bos.dataentity.entity;

/**
 * Called by the entity walker once per type level.
 */
public interface DataEntityWalkerListner {

    /**
     * e describes the level being visited; one call per level.
     */
    void callback(DataEntityWalkerEventArgs e);
}
