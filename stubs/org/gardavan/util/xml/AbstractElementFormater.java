/*
 * Stand-in for the maker's own library, which no registry serves; written from this project's calls.
 */
package org.gardavan.util.xml;

import org.apache.commons.lang3.ArrayUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class AbstractElementFormater implements XmlSerializable {

    protected String[] supportElementNames = new String[0];

    public boolean canImport(Element element) {
        return element != null && ArrayUtils.contains(supportElementNames, element.getName());
    }

    /**
     * @return the root element, of the given name, of a new document
     */
    protected Element createRootElement(Element element, String name) {
        return DocumentHelper.createDocument().addElement(name);
    }

    /**
     * @return the attribute's value, or null when it is absent and optional
     * @throws XmlAccessException when it is absent and required
     */
    protected String getAttribute(Element element, String name, boolean optional)
            throws XmlAccessException {
        String value = element.attributeValue(name);
        if (value == null && !optional) {
            throw new XmlAccessException(String.format(
                    "The element '%s' has no '%s' attribute!", element.getName(), name));
        }
        return value;
    }
}
