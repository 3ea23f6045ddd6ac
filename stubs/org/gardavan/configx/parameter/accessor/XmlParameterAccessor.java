/*
 * Stand-in for the maker's own library, which no registry serves; written from this project's calls.
 */
package org.gardavan.configx.parameter.accessor;

import java.util.LinkedList;
import java.util.List;

import org.dom4j.Element;
import org.gardavan.configx.parameter.Parameter;
import org.gardavan.util.xml.AbstractElementFormater;
import org.gardavan.util.xml.XmlAccessException;

/**
 * Formater of a "parameters" element holding one "parameter" element, with name and value
 * attributes, for each parameter.
 */
public class XmlParameterAccessor extends AbstractElementFormater {

    public static final String PARAMETERS_ELEMENT = "parameters";

    public static final String PARAMETER_ELEMENT = "parameter";

    public static final String NAME_ATTRIBUTE = "name";

    public static final String VALUE_ATTRIBUTE = "value";

    protected List<Parameter> parameters = new LinkedList<>();

    public XmlParameterAccessor() {
        supportElementNames = new String[] { PARAMETERS_ELEMENT };
    }

    @Override
    public Element exportObjectToElement(Element element) throws XmlAccessException {
        element = element == null ? createRootElement(null, PARAMETERS_ELEMENT)
                : element.addElement(PARAMETERS_ELEMENT);
        writeParameters(parameters, element);
        return element;
    }

    /**
     * Replaces the held parameters with those of the element.
     */
    @Override
    public void importObjectFromElement(Element element) throws XmlAccessException {
        if (!canImport(element)) {
            throw new XmlAccessException(String.format(
                    "Can't import object from '%s' element!", element.getName()));
        }
        List<Parameter> read = new LinkedList<>();
        for (Element el : element.elements(PARAMETER_ELEMENT)) {
            read.add(new Parameter(getAttribute(el, NAME_ATTRIBUTE, false),
                    getAttribute(el, VALUE_ATTRIBUTE, true)));
        }
        parameters = read;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    /**
     * Writes the parameters into the given element.
     */
    public void writeParameters(List<Parameter> parameters, Element element) {
        for (Parameter parameter : parameters) {
            Element el = element.addElement(PARAMETER_ELEMENT);
            el.addAttribute(NAME_ATTRIBUTE, parameter.getName());
            el.addAttribute(VALUE_ATTRIBUTE, parameter.getValue());
        }
    }
}
