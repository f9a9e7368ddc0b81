/*
 * Stand-in for the platform's kd.bos.exception.BosErrorCode: the error codes this module raises.
 */
package kd.bos.exception;

public final class BosErrorCode {

    public static final ErrorCode bOS = new ErrorCode("bos", "%s");
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");

    private BosErrorCode() {
    }
}
