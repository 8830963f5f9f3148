/*
 * An unchecked exception built either from a message alone or around a cause.
 */
package exception;

public final class WrappedRuntimeException extends RuntimeException {

    public WrappedRuntimeException(final String message) {
        super(message);
    }

    public WrappedRuntimeException(final Throwable cause) {
        super(cause);
    }

}
