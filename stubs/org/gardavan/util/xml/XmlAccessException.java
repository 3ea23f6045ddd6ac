/*
 * Stand-in for the maker's own library, which no registry serves; written from this project's calls.
 */
package org.gardavan.util.xml;

public class XmlAccessException extends Exception {

    public XmlAccessException(String message) {
        super(message);
    }

    public XmlAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
