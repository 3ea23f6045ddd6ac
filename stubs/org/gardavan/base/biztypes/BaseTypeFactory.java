/*
 * Stand-in for the maker's own library, which no registry serves; written from this project's calls.
 */
package org.gardavan.base.biztypes;

public abstract class BaseTypeFactory {

    public static int intValue(String value) {
        return Integer.parseInt(value.trim());
    }
}
