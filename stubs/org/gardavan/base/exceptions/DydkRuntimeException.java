/*
 * Stand-in for the maker's own library, which no registry serves; written from this project's calls.
 */
package org.gardavan.base.exceptions;

public class DydkRuntimeException extends RuntimeException {

    public DydkRuntimeException(String message) {
        super(message);
    }

    public DydkRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public DydkRuntimeException(Throwable cause) {
        super(cause);
    }
}
