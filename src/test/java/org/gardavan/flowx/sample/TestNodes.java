/*
 * Node classes for tests: an annotated function node with two subclasses, a container, a stack
 * node exposing its lattice map, and a string interceptor, plus helpers that write XML fragments
 * and build nodes from them. builder() registers each class under its lowercased simple name, so a
 * fragment's name='upper' or name='box' picks the class. build() parses the text with load() and
 * builds a root with no parent and a fresh GeneralFlowContext. The fragment helpers use the port
 * names in and out with data type /t, so connection ends such as 'a.out' and 'b.in' match.
 */
package org.gardavan.flowx.sample;

import java.util.List;
import java.util.Map;

import org.gardavan.flowx.annotation.Node;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowNodeProfile;
import org.gardavan.flowx.metadata.PortType;
import org.gardavan.flowx.node.AbstractContainerFlowNode;
import org.gardavan.flowx.node.AbstractFlowDataInterceptor;
import org.gardavan.flowx.node.AbstractFunctionFlowNode;
import org.gardavan.flowx.node.AbstractStackFlowNode;
import org.gardavan.flowx.node.FlowContext;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.flowx.node.GeneralFlowContext;
import org.gardavan.flowx.util.FlowMetadataUtils;
import org.gardavan.flowx.util.FlowNodeBuilder;

/**
 * The caller's part of a flow: node classes, an interceptor, and short ways to write and build
 * flow definitions.
 */
public class TestNodes {

    /**
     * Sets many profile attributes away from their defaults, such as replica 2, lattices l1 and
     * l2, an input port with limit 2 and an INTERNAL output port, so code reading the annotation
     * has values to check.
     */
    @Node(name = "upper", alias = "Upper", type = "H_MIDDLE", version = "2.0", atom = false,
            breaker = true, templatable = true, replica = 2, lattices = { "l1", "l2" },
            tags = @TagPair(name = "author", value = "me"),
            parameters = "<parameters><parameter name='size' value='3'/></parameters>",
            inputPorts = @Port(name = "in", flowDataType = "/t", flowMeta = "text/plain",
                    connectionLimit = 2, lattice = "l1", option = false, extendable = true,
                    visiable = "always", tags = @TagPair(name = "doc", value = "input")),
            outputPorts = @Port(name = "out", type = PortType.INTERNAL, flowDataType = "/t"))
    public static class Upper extends AbstractFunctionFlowNode<String> {
        public Upper(FlowNodeMetadata m, FlowNode parent, FlowContext context) {
            super(m, parent, context);
        }

        protected String innerHandle(String data) {
            // "ab" becomes "AB".
            return data.toUpperCase();
        }

        protected void innerInitialize() {
        }

        protected void innerDestroy() {
        }
    }

    public static class Exclaim extends Upper {
        public Exclaim(FlowNodeMetadata m, FlowNode parent, FlowContext context) {
            super(m, parent, context);
        }

        /**
         * Overrides only the handling step, so "ab" becomes "ab!", and the empty lifecycle hooks
         * are inherited.
         */
        protected String innerHandle(String data) {
            return data + "!";
        }
    }

    public static class Breaker extends Upper {
        public Breaker(FlowNodeMetadata m, FlowNode parent, FlowContext context) {
            super(m, parent, context);
            // This runs after the superclass constructor, so breaker is true whatever that
            // constructor set.
            breaker = true;
        }
    }

    public static class Box extends AbstractContainerFlowNode<String> {
        public Box(FlowNodeMetadata m, FlowNode parent, FlowContext context) {
            super(m, parent, context);
        }

        protected void innerInitialize() {
        }

        protected void innerDestroy() {
        }
    }

    public static class Stack extends AbstractStackFlowNode<String> {
        public Stack(FlowNodeMetadata m, FlowNode parent, FlowContext context) {
            super(m, parent, context);
        }

        public Map<String, List<FlowNode>> lattices() {
            // Returns the inherited field itself, not a copy, so tests see the lattice groups as
            // the node holds them.
            return latticeNodesMap;
        }

        protected void innerInitialize() {
        }

        protected void innerDestroy() {
        }
    }

    /**
     * Appends its marks on write and on read; a null mark leaves the data to the next link.
     */
    public static class Mark extends AbstractFlowDataInterceptor<String> {
        private final String onWrite;
        private final String onRead;

        public Mark(String onWrite, String onRead) {
            this.onWrite = onWrite;
            this.onRead = onRead;
        }

        protected String innerInterceptOnRead(FlowPort<String> port, String data) {
            // With onRead "r", "a" becomes "ar".
            return onRead == null ? null : data + onRead;
        }

        protected String innerInterceptOnWrite(FlowPort<String> port, String data) {
            // With onWrite "w", "a" becomes "aw".
            return onWrite == null ? null : data + onWrite;
        }
    }

    /**
     * A builder knowing the nodes above by the short names upper, exclaim, breaker, box, stack.
     */
    public static FlowNodeBuilder builder() {
        FlowNodeBuilder builder = new FlowNodeBuilder();
        // Upper registers as "upper" and Stack as "stack", and so on; each profile carries only a
        // name and a class name.
        for (Class<?> clazz : new Class<?>[] { Upper.class, Exclaim.class, Breaker.class, Box.class,
                Stack.class }) {
            FlowNodeProfile profile = new FlowNodeProfile();
            profile.setName(clazz.getSimpleName().toLowerCase());
            profile.setClazz(clazz.getName());
            builder.registFlowNode(profile, false);
        }
        return builder;
    }

    public static FlowNodeMetadata load(String xml) throws Exception {
        return FlowMetadataUtils.loadFlowNodeMetadataFromString(xml);
    }

    public static FlowNode build(String xml) throws Exception {
        // A new builder on every call, so registrations never pile up; the null parent makes the
        // built node a root.
        return builder().buildFlowNode(load(xml), null, new GeneralFlowContext());
    }

    /**
     * A child node with one input port "in" and one output port "out" of data type /t.
     */
    public static String fn(String id, String name) {
        // fn("a", "upper") gives <fnode id='a' name='upper'> with ports in and out of type /t,
        // then </fnode>.
        return String.format("<fnode id='%s' name='%s'>%s</fnode>", id, name, ports("/t"));
    }

    public static String ports(String dataType) {
        // %1$s uses the single argument for both ports.
        return String.format("<inport name='in' dataType='%1$s'/><outport name='out' dataType='%1$s'/>",
                dataType);
    }

    public static String conn(String from, String to) {
        // Ends are "node.port" strings such as conn("a.out", "b.in"); nothing is escaped, so
        // arguments must not contain a single quote.
        return String.format("<connection from='%s' to='%s'/>", from, to);
    }

    /**
     * A box "main" with an input port "in" and the buffered INTERNAL output ports r1 and r2.
     */
    public static String box(String inner) {
        // inner goes after the three ports, and name 'box' selects Box through builder().
        return "<fnode id='main' name='box'><inport name='in' dataType='/t'/>"
                + "<outport name='r1' dataType='/t' type='INTERNAL'/>"
                + "<outport name='r2' dataType='/t' type='INTERNAL'/>" + inner + "</fnode>";
    }
}
