/*
 * Converts a list of flow-node profiles to and from a dom4j element tree rooted at an fnprofiles
 * element, and holds that list between calls. Export walks the held list and turns each profile
 * into an fnprofile element with attributes, tags, parameters, lattices and inport and outport
 * children. Import replaces the held list with profiles rebuilt from such an element. Many
 * attributes are written only when they differ from one fixed value, and on read an absent
 * optional attribute leaves the matching setter uncalled. Parameter lists go through one
 * XmlParameterAccessor that is reused for every profile in both directions.
 */
package org.gardavan.flowx.metadata.xml;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.base.lang.TaggerUnit;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.accessor.XmlParameterAccessor;
import org.gardavan.flowx.metadata.FlowNodeProfile;
import org.gardavan.flowx.metadata.FlowPortProfile;
import org.gardavan.flowx.metadata.PortType;
import org.gardavan.util.xml.AbstractElementFormater;
import org.gardavan.util.xml.XmlAccessException;
import org.gardavan.util.xml.XmlSerializable;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The list in flowNodeProfiles is the state shared by the import, export and accessor methods, so
 * calls on one instance see each other's results.
 */
public class NodeProfileFormater extends AbstractElementFormater implements XmlSerializable
{
    private static Logger logger = LoggerFactory.getLogger(NodeProfileFormater.class);

    /**
     * These names form the XML vocabulary used by both the write and the read methods, so renaming
     * one changes the format on both sides at once.
     */
    public static final String FN_PROFILES_ELEMENT = "fnprofiles";

    public static final String FN_PROFILE_ELEMENT = "fnprofile";

    public static final String PARAMETERS_ELEMENT = "parameters";

    public static final String INPORT_ELEMENT = "inport";

    public static final String OUTPORT_ELEMENT = "outport";

    public static final String NAME_ATTRIBUTE = "name";

    public static final String ALIAS_ATTRIBUTE = "alias";

    public static final String TYPE_ATTRIBUTE = "type";

    public static final String VERSION_ATTRIBUTE = "version";

    public static final String ATOM_ATTRIBUTE = "atom";

    public static final String STACK_MODE_ATTRIBUTE = "stackMode";

    public static final String LATTICES_ELEMENT = "lattices";

    public static final String FLOW_META_ELEMENT = "flowMeta";

    public static final String TAGS_ELEMENT = "tags";

    public static final String TAG_ELEMENT = "tag";

    public static final String BREAKER_ATTRIBUTE = "breaker";

    public static final String TEMPLATABLE_ATTRIBUTE = "templatable";

    public static final String REPLICA_ATTRIBUTE = "replica";

    public static final String CLAZZ_ATTRIBUTE = "clazz";

    public static final String FLOW_DATATYPE_ATTRIBUTE = "dataType";

    public static final String LATTICE_ATTRIBUTE = "lattice";

    public static final String CONNECTION_LIMIT_ATTRIBUTE = "connectionLimit";

    public static final String OPTION_ATTRIBUTE = "option";

    public static final String EXTENDABLE_ATTRIBUTE = "extendable";

    public static final String VISIABLE_ATTRIBUTE = "visiable";

    public static final String VALUE_ATTRIBUTE = "value";

    /**
     * A single accessor is reused for every parameters element; each import overwrites what it
     * held, so its results must be copied out before the next use.
     */
    private XmlParameterAccessor xmlParameterAccessor;

    /**
     * Export writes this list and import replaces it.
     */
    private List<FlowNodeProfile> flowNodeProfiles;

    public NodeProfileFormater()
    {
        super();
        // Declares fnprofiles as the only element name this formater supports.
        supportElementNames = new String[]{FN_PROFILES_ELEMENT};
        xmlParameterAccessor = new XmlParameterAccessor();
        flowNodeProfiles = new LinkedList<FlowNodeProfile>();
    }

    @Override
    public Element exportObjectToElement(Element element) throws XmlAccessException
    {
        // The passed element is not used: passing null below makes every export start a new root
        // element.
        return writeFlowNodeProfiles(flowNodeProfiles, null);
    }

    /**
     * With a null element a new root is created; otherwise fnprofiles is appended as a child of
     * the given element. An empty profile list yields an empty fnprofiles element.
     */
    protected Element writeFlowNodeProfiles(List<FlowNodeProfile> flowNodeProfiles, Element element)
    {
        if (element == null) {
            element = createRootElement(element, FN_PROFILES_ELEMENT);
        }
        else {
            element = element.addElement(FN_PROFILES_ELEMENT);
        }
        for (FlowNodeProfile flowNodeProfile : flowNodeProfiles) {
            writeFlowNodeProfile(flowNodeProfile, element);
        }
        return element;
    }

    /**
     * Children are written as tags, parameters, lattices, inports and then outports; the read loop
     * accepts them in any order. getLattices() must not return null, because its length is checked
     * without a null test.
     */
    protected Element writeFlowNodeProfile(FlowNodeProfile flowNodeProfile, Element element)
    {
        Element elProfile = element.addElement(FN_PROFILE_ELEMENT);
        writeProfileAttributes(flowNodeProfile, elProfile);
        writeTags(flowNodeProfile.getAllTags(), elProfile);
        if (flowNodeProfile.getParameters() != null) {
            Element elParameters = elProfile.addElement(PARAMETERS_ELEMENT);
            xmlParameterAccessor.writeParameters(flowNodeProfile.getParameters().getParameters(), elParameters);
        }
        if (flowNodeProfile.getLattices().length > 0) {
            writeLattices(flowNodeProfile.getLattices(), elProfile);
        }
        for (FlowPortProfile portProfile : flowNodeProfile.getInputPorts()) {
            writeInportProfile(portProfile, elProfile);
        }
        for (FlowPortProfile portProfile : flowNodeProfile.getOutputPorts()) {
            writeOutportProfile(portProfile, elProfile);
        }

        return elProfile;
    }

    /**
     * Name, type, version and clazz are always written. Alias is written only when non-empty, atom
     * only when false, stackMode, breaker and templatable only when true, and replica only when
     * non-zero. For example, a profile with atom true, breaker true and replica 0 gets name, type,
     * version, breaker="true" and clazz.
     */
    protected void writeProfileAttributes(FlowNodeProfile flowNodeProfile, Element element)
    {
        element.addAttribute(NAME_ATTRIBUTE, flowNodeProfile.getName());
        if (flowNodeProfile.getAlias() != null && !flowNodeProfile.getAlias().isEmpty()) {
            element.addAttribute(ALIAS_ATTRIBUTE, flowNodeProfile.getAlias());
        }
        element.addAttribute(TYPE_ATTRIBUTE, flowNodeProfile.getType());
        element.addAttribute(VERSION_ATTRIBUTE, flowNodeProfile.getVersion());
        if (!flowNodeProfile.isAtom()) {
            element.addAttribute(ATOM_ATTRIBUTE, String.valueOf(flowNodeProfile.isAtom()));
        }
        if (flowNodeProfile.isStackMode()) {
            element.addAttribute(STACK_MODE_ATTRIBUTE, String.valueOf(flowNodeProfile.isStackMode()));
        }
        if (flowNodeProfile.isBreaker()) {
            element.addAttribute(BREAKER_ATTRIBUTE, String.valueOf(flowNodeProfile.isBreaker()));
        }
        if (flowNodeProfile.isTemplatable()) {
            element.addAttribute(TEMPLATABLE_ATTRIBUTE, String.valueOf(flowNodeProfile.isTemplatable()));
        }
        if (flowNodeProfile.getReplica() != 0) {
            element.addAttribute(REPLICA_ATTRIBUTE, String.valueOf(flowNodeProfile.getReplica()));
        }
        element.addAttribute(CLAZZ_ATTRIBUTE, flowNodeProfile.getClazz());
    }

    /**
     * A null or empty map produces no tags element at all. Otherwise there is one tag per entry,
     * in the map's iteration order.
     */
    protected void writeTags(Map<String, String> tags, Element element)
    {
        if (tags == null || tags.size() == 0) {
            return;
        }
        Element elTags = element.addElement(TAGS_ELEMENT);
        for (Map.Entry<String, String> entry : tags.entrySet()) {
            Element elTag = elTags.addElement(TAG_ELEMENT);
            elTag.addAttribute(NAME_ATTRIBUTE, entry.getKey());
            elTag.addAttribute(VALUE_ATTRIBUTE, entry.getValue());
        }
    }

    /**
     * Lattices are joined with commas, so {"a","b"} becomes the text "a,b"; readLattices splits on
     * commas, so a lattice name that contains a comma would not come back as one item.
     */
    protected void writeLattices(String[] lattices, Element element)
    {
        Element elLattices = element.addElement(LATTICES_ELEMENT);
        String v = StringUtils.join(lattices, ',');
        elLattices.setText(v);
    }

    /**
     * The type is omitted for THROUGH ports, lattice when it is empty, connectionLimit when it is
     * -1 or lower, and option when it is true; extendable appears only when true. getLattice()
     * must not be null. flowMeta becomes a child element and tags are written last.
     */
    protected Element writeInportProfile(FlowPortProfile portProfile, Element element)
    {
        Element el = element.addElement(INPORT_ELEMENT);
        el.addAttribute(NAME_ATTRIBUTE, portProfile.getName());
        if (portProfile.getType() != PortType.THROUGH) {
            el.addAttribute(TYPE_ATTRIBUTE, portProfile.getType().name());
        }
        el.addAttribute(FLOW_DATATYPE_ATTRIBUTE, portProfile.getFlowDataType());
        if (portProfile.getLattice().length() > 0) {
            el.addAttribute(LATTICE_ATTRIBUTE, portProfile.getLattice());
        }
        if (portProfile.getConnectionLimit() > -1) {
            el.addAttribute(CONNECTION_LIMIT_ATTRIBUTE, String.valueOf(portProfile.getConnectionLimit()));
        }
        if (!portProfile.isOption()) {
            el.addAttribute(OPTION_ATTRIBUTE, String.valueOf(portProfile.isOption()));
        }

        if (portProfile.isExtendable()) {
            el.addAttribute(EXTENDABLE_ATTRIBUTE, String.valueOf(portProfile.isExtendable()));
        }

        if (StringUtils.isNotEmpty(portProfile.getVisiable())) {
            el.addAttribute(VISIABLE_ATTRIBUTE, portProfile.getVisiable());
        }

        if (portProfile.getFlowMeta() != null && !portProfile.getFlowMeta().isEmpty()) {
            writeFlowMeta(portProfile.getFlowMeta(), el);
        }

        writeTags(portProfile.getAllTags(), el);
        return el;
    }

    /**
     * Same layout as an inport, but with no connectionLimit or option attribute; the reader still
     * accepts connectionLimit on outports.
     */
    protected Element writeOutportProfile(FlowPortProfile portProfile, Element element)
    {
        Element el = element.addElement(OUTPORT_ELEMENT);
        el.addAttribute(NAME_ATTRIBUTE, portProfile.getName());
        if (portProfile.getType() != PortType.THROUGH) {
            el.addAttribute(TYPE_ATTRIBUTE, portProfile.getType().name());
        }
        el.addAttribute(FLOW_DATATYPE_ATTRIBUTE, portProfile.getFlowDataType());
        if (portProfile.getLattice().length() > 0) {
            el.addAttribute(LATTICE_ATTRIBUTE, portProfile.getLattice());
        }

        if (portProfile.isExtendable()) {
            el.addAttribute(EXTENDABLE_ATTRIBUTE, String.valueOf(portProfile.isExtendable()));
        }

        if (StringUtils.isNotEmpty(portProfile.getVisiable())) {
            el.addAttribute(VISIABLE_ATTRIBUTE, portProfile.getVisiable());
        }

        if (portProfile.getFlowMeta() != null && !portProfile.getFlowMeta().isEmpty()) {
            writeFlowMeta(portProfile.getFlowMeta(), el);
        }

        writeTags(portProfile.getAllTags(), el);
        return el;
    }

    /**
     * The metadata is stored as element text; the reader trims it, so surrounding whitespace is
     * lost on a round trip.
     */
    protected void writeFlowMeta(String flowMeta, Element element)
    {
        Element elMeta = element.addElement(FLOW_META_ELEMENT);
        elMeta.setText(flowMeta);
    }

    @Override
    public void importObjectFromElement(Element element) throws XmlAccessException
    {
        // Elements that fail the support check are rejected with an exception naming the element.
        if (!canImport(element)) {
            throw new XmlAccessException(String.format("Can't import object from '%s' element!", element.getName()));
        }
        // The held list is replaced, not extended, so profiles from an earlier import or set call
        // are dropped.
        flowNodeProfiles = readFlowNodeProfiles(element);
    }

    /**
     * Only direct children are visited. Each fnprofile child becomes one profile, and any other
     * name is logged as a warning and skipped. The name of the element itself is not checked here.
     */
    protected List<FlowNodeProfile> readFlowNodeProfiles(Element element) throws XmlAccessException
    {
        List<FlowNodeProfile> flowNodeProfiles = new LinkedList<FlowNodeProfile>();
        Iterator<Element> it = element.elementIterator();
        while (it.hasNext()) {
            Element el = it.next();
            if (el.getName().equals(FN_PROFILE_ELEMENT)) {
                flowNodeProfiles.add(readFlowNodeProfile(el));
            }
            else {
                logger.warn(String.format("The %s encounted an invalid element '%s'!", FN_PROFILES_ELEMENT, el.getName()));
            }
        }
        return flowNodeProfiles;
    }

    /**
     * Attributes are read first, then the children in document order. Tags accumulate, while a
     * repeated lattices or parameters element replaces the earlier one.
     */
    protected FlowNodeProfile readFlowNodeProfile(Element element) throws XmlAccessException
    {
        FlowNodeProfile flowNodeProfile = createFlowNodeProfile(element);
        Iterator<Element> it = element.elementIterator();
        while (it.hasNext()) {
            Element el = it.next();
            if (el.getName().equals(TAGS_ELEMENT)) {
                readTags(flowNodeProfile, el);
            }
            else if (el.getName().equals(LATTICES_ELEMENT)) {
                flowNodeProfile.setLattices(readLattices(el));
            }
            else if (el.getName().equals(INPORT_ELEMENT)) {
                FlowPortProfile inputPort = createFlowPortProfile(el, true);
                // Duplicates are judged by the port's equals and dropped without a warning.
                if (!flowNodeProfile.getInputPorts().contains(inputPort)) {
                    flowNodeProfile.getInputPorts().add(inputPort);
                }
            }
            else if (el.getName().equals(OUTPORT_ELEMENT)) {
                FlowPortProfile outputPort = createFlowPortProfile(el, false);
                if (!flowNodeProfile.getOutputPorts().contains(outputPort)) {
                    flowNodeProfile.getOutputPorts().add(outputPort);
                }
            }
            else if (el.getName().equals(PARAMETERS_ELEMENT)) {
                // The accessor's parameters are copied into a new group owned by this profile
                // before the accessor is reused for a later parameters element.
                GroupParameter groupParameter = new GroupParameter();
                xmlParameterAccessor.importObjectFromElement(el);
                groupParameter.getParameters().addAll(xmlParameterAccessor.getParameters());
                flowNodeProfile.setParameters(groupParameter);
            }
            else {
                logger.warn(String.format("The %s encounted an invalid element '%s'!", FN_PROFILE_ELEMENT, el.getName()));
            }
        }
        return flowNodeProfile;
    }

    /**
     * Attributes fetched with true are tested for null before use, except alias, which is set even
     * when null. When one of the tested attributes is absent, its setter is not called and the new
     * profile keeps its own initial value.
     */
    protected FlowNodeProfile createFlowNodeProfile(Element element) throws XmlAccessException
    {
        FlowNodeProfile flowNodeProfile = new FlowNodeProfile();
        String value = getAttribute(element, NAME_ATTRIBUTE, false);
        flowNodeProfile.setName(value);

        value = getAttribute(element, ALIAS_ATTRIBUTE, true);
        flowNodeProfile.setAlias(value);

        value = getAttribute(element, TYPE_ATTRIBUTE, false);
        flowNodeProfile.setType(value);

        value = getAttribute(element, VERSION_ATTRIBUTE, false);
        flowNodeProfile.setVersion(value);

        value = getAttribute(element, ATOM_ATTRIBUTE, true);
        if (value != null) {
            // Boolean.valueOf yields true only for "true" in any letter case; "yes" or "1" become
            // false.
            flowNodeProfile.setAtom(Boolean.valueOf(value));
        }

        value = getAttribute(element, STACK_MODE_ATTRIBUTE, true);
        if (value != null) {
            flowNodeProfile.setStackMode(Boolean.valueOf(value));
        }

        value = getAttribute(element, BREAKER_ATTRIBUTE, true);
        if (value != null) {
            flowNodeProfile.setBreaker(Boolean.valueOf(value));
        }

        value = getAttribute(element, TEMPLATABLE_ATTRIBUTE, true);
        if (value != null) {
            flowNodeProfile.setTemplatable(Boolean.valueOf(value));
        }

        value = getAttribute(element, REPLICA_ATTRIBUTE, true);
        if (value != null) {
            // A non-numeric replica makes Integer.valueOf throw NumberFormatException, which is
            // unchecked and passes through rather than becoming an XmlAccessException.
            flowNodeProfile.setReplica(Integer.valueOf(value));
        }

        value = getAttribute(element, CLAZZ_ATTRIBUTE, false);
        if (value != null) {
            flowNodeProfile.setClazz(value);
        }

        return flowNodeProfile;
    }

    /**
     * The text is trimmed as a whole but the items are not, so "a, b" gives "a" and " b". Empty
     * text gives a one-item array holding an empty string.
     */
    protected String[] readLattices(Element elLattices) throws XmlAccessException
    {
        String text = elLattices.getTextTrim();
        return text.split(",");
    }

    /**
     * Only tag children are read; others are ignored without a warning. Each tag is passed to
     * addTag with its name and value.
     */
    protected void readTags(TaggerUnit tagableMetadata, Element elTags) throws XmlAccessException
    {
        for (Element elTag : elTags.elements(TAG_ELEMENT)) {
            String name = getAttribute(elTag, NAME_ATTRIBUTE, false);
            String value = getAttribute(elTag, VALUE_ATTRIBUTE, false);
            tagableMetadata.addTag(name, value);
        }
    }

    /**
     * The port type must match a PortType constant name exactly, as written by name() on export;
     * otherwise PortType.valueOf throws IllegalArgumentException.
     */
    protected FlowPortProfile createFlowPortProfile(Element element, boolean input) throws XmlAccessException
    {
        String name = getAttribute(element, NAME_ATTRIBUTE, false);
        FlowPortProfile flowPort = new FlowPortProfile(name);

        String value = getAttribute(element, TYPE_ATTRIBUTE, true);
        if (value != null) {
            flowPort.setType(PortType.valueOf(value));
        }

        value = getAttribute(element, FLOW_DATATYPE_ATTRIBUTE, true);
        if (value != null) {
            flowPort.setFlowDataType(value);
        }

        value = getAttribute(element, LATTICE_ATTRIBUTE, true);
        if (value != null) {
            flowPort.setLattice(value);
        }

        value = getAttribute(element, CONNECTION_LIMIT_ATTRIBUTE, true);
        if (value != null) {
            flowPort.setConnectionLimit(Integer.valueOf(value));
        }

        // option is read only for input ports, mirroring the writer, which emits it only on
        // inports.
        if (input) {
            value = getAttribute(element, OPTION_ATTRIBUTE, true);
            if (value != null) {
                flowPort.setOption(Boolean.valueOf(value));
            }
        }

        value = getAttribute(element, EXTENDABLE_ATTRIBUTE, true);
        if (value != null) {
            flowPort.setExtendable(Boolean.valueOf(value));
        }

        value = getAttribute(element, VISIABLE_ATTRIBUTE, true);
        if (value != null) {
            flowPort.setVisiable(value);
        }

        // element(name) returns only the first matching child, so any further flowMeta or tags
        // elements on the port are ignored.
        Element elMeta = element.element(FLOW_META_ELEMENT);
        if (elMeta != null) {
            flowPort.setFlowMeta(elMeta.getTextTrim());
        }

        Element elTags = element.element(TAGS_ELEMENT);
        if (elTags != null) {
            readTags(flowPort, elTags);
        }

        return flowPort;
    }

    /**
     * Returns the held list itself, so changes made by the caller affect the next export.
     */
    public List<FlowNodeProfile> getFlowNodeProfiles()
    {
        return flowNodeProfiles;
    }

    /**
     * Stores the given reference; a null list would make a later export fail when it iterates.
     */
    public void setFlowNodeProfiles(List<FlowNodeProfile> flowNodeProfiles)
    {
        this.flowNodeProfiles = flowNodeProfiles;
    }
}
