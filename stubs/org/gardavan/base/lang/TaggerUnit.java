/*
 * Stand-in for the maker's own library, which no registry serves; written from this project's calls.
 */
package org.gardavan.base.lang;

import java.util.LinkedHashMap;
import java.util.Map;

import org.gardavan.base.interfaces.Tagable;

public class TaggerUnit<T> implements Tagable<T> {

    protected Map<String, T> tags = new LinkedHashMap<>();

    @Override
    public Map<String, T> getAllTags() {
        return tags;
    }

    public void addTag(String name, T value) {
        tags.put(name, value);
    }
}
