package kd.bos.dataentity.exception;

/**
 * An argument given to the entity layer is not valid.
 */
public class ORMArgInvalidException extends OrmException {

    private static final long serialVersionUID = 1L;

    /**
     * code names the failing operation; message says what is wrong.
     */
    public ORMArgInvalidException(String code, String message) {
        super(code, message);
    }
}
