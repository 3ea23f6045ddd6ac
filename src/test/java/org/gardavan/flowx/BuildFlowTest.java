/*
 * Tests FlowNodeBuilder turning loaded XML definitions into live FlowNode trees, using the
 * TestNodes helpers to write the XML and then inspecting the built nodes, ports and connections.
 * The cases cover choosing a node class by class name, template name or registered profile,
 * dropping disabled nodes and out-of-scope connections, matching port data types, failing on
 * unknown names, and building through an explicit constructor signature.
 */
package org.gardavan.flowx;

import static org.gardavan.flowx.sample.TestNodes.box;
import static org.gardavan.flowx.sample.TestNodes.build;
import static org.gardavan.flowx.sample.TestNodes.conn;
import static org.gardavan.flowx.sample.TestNodes.fn;
import static org.gardavan.flowx.sample.TestNodes.load;
import static org.gardavan.flowx.sample.TestNodes.ports;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.gardavan.flowx.exception.FlowxException;
import org.gardavan.flowx.exception.FlowxRuntimeException;
import org.gardavan.flowx.exception.PortUnmatchException;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowNodeProfile;
import org.gardavan.flowx.node.FlowContext;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.GeneralFlowConnection;
import org.gardavan.flowx.node.GeneralFlowContext;
import org.gardavan.flowx.sample.TestNodes;
import org.gardavan.flowx.util.FlowNodeBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 5: building a runnable flow from a definition.
 */
class BuildFlowTest {

    /**
     * Fully qualified class names let a definition name a node class directly instead of going
     * through a profile.
     */
    private static final String BOX = TestNodes.Box.class.getName();
    private static final String UPPER = TestNodes.Upper.class.getName();

    @Test
    void buildsNodesFromClassNamesAndTemplateNames() throws Exception {
        // The container is named by class name, and child a by UPPER with a '#t1' suffix; a is
        // still built as Upper, so the part before '#' picks the class.
        FlowNodeMetadata metadata = load("<fnode id='main' name='" + BOX + "'>"
                + "<inport name='in' dataType='/t'/><outport name='r1' dataType='/t' type='INTERNAL'/>"
                + fn("a", UPPER + "#t1") + conn("parent.in", "a.in") + conn("a.out", "parent.r1") + "</fnode>");
        // The parent argument is null here; the assertions below check that a's parent is this
        // flow.
        FlowNode flow = new FlowNodeBuilder().buildFlowNode(metadata, null, new GeneralFlowContext());
        FlowNode a = flow.getChildById("a");
        assertInstanceOf(TestNodes.Upper.class, a);
        assertEquals(flow, a.getParent());
        // The parent.in -> a.in wire becomes a GeneralFlowConnection on a's input port.
        assertInstanceOf(GeneralFlowConnection.class, a.getInputPortByName("in").getFromConnections().iterator().next());
        // a.out -> parent.r1 links a child output straight to the container's INTERNAL output r1,
        // so r1's single upstream port is a.out.
        assertEquals(a.getOutputPortByName("out"), flow.getOutputPortByName("r1").getFromPorts().iterator().next());
    }

    @Test
    void disabledNodesAndConnectionsOutsideTheScopesAreDropped() throws Exception {
        FlowNodeMetadata metadata = load(box(fn("a", "upper") + fn("b", "upper") + conn("parent.in", "a.in") + conn("parent.in", "b.in")
                + "<connection from='b.out' to='parent.r1' scope='s1'/>"
                + "<connection from='b.out' to='parent.r2' scope='s2'/>"
                + "<connection from='b.out' to='parent.r2' enabled='false'/>"));
        // Disabling a in the metadata before the build drops a and its parent.in -> a.in wire,
        // which leaves exactly one outgoing connection on in.
        metadata.findChildById("a").setEnabled(false);
        // Scopes {"s1", null}: the s1 wire to r1 is kept, the s2 wire to r2 and the
        // enabled='false' wire to r2 are dropped, and unscoped wires survive through the null
        // entry.
        FlowNode flow = TestNodes.builder().buildFlowNode(metadata, null, new GeneralFlowContext(),
                new String[] { "s1", null });
        assertNull(flow.getChildById("a"));
        assertEquals(1, flow.getInputPortByName("in").getToConnections().size());
        assertTrue(flow.getOutputPortByName("r1").hasFromConnections());
        assertFalse(flow.getOutputPortByName("r2").hasFromConnections());
    }

    @Test
    void portDataTypesMustMatchUnlessChecked() throws Exception {
        String from = "<fnode id='a' name='upper'>" + ports("/a/b") + "</fnode>";
        String to = "<fnode id='b' name='upper'>" + ports("/a") + "</fnode>";
        String any = "<fnode id='c' name='upper'>" + ports("/") + "</fnode>";
        // A '/a/b' output feeds a '/a' input, and a '/a' output feeds '/', so a narrower type may
        // flow into a wider one.
        build(box(from + to + any + conn("a.out", "b.in") + conn("b.out", "c.in")));
        // The reverse direction, '/a' into '/a/b', fails the match.
        assertThrows(PortUnmatchException.class, () -> build(box(from + to + conn("b.out", "a.in"))));
        // checked='true' lets the same narrowing wire through without the type check.
        build(box(from + to + "<connection from='b.out' to='a.in' checked='true'/>"));
    }

    @Test
    void unknownChildPortNameOrClassFail() throws Exception {
        // An unknown child id 'x' and an unknown port 'nope' fail as FlowxRuntimeException, a name
        // without a profile fails as IllegalArgumentException, and a class that cannot be loaded
        // fails as the checked FlowxException.
        assertThrows(FlowxRuntimeException.class, () -> build(box(fn("a", "upper") + conn("x.out", "a.in"))));
        assertThrows(FlowxRuntimeException.class, () -> build(box(fn("a", "upper") + conn("a.nope", "parent.r1"))));
        assertThrows(IllegalArgumentException.class, () -> build(box(fn("a", "unknown"))));
        assertThrows(FlowxException.class, () -> new FlowNodeBuilder().buildFlowNode(
                load(fn("a", "org.gardavan.flowx.NoSuchNode")), null, new GeneralFlowContext()));
    }

    @Test
    void profilesRegisteredLoadedAndReplaced(@TempDir Path dir) throws Exception {
        // Two profiles map the names 'up' and 'box' to classes; they are written to a file for the
        // path constructor and passed as bytes to the stream constructor.
        String profiles = "<fnprofiles><fnprofile name='up' type='t' version='1' clazz='" + UPPER + "'/>"
                + "<fnprofile name='box' type='t' version='1' clazz='" + BOX + "'/></fnprofiles>";
        Path file = dir.resolve("profiles.xml");
        Files.writeString(file, profiles);
        String xml = box(fn("a", "up#t1"));
        FlowNodeBuilder fromFile = new FlowNodeBuilder(file.toString());
        assertInstanceOf(TestNodes.Upper.class,
                fromFile.buildFlowNode(load(xml), null, new GeneralFlowContext()).getChildById("a"));
        FlowNodeBuilder fromStream = new FlowNodeBuilder(
                new ByteArrayInputStream(profiles.getBytes(StandardCharsets.UTF_8)));

        FlowNodeProfile exclaim = new FlowNodeProfile();
        exclaim.setName("up");
        exclaim.setClazz(TestNodes.Exclaim.class.getName());
        // Registering a name that already exists fails when the second argument is false; with
        // true it replaces the entry, so 'up#t1' then builds Exclaim instead of Upper.
        assertThrows(IllegalArgumentException.class, () -> fromStream.registFlowNode(exclaim, false));
        fromStream.registFlowNode(exclaim, true);
        assertInstanceOf(TestNodes.Exclaim.class,
                fromStream.buildFlowNode(load(xml), null, new GeneralFlowContext()).getChildById("a"));
        // Once 'up' is unregistered it no longer resolves, and the build fails with
        // IllegalArgumentException.
        fromStream.unregistFlowNode("up");
        assertThrows(IllegalArgumentException.class,
                () -> fromStream.buildFlowNode(load(xml), null, new GeneralFlowContext()));
        // A second close must not throw.
        fromStream.close();
        fromStream.close();
    }

    @Test
    void buildsThroughGivenConstructorParameters() throws Exception {
        // With scopes {"s"}, only the s-scoped a.out -> b.in survives; unscoped wires such as
        // parent.in -> a.in, and parent.in -> x.in inside b, are dropped at both levels.
        FlowNodeMetadata metadata = load(box(fn("a", "upper") + "<fnode id='b' name='box'>" + ports("/t")
                + fn("x", "upper") + conn("parent.in", "x.in") + "</fnode>" + conn("parent.in", "a.in")
                + "<connection from='a.out' to='b.in' scope='s'/>" + "<connection from='b.out' to='parent.r1'/>"));
        FlowContext context = new GeneralFlowContext();
        // The Class array names the constructor signature the arguments are matched against; the
        // array's first element is checked afterwards to still equal the metadata.
        Object[] parameters = { metadata, null, context };
        FlowNode flow = TestNodes.builder().buildFlowNode(
                new Class[] { FlowNodeMetadata.class, FlowNode.class, FlowContext.class }, parameters,
                new String[] { "s" });
        // Both children a and b are built, and b's parent is the root.
        assertEquals(2, flow.getChildren().size());
        assertEquals(flow, flow.getChildById("b").getParent());
        assertEquals(metadata, parameters[0]);
        assertFalse(flow.getInputPortByName("in").hasToConnections());
        assertTrue(flow.getChildById("b").getInputPortByName("in").hasFromConnections());
        assertFalse(flow.getChildById("b").getInputPortByName("in").hasToConnections());
    }
}
