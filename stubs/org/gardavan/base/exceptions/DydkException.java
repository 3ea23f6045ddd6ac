/*
 * Stand-in for the maker's own library, which no registry serves; written from this project's calls.
 */
package org.gardavan.base.exceptions;

public class DydkException extends Exception {

    public DydkException(String message) {
        super(message);
    }

    public DydkException(String message, Throwable cause) {
        super(message, cause);
    }

    public DydkException(Throwable cause) {
        super(cause);
    }
}
