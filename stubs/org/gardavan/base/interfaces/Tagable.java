/*
 * Stand-in for the maker's own library, which no registry serves; written from this project's calls.
 */
package org.gardavan.base.interfaces;

import java.util.Map;

public interface Tagable<T> {

    /**
     * The live map: changes to it change the tags.
     */
    Map<String, T> getAllTags();
}
