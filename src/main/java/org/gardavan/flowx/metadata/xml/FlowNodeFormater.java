/*
 * Converts a tree of FlowNodeMetadata to and from dom4j fnode elements. Export starts from the
 * node held in the flowNodeMetadata field and recurses through writeFlowNodeMetadata. That method
 * emits the node's attributes and note, then tags, parameters, lattices, child fnode elements,
 * inports, outports and connections, in that order. Import checks the element with canImport, then
 * readFlowNodeMetadata builds the node from its attributes and walks its child elements. It
 * recurses for nested fnode elements and hands ports, connections and tags to their own create and
 * read methods. The result replaces the flowNodeMetadata field, so a caller sets it before each
 * export and reads it through getFlowNodeMetadata after each import.
 */
package org.gardavan.flowx.metadata.xml;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.base.biztypes.BaseTypeFactory;
import org.gardavan.base.lang.TaggerUnit;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.accessor.XmlParameterAccessor;
import org.gardavan.flowx.metadata.ConnectionMetadata;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.flowx.metadata.PortType;
import org.gardavan.util.xml.AbstractElementFormater;
import org.gardavan.util.xml.XmlAccessException;
import org.gardavan.util.xml.XmlSerializable;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowNodeFormater extends AbstractElementFormater implements
        XmlSerializable {
    private static final long serialVersionUID = 1L;
    private static Logger logger = LoggerFactory
            .getLogger(FlowNodeFormater.class);

    public static final String FLOW_NODE_ELEMENT = "fnode";

    public static final String CONNECT_ELEMENT = "connect";
    public static final String CONNECTION_ELEMENT = "connection";
    public static final String PARAMETERS_ELEMENT = "parameters";
    public static final String INPORT_ELEMENT = "inport";
    public static final String OUTPORT_ELEMENT = "outport";
    public static final String LATTICES_ELEMENT = "lattices";
    public static final String FLOW_META_ELEMENT = "flowMeta";
    public static final String TAGS_ELEMENT = "tags";
    public static final String TAG_ELEMENT = "tag";
    public static final String NOTE_ELEMENT = "note";

    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String ALIAS_ATTRIBUTE = "alias";
    public static final String ATOM_ATTRIBUTE = "atom";
    public static final String STACK_MODE_ATTRIBUTE = "stackMode";
    public static final String VERSION_ATTRIBUTE = "version";
    public static final String BREAKER_ATTRIBUTE = "breaker";
    public static final String TEMPLATABLE_ATTRIBUTE = "templatable";
    public static final String X_COORDINATE_ATTRIBUTE = "x";
    public static final String Y_COORDINATE_ATTRIBUTE = "y";
    public static final String WIDTH_ATTRIBUTE = "width";
    public static final String HEIGHT_ATTRIBUTE = "height";
    public static final String REPLICA_ATTRIBUTE = "replica";
    public static final String FLOW_DATATYPE_ATTRIBUTE = "dataType";
    public static final String CONNECTION_LIMIT_ATTRIBUTE = "connectionLimit";
    public static final String OPTION_ATTRIBUTE = "option";
    public static final String LATTICE_ATTRIBUTE = "lattice";
    public static final String VALUE_ATTRIBUTE = "value";
    public static final String TYPE_ATTRIBUTE = "type";
    public static final String FROM_ATTRIBUTE = "from";
    public static final String TO_ATTRIBUTE = "to";
    public static final String GROUP_ATTRIBUTE = "group";
    public static final String ENABLED_ATTRIBUTE = "enabled";
    public static final String CHANNEL_TYPE_ATTRIBUTE = "channelType";
    public static final String CHECKED_ATTRIBUTE = "checked";
    public static final String SCOPE_ATTRIBUTE = "scope";

    /**
     * Shared by every parameter read and write on this instance; a parameters element is imported
     * into it and its parameter list is then copied into a new GroupParameter.
     */
    private XmlParameterAccessor xmlParameterAccessor;

    /**
     * Node exchanged with callers: export writes whatever is held here, and import replaces it
     * with the freshly read root, whose parent is null.
     */
    private FlowNodeMetadata flowNodeMetadata;

    public FlowNodeFormater() {
        // Declares fnode as the supported element name for the inherited AbstractElementFormater
        // logic.
        supportElementNames = new String[] { FLOW_NODE_ELEMENT };
        xmlParameterAccessor = new XmlParameterAccessor();
    }

    @Override
    public Element exportObjectToElement(Element element)
            throws XmlAccessException {
        // Returns the newly created fnode element, not the element passed in, which becomes its
        // parent when it is not null.
        return writeFlowNodeMetadata(flowNodeMetadata, element);
    }

    protected Element writeFlowNodeMetadata(FlowNodeMetadata flowNodeMetadata,
            Element element) {
        // A null element means there is no document yet, so a root fnode is created; otherwise the
        // node is appended as a child, which is also how each child node in the recursion below
        // gets nested under its parent.
        if (element == null) {
            element = createRootElement(element, FLOW_NODE_ELEMENT);
        } else {
            element = element.addElement(FLOW_NODE_ELEMENT);
        }
        writeFlowNodeAttributes(flowNodeMetadata, element);
        writeTags(flowNodeMetadata.getAllTags(), element);
        // A null parameter group writes no parameters element, and the reader then never calls
        // setParameters for that node.
        if (flowNodeMetadata.getParameters() != null) {
            Element elParameters = element.addElement(PARAMETERS_ELEMENT);
            xmlParameterAccessor.writeParameters(
                    flowNodeMetadata.getParameters().getParameters(),
                    elParameters);
        }
        // An empty lattice array writes nothing; readLattices would turn an empty element into a
        // one-element array holding an empty string, so skipping it keeps the round trip stable.
        if (flowNodeMetadata.getLattices().length > 0) {
            writeLattices(flowNodeMetadata.getLattices(), element);
        }

        // Each child goes through this same method with the current element as parent, so the
        // non-null branch above nests it; the reader rebuilds the tree by recursing on nested
        // fnode elements.
        for (FlowNodeMetadata childNodeMetadata : flowNodeMetadata
                .getChildren()) {
            writeFlowNodeMetadata(childNodeMetadata, element);
        }

        for (FlowPortMetadata flowPortMetadata : flowNodeMetadata
                .getInputPorts()) {
            writeInportMetadata(flowPortMetadata, element);
        }

        for (FlowPortMetadata flowPortMetadata : flowNodeMetadata
                .getOutputPorts()) {
            writeOutportMetadata(flowPortMetadata, element);
        }

        for (ConnectionMetadata connectMetadata : flowNodeMetadata
                .getConnections()) {
            writeConnectMetadata(connectMetadata, element);
        }

        return element;
    }

    /**
     * Attributes are omitted when they hold what the reader otherwise leaves untouched. atom is
     * written only when false; stackMode, breaker and templatable only when true; replica only
     * when not 0; x, y, width and height only when non-zero. An absent attribute keeps
     * FlowNodeMetadata's own starting value, so these conditions must match it or a round trip
     * changes the node.
     */
    protected void writeFlowNodeAttributes(FlowNodeMetadata flowNodeMetadata,
            Element element) {
        // id is written unconditionally, and createFlowNode reads it back with no null check, as
        // it does the name.
        element.addAttribute(ID_ATTRIBUTE, flowNodeMetadata.getId());

        if (flowNodeMetadata.getName() != null) {
            element.addAttribute(NAME_ATTRIBUTE, flowNodeMetadata.getName());
        }

        if (flowNodeMetadata.getAlias() != null) {
            element.addAttribute(ALIAS_ATTRIBUTE, flowNodeMetadata.getAlias());
        }

        if (!flowNodeMetadata.isAtom()) {
            element.addAttribute(ATOM_ATTRIBUTE,
                String.valueOf(flowNodeMetadata.isAtom()));
        }

        if (flowNodeMetadata.isStackMode()) {
            element.addAttribute(STACK_MODE_ATTRIBUTE,
                String.valueOf(flowNodeMetadata.isStackMode()));
        }

        if (flowNodeMetadata.getVersion() != null) {
            element.addAttribute(VERSION_ATTRIBUTE,
                flowNodeMetadata.getVersion());
        }

        if (flowNodeMetadata.isBreaker()) {
            element.addAttribute(BREAKER_ATTRIBUTE,
                String.valueOf(flowNodeMetadata.isBreaker()));
        }

        if (flowNodeMetadata.isTemplatable()) {
            element.addAttribute(TEMPLATABLE_ATTRIBUTE,
                String.valueOf(flowNodeMetadata.isTemplatable()));
        }

        if (flowNodeMetadata.getReplica() != 0) {
            element.addAttribute(REPLICA_ATTRIBUTE,
                String.valueOf(flowNodeMetadata.getReplica()));
        }

        if (flowNodeMetadata.getLattice() != null) {
            element.addAttribute(LATTICE_ATTRIBUTE,
                flowNodeMetadata.getLattice());
        }

        if (flowNodeMetadata.getX() != 0) {
            element.addAttribute(X_COORDINATE_ATTRIBUTE,
                String.valueOf(flowNodeMetadata.getX()));
        }

        if (flowNodeMetadata.getY() != 0) {
            element.addAttribute(Y_COORDINATE_ATTRIBUTE,
                String.valueOf(flowNodeMetadata.getY()));
        }

        if (flowNodeMetadata.getWidth() != 0) {
            element.addAttribute(WIDTH_ATTRIBUTE,
                String.valueOf(flowNodeMetadata.getWidth()));
        }

        if (flowNodeMetadata.getHeight() != 0) {
            element.addAttribute(HEIGHT_ATTRIBUTE,
                String.valueOf(flowNodeMetadata.getHeight()));
        }

        // The note goes out as a child element rather than an attribute, so it lands before tags
        // and all other children; createFlowNode reads it back untrimmed.
        if (flowNodeMetadata.getNote() != null) {
            Element el = element.addElement(NOTE_ELEMENT);
            el.setText(flowNodeMetadata.getNote());
        }
    }

    /**
     * Used for port flowMeta text; createFlowPortMetadata reads it with getTextTrim, so
     * surrounding whitespace does not survive a round trip.
     */
    protected void writeFlowMeta(String flowMeta, Element element) {
        Element elMeta = element.addElement(FLOW_META_ELEMENT);
        elMeta.setText(flowMeta);
    }

    protected void writeTags(Map<String, String> tags, Element element) {
        // A null or empty map writes no tags element, and every reader treats a missing tags
        // element as no tags.
        if (tags == null || tags.size() == 0) {
            return;
        }

        Element elTags = element.addElement(TAGS_ELEMENT);
        // One tag element per map entry, in the map's iteration order, carrying the key as name
        // and the entry's value as value.
        for (Map.Entry<String, String> entry : tags.entrySet()) {
            Element elTag = elTags.addElement(TAG_ELEMENT);
            elTag.addAttribute(NAME_ATTRIBUTE, entry.getKey());
            elTag.addAttribute(VALUE_ATTRIBUTE, entry.getValue());
        }
    }

    protected void writeLattices(String lattices[], Element element) {
        Element elLattices = element.addElement(LATTICES_ELEMENT);
        // Joins with commas, e.g. {"a","b"} becomes "a,b" and readLattices splits it back, so
        // lattice names must not contain commas to round-trip.
        String v = StringUtils.join(lattices, ',');
        elLattices.setText(v);
    }

    protected Element writeInportMetadata(FlowPortMetadata portMetadata,
            Element element) {
        Element el = element.addElement(INPORT_ELEMENT);
        el.addAttribute(NAME_ATTRIBUTE, portMetadata.getName());
        el.addAttribute(ALIAS_ATTRIBUTE, portMetadata.getAlias());
        el.addAttribute(FLOW_DATATYPE_ATTRIBUTE,
            portMetadata.getFlowDataType());
        // Requires a non-null lattice; an empty one is left out, and createFlowPortMetadata
        // likewise ignores an empty value, so the port keeps its starting lattice.
        if (portMetadata.getLattice().length() > 0) {
            el.addAttribute(LATTICE_ATTRIBUTE, portMetadata.getLattice());
        }

        // Any limit above -1 is written, including 0; -1 is left out, and because the reader sets
        // the limit only when the attribute is present, the port keeps its starting limit.
        if (portMetadata.getConnectionLimit() > -1) {
            el.addAttribute(CONNECTION_LIMIT_ATTRIBUTE,
                String.valueOf(portMetadata.getConnectionLimit()));
        }
        // THROUGH is left out; other types are written by enum name so that PortType.valueOf in
        // the reader maps them back.
        if (!portMetadata.getType().equals(PortType.THROUGH)) {
            el.addAttribute(TYPE_ATTRIBUTE, portMetadata.getType().name());
        }

        // option is written only when false and read back only for inports, so an absent attribute
        // keeps the port's starting option.
        if (!portMetadata.isOption()) {
            el.addAttribute(OPTION_ATTRIBUTE,
                String.valueOf(portMetadata.isOption()));
        }

        // Null and empty flowMeta both write nothing, and the reader sets flowMeta only when the
        // element exists, so such a port keeps FlowPortMetadata's starting value.
        if (portMetadata.getFlowMeta() != null
            && !portMetadata.getFlowMeta().isEmpty()) {
            writeFlowMeta(portMetadata.getFlowMeta(), el);
        }
        writeTags(portMetadata.getAllTags(), el);

        return el;
    }

    /**
     * Unlike inports, option is not written here; only input ports read it back.
     */
    protected Element writeOutportMetadata(FlowPortMetadata portMetadata,
            Element element) {
        Element el = element.addElement(OUTPORT_ELEMENT);
        el.addAttribute(NAME_ATTRIBUTE, portMetadata.getName());
        el.addAttribute(ALIAS_ATTRIBUTE, portMetadata.getAlias());
        el.addAttribute(FLOW_DATATYPE_ATTRIBUTE,
            portMetadata.getFlowDataType());
        if (portMetadata.getLattice().length() > 0) {
            el.addAttribute(LATTICE_ATTRIBUTE, portMetadata.getLattice());
        }

        if (portMetadata.getConnectionLimit() > -1) {
            el.addAttribute(CONNECTION_LIMIT_ATTRIBUTE,
                String.valueOf(portMetadata.getConnectionLimit()));
        }

        // Same encoding as for inports; on read, outports also go through createFlowPortMetadata,
        // with input false.
        if (!portMetadata.getType().equals(PortType.THROUGH)) {
            el.addAttribute(TYPE_ATTRIBUTE, portMetadata.getType().name());
        }

        if (portMetadata.getFlowMeta() != null
            && !portMetadata.getFlowMeta().isEmpty()) {
            writeFlowMeta(portMetadata.getFlowMeta(), el);
        }
        writeTags(portMetadata.getAllTags(), el);

        return el;
    }

    protected Element writeConnectMetadata(
            ConnectionMetadata connectionMetadata, Element element) {
        // Always named connection, while readFlowNodeMetadata accepts both connection and connect.
        Element el = element.addElement(CONNECTION_ELEMENT);

        if (connectionMetadata.getType() != null) {
            el.addAttribute(TYPE_ATTRIBUTE, connectionMetadata.getType());
        }
        // from and to are always written and are read back with false and no null check.
        el.addAttribute(FROM_ATTRIBUTE, connectionMetadata.getFrom());
        el.addAttribute(TO_ATTRIBUTE, connectionMetadata.getTo());

        // getGroup must not be null here. The default group is left out and the reader sets a
        // group only when the attribute is present, so this relies on ConnectionMetadata starting
        // with DEFAULT_GROUP.
        if (!connectionMetadata.getGroup().equals(ConnectionMetadata.DEFAULT_GROUP)) {
            el.addAttribute(GROUP_ATTRIBUTE, connectionMetadata.getGroup());
        }

        // enabled is written only when false and checked only when true, so both are absent in the
        // common case and the reader leaves them at ConnectionMetadata's starting values.
        if (!connectionMetadata.isEnabled()) {
            el.addAttribute(ENABLED_ATTRIBUTE,
                String.valueOf(connectionMetadata.isEnabled()));
        }

        if (connectionMetadata.getChannelType() != null) {
            el.addAttribute(CHANNEL_TYPE_ATTRIBUTE,
                connectionMetadata.getChannelType());
        }

        if (connectionMetadata.getScope() != null) {
            el.addAttribute(SCOPE_ATTRIBUTE, connectionMetadata.getScope());
        }

        if (connectionMetadata.isChecked()) {
            el.addAttribute(CHECKED_ATTRIBUTE,
                String.valueOf(connectionMetadata.isChecked()));
        }
        writeTags(connectionMetadata.getAllTags(), el);

        return el;
    }

    @Override
    public void importObjectFromElement(Element element)
            throws XmlAccessException {
        // An element that canImport turns down ends the import with an XmlAccessException naming
        // that element.
        if (!canImport(element)) {
            throw new XmlAccessException(String.format(
                "Can't import object from '%s' element!", element.getName()));
        }

        // The root is read with a null parent, and the result replaces any node held from an
        // earlier import or setFlowNodeMetadata call.
        flowNodeMetadata = readFlowNodeMetadata(element, null);
    }

    protected FlowNodeMetadata readFlowNodeMetadata(Element element,
            FlowNodeMetadata parent) throws XmlAccessException {
        // createFlowNode handles the attributes and the note first, so the loop below only deals
        // with child elements and accepts them in any order.
        FlowNodeMetadata flowNodeMetadata = createFlowNode(element, parent);
        for (Iterator<Element> it = element.elementIterator(); it.hasNext();) {
            Element el = it.next();
            if (el.getName().equals(FLOW_NODE_ELEMENT)) {
                FlowNodeMetadata childFlowNodeMetadata = readFlowNodeMetadata(
                    el, flowNodeMetadata);
                // Children, ports and connections are added only when the list's contains finds no
                // equal entry, so duplicates in the XML collapse according to the metadata
                // classes' equals.
                if (!flowNodeMetadata.getChildren().contains(
                    childFlowNodeMetadata)) {
                    flowNodeMetadata.getChildren().add(childFlowNodeMetadata);
                }
            } else if (el.getName().equals(LATTICES_ELEMENT)) {
                // A second lattices element overwrites the first.
                flowNodeMetadata.setLattices(readLattices(el));
            } else if (el.getName().equals(TAGS_ELEMENT)) {
                readTags(flowNodeMetadata, el);
            } else if (el.getName().equals(INPORT_ELEMENT)) {
                FlowPortMetadata inputPort = createFlowPortMetadata(el, true);
                if (!flowNodeMetadata.getInputPorts().contains(inputPort)) {
                    flowNodeMetadata.getInputPorts().add(inputPort);
                }
            } else if (el.getName().equals(OUTPORT_ELEMENT)) {
                FlowPortMetadata outputPort = createFlowPortMetadata(el, false);
                if (!flowNodeMetadata.getOutputPorts().contains(outputPort)) {
                    flowNodeMetadata.getOutputPorts().add(outputPort);
                }
            } else if (el.getName().equals(CONNECT_ELEMENT)
                || el.getName().equals(CONNECTION_ELEMENT)) {
                ConnectionMetadata connectMetadata = createConnectMetadata(el);
                if (!flowNodeMetadata.getConnections().contains(
                    connectMetadata)) {
                    flowNodeMetadata.getConnections().add(connectMetadata);
                }
            } else if (el.getName().equals(NOTE_ELEMENT)) {
                // the note is already read in createFlowNode
            } else if (el.getName().equals(PARAMETERS_ELEMENT)) {
                // Each parameters element yields a new GroupParameter filled from the shared
                // accessor, so a later parameters element replaces the earlier group.
                GroupParameter groupParameter = new GroupParameter();
                xmlParameterAccessor.importObjectFromElement(el);
                groupParameter.getParameters().addAll(
                    xmlParameterAccessor.getParameters());
                flowNodeMetadata.setParameters(groupParameter);
            } else {
                // Unknown children are logged and skipped rather than failing the import.
                logger.warn(String.format(
                    "The %s encounted an invalid element '%s'!",
                    FLOW_NODE_ELEMENT, el.getName()));
            }
        }

        return flowNodeMetadata;
    }

    protected FlowNodeMetadata createFlowNode(Element element,
            FlowNodeMetadata parent) throws XmlAccessException {
        // id and name are fetched with false and used without null checks. Every later attribute
        // is fetched with true and applied only when present, so absent ones keep
        // FlowNodeMetadata's starting values.
        String id = getAttribute(element, ID_ATTRIBUTE, false);
        String value = getAttribute(element, NAME_ATTRIBUTE, false);
        FlowNodeMetadata flowNodeMetadata = new FlowNodeMetadata(id, value);

        value = getAttribute(element, ALIAS_ATTRIBUTE, true);
        if (value != null) {
            flowNodeMetadata.setAlias(value);
        }

        value = getAttribute(element, ATOM_ATTRIBUTE, true);
        if (value != null) {
            // Node booleans go through DataTypeUtils.booleanValue, while replica uses
            // DataTypeUtils.intValue and x, y, width and height use BaseTypeFactory.intValue.
            flowNodeMetadata.setAtom(DataTypeUtils.booleanValue(value));
        }

        value = getAttribute(element, STACK_MODE_ATTRIBUTE, true);
        if (value != null) {
            flowNodeMetadata.setStackMode(DataTypeUtils.booleanValue(value));
        }

        value = getAttribute(element, VERSION_ATTRIBUTE, true);
        if (value != null) {
            flowNodeMetadata.setVersion(value);
        }

        value = getAttribute(element, BREAKER_ATTRIBUTE, true);
        if (value != null) {
            flowNodeMetadata.setBreaker(DataTypeUtils.booleanValue(value));
        }

        value = getAttribute(element, TEMPLATABLE_ATTRIBUTE, true);
        if (value != null) {
            flowNodeMetadata.setTemplatable(DataTypeUtils.booleanValue(value));
        }

        value = getAttribute(element, REPLICA_ATTRIBUTE, true);
        if (value != null) {
            flowNodeMetadata.setReplica(DataTypeUtils.intValue(value));
        }

        value = getAttribute(element, LATTICE_ATTRIBUTE, true);
        if (value != null) {
            flowNodeMetadata.setLattice(value);
        }

        value = getAttribute(element, X_COORDINATE_ATTRIBUTE, true);
        if (value != null) {
            flowNodeMetadata.setX(BaseTypeFactory.intValue(value));
        }

        value = getAttribute(element, Y_COORDINATE_ATTRIBUTE, true);
        if (value != null) {
            flowNodeMetadata.setY(BaseTypeFactory.intValue(value));
        }

        value = getAttribute(element, WIDTH_ATTRIBUTE, true);
        if (value != null) {
            flowNodeMetadata.setWidth(BaseTypeFactory.intValue(value));
        }

        value = getAttribute(element, HEIGHT_ATTRIBUTE, true);
        if (value != null) {
            flowNodeMetadata.setHeight(BaseTypeFactory.intValue(value));
        }

        value = getAttribute(element, ALIAS_ATTRIBUTE, true);
        if (value != null) {
            flowNodeMetadata.setAlias(value);
        }

        // Only the first note child is read, and its text is kept untrimmed.
        Element elNote = element.element(NOTE_ELEMENT);
        if (elNote != null) {
            flowNodeMetadata.setNote(elNote.getText());
        }

        // Setting the parent here makes each child built by the recursion point at the node whose
        // loop created it.
        flowNodeMetadata.setParent(parent);
        return flowNodeMetadata;
    }

    protected String[] readLattices(Element elLattices)
            throws XmlAccessException {
        // Trims the text before splitting, e.g. " a,b " gives {"a","b"}. An empty element gives a
        // one-element array holding an empty string, and String.split drops trailing empty
        // entries, so "a,b," also gives {"a","b"}.
        String text = elLattices.getTextTrim();
        return text.split(",");
    }

    protected void readTags(TaggerUnit<String> tagableMetadata, Element elTags)
            throws XmlAccessException {
        // Only tag children are visited; each must carry name and value, which are fetched with
        // false and passed to addTag in document order.
        for (Element elTag : elTags.elements(TAG_ELEMENT)) {
            String name = getAttribute(elTag, NAME_ATTRIBUTE, false);
            String value = getAttribute(elTag, VALUE_ATTRIBUTE, false);
            tagableMetadata.addTag(name, value);
        }
    }

    protected FlowPortMetadata createFlowPortMetadata(Element element,
            boolean input) throws XmlAccessException {
        // Serves both inports and outports; the name is fetched with false and passed straight to
        // the constructor.
        String value = getAttribute(element, NAME_ATTRIBUTE, false);
        FlowPortMetadata flowPort = new FlowPortMetadata(value);
        value = getAttribute(element, ALIAS_ATTRIBUTE, true);
        if (value != null) {
            flowPort.setAlias(value);
        }

        value = getAttribute(element, TYPE_ATTRIBUTE, true);
        if (value != null) {
            // PortType.valueOf needs the exact enum name and throws IllegalArgumentException for
            // any other text.
            flowPort.setType(PortType.valueOf(value));
        }

        value = getAttribute(element, FLOW_DATATYPE_ATTRIBUTE, true);
        if (value != null) {
            flowPort.setFlowDataType(value);
        }

        value = getAttribute(element, LATTICE_ATTRIBUTE, true);
        // An empty lattice is ignored, matching the writer, which never emits one.
        if (value != null && value.length() > 0) {
            flowPort.setLattice(value);
        }

        value = getAttribute(element, CONNECTION_LIMIT_ATTRIBUTE, true);
        if (value != null) {
            // Integer.valueOf throws NumberFormatException on non-numeric text, and that exception
            // propagates out of the import.
            flowPort.setConnectionLimit(Integer.valueOf(value));
        }

        // option is read only for inports; on an outport element the attribute is ignored even if
        // present.
        if (input) {
            value = getAttribute(element, OPTION_ATTRIBUTE, true);
            if (value != null) {
                // Boolean.valueOf yields true only for "true" in any letter case, so any other
                // text becomes false.
                flowPort.setOption(Boolean.valueOf(value));
            }
        }

        Element elMeta = element.element(FLOW_META_ELEMENT);
        if (elMeta != null) {
            // Trimmed, unlike the node note.
            flowPort.setFlowMeta(elMeta.getTextTrim());
        }

        Element elTags = element.element(TAGS_ELEMENT);
        if (elTags != null) {
            readTags(flowPort, elTags);
        }

        return flowPort;
    }

    protected ConnectionMetadata createConnectMetadata(Element element)
            throws XmlAccessException {
        // type is optional and may reach the constructor as null; from and to are fetched with
        // false.
        String type = getAttribute(element, TYPE_ATTRIBUTE, true);
        String from = getAttribute(element, FROM_ATTRIBUTE, false);
        String to = getAttribute(element, TO_ATTRIBUTE, false);
        ConnectionMetadata connectionMetadata = new ConnectionMetadata(type,
                from, to);

        String group = getAttribute(element, GROUP_ATTRIBUTE, true);
        if (group != null) {
            connectionMetadata.setGroup(group);
        }

        String enabled = getAttribute(element, ENABLED_ATTRIBUTE, true);
        if (enabled != null) {
            connectionMetadata.setEnabled(DataTypeUtils.booleanValue(enabled));
        }

        String channelType = getAttribute(element, CHANNEL_TYPE_ATTRIBUTE,
                true);
        if (channelType != null) {
            connectionMetadata.setChannelType(channelType);
        }

        String scope = getAttribute(element, SCOPE_ATTRIBUTE, true);
        if (scope != null) {
            connectionMetadata.setScope(scope);
        }

        String checked = getAttribute(element, CHECKED_ATTRIBUTE, true);
        if (checked != null) {
            // checked is parsed with Boolean.valueOf, whereas enabled above uses
            // DataTypeUtils.booleanValue.
            connectionMetadata.setChecked(Boolean.valueOf(checked));
        }

        Element elTags = element.element(TAGS_ELEMENT);
        if (elTags != null) {
            readTags(connectionMetadata, elTags);
        }

        return connectionMetadata;
    }

    /**
     * Returns the node from the last import or setter call; FlowNodesFormater reads it right after
     * each import, before the next one replaces it.
     */
    public FlowNodeMetadata getFlowNodeMetadata() {
        return flowNodeMetadata;
    }

    /**
     * Must be set before exportObjectToElement, which writes whatever node is held.
     */
    public void setFlowNodeMetadata(FlowNodeMetadata flowNodeMetadata) {
        this.flowNodeMetadata = flowNodeMetadata;
    }

}
