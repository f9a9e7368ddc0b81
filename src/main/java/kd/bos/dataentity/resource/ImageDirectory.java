package kd.bos.dataentity.resource;

/**
 * Where a client's images come from.
 */
public enum ImageDirectory {
    /**
     * Its name is what name() gives and valueOf accepts.
     */
    Gui
}
