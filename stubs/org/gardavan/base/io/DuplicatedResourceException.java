/*
 * Stand-in for the maker's own library, which no registry serves; written from this project's calls.
 */
package org.gardavan.base.io;

import org.gardavan.base.exceptions.DydkRuntimeException;

public class DuplicatedResourceException extends DydkRuntimeException {

    public DuplicatedResourceException(String message) {
        super(message);
    }
}
