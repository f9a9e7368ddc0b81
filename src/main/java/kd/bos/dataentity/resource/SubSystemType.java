package kd.bos.dataentity.resource;

/**
 * A sub-system; its name is the resource project of its messages.
 */
public enum SubSystemType {
    BOS("bos-dataentity");

    private final String project;

    SubSystemType(String project) {
        this.project = project;
    }

    @Override
    public String toString() {
        // BOS prints as bos-dataentity; name() still gives BOS.
        return project;
    }
}
