package kd.bos.dataentity;

/**
 * An out-parameter holder: the callee writes the result into {@link #argvalue}.
 */
public final class RefObject<T> {

    /**
     * Public so a callee assigns it directly; holds the constructor value until then.
     */
    public T argvalue;

    public RefObject() {
    }

    public RefObject(T refarg) {
        this.argvalue = refarg;
    }

    public T getValue() {
        return argvalue;
    }
}
