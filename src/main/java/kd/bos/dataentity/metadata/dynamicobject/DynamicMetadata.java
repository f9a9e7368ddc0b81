package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Objects;

/**
 * The base of dynamic types and properties: two of them are equal when they are of the same class
 * and {@link #isEquals(Object)} says so.
 */
public abstract class DynamicMetadata {

    public abstract String getName();

    /**
     * Called with an object of the same class only.
     */
    protected boolean isEquals(Object obj) {
        return Objects.equals(getName(), ((DynamicMetadata) obj).getName());
    }

    /**
     * Must agree with isEquals: equal objects must give equal hashes.
     */
    public int createHashCode() {
        return Objects.hashCode(getName());
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class match: a DynamicLocaleProperty never equals a DynamicCollectionProperty of
        // the same name.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return isEquals(obj);
    }

    @Override
    public final int hashCode() {
        return createHashCode();
    }
}
