/*
 * Checked exception whose constructors each pass their arguments unchanged to the matching
 * Exception constructor, adding no fields or behaviour of their own.
 */
package utils;

public class SeeTestLaunchException extends Exception {

    /**
     * Leaves both the message and the cause null.
     */
    public SeeTestLaunchException() {
    }

    public SeeTestLaunchException(String message) {
        super(message);
    }

    public SeeTestLaunchException(Throwable cause) {
        super(cause);
    }

    public SeeTestLaunchException(String message, Throwable cause) {
        super(message, cause);
    }

    public SeeTestLaunchException(String message, Throwable cause,
                       boolean enableSuppression,
                       boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
