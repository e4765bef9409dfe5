package com.torlelin.client;

/**
 * Unchecked failure of the client library. The message reads " Type: <type> Message: <message>",
 * so the type tells whether the user, the server or the library itself is at fault.
 */
public class InternalException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public static final String INTERNAL_ERROR = "INTERNAL_ERROR";
    public static final String USER_INPUT_ERROR = "USER_INPUT_ERROR";
    public static final String OPERATION_FAILURE = "OPERATION_FAILURE";

    public InternalException(Throwable cause, String message, String type)
    {
        // Example: type USER_INPUT_ERROR and message x give " Type: USER_INPUT_ERROR Message: x".
        // A null message prints as null.
        super(" Type: " + type + " Message: " + message, cause);
    }
}
