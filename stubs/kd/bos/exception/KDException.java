/*
 * Stand-in for the platform's kd.bos.exception.KDException: an unchecked error whose message
 * carries the error code and the given text, keeping its cause.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.getCode() + ": " + String.format(errorCode.getMessage(), args), cause);
    }
}
