/*
 * Stand-in for the maker's own library, which no registry serves; written from this project's calls.
 */
package org.gardavan.base.types;

public abstract class DataTypeUtils {

    public static boolean booleanValue(String value) {
        return Boolean.parseBoolean(value.trim());
    }

    public static int intValue(String value) {
        return Integer.parseInt(value.trim());
    }
}
