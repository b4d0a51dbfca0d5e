/*
 * An unchecked exception for socket failures, so methods such as ServiceProvider.advertise can
 * catch it without any throws clauses along the way.
 */
package de.dfki.tecs.misc;

public class SocketAccessException extends RuntimeException {

    public SocketAccessException() {
        super();
    }

    public SocketAccessException(String message) {
        super(message);
    }

    public SocketAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public SocketAccessException(Throwable cause) {
        super(cause);
    }

    public SocketAccessException(String message, Throwable cause,
            boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    /**
     * Java chooses this overload over the Throwable one for any Exception argument; it passes on
     * only the message, so getCause returns null.
     */
    public SocketAccessException(Exception ex) {
        this(ex.getMessage());
    }
}
