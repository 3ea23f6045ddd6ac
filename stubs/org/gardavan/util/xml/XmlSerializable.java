/*
 * Stand-in for the maker's own library, which no registry serves; written from this project's calls.
 */
package org.gardavan.util.xml;

import org.dom4j.Element;

public interface XmlSerializable {

    /**
     * Writes the object under the given element, or as a new document's root when it is null.
     *
     * @return the element written
     */
    Element exportObjectToElement(Element element) throws XmlAccessException;

    void importObjectFromElement(Element element) throws XmlAccessException;
}
