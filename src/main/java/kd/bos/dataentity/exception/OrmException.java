package kd.bos.dataentity.exception;

/**
 * An error of the entity layer, with its error code.
 */
public class OrmException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * An identifier such as "TypesContainer.createInstance"; it is not part of getMessage.
     */
    private final String code;

    public OrmException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
