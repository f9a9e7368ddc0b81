package kd.bos.dataentity.exception;

/**
 * The entity types do not fit the way they are used.
 */
public class ORMDesignException extends OrmException {

    private static final long serialVersionUID = 1L;

    /**
     * code names the failing operation; message says what is wrong.
     */
    public ORMDesignException(String code, String message) {
        super(code, message);
    }
}
