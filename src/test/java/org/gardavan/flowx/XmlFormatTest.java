/*
 * Checks that flow definitions parsed from XML text expose their attributes as typed values, and
 * that writing and rereading them gives the same text, through both strings and files in a JUnit
 * temporary directory. The round trips compare written text with written text rather than objects,
 * so the first write becomes the reference every later write must match. Other tests cover default
 * values left out of the output, rejected input, and lists of definitions that keep document
 * order.
 */
package org.gardavan.flowx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.gardavan.flowx.metadata.ConnectionMetadata;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.flowx.metadata.PortType;
import org.gardavan.flowx.util.FlowMetadataUtils;
import org.gardavan.util.xml.XmlAccessException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 1 and 2: flow definitions read and written as XML.
 */
class XmlFormatTest {

    /**
     * Root "fnode" with nearly every node, port and connection attribute set to a non-default
     * value, a nested child "a" whose input port is the one checked below, and a connection from
     * 'parent.in' to 'a.in'; single quotes keep the XML free of Java escapes.
     */
    private static final String FLOW = "<fnode id='root' name='box' alias='Root' atom='false' stackMode='true'"
            + " version='1.0' breaker='true' templatable='true' replica='3' lattice='l0' x='10' y='20'"
            + " width='30' height='40'>"
            + "<note>a note</note><tags><tag name='k' value='v'/></tags>"
            + "<parameters><parameter name='size' value='3'/></parameters><lattices>l1,l2</lattices>"
            + "<fnode id='a' name='upper'><inport name='in' alias='In' dataType='/t' lattice='l1'"
            + " connectionLimit='2' type='EXTERNAL' option='false'><flowMeta>text/plain</flowMeta>"
            + "<tags><tag name='p' value='q'/></tags></inport><outport name='out' dataType='/t'/></fnode>"
            + "<inport name='in' dataType='/t'/><outport name='r' dataType='/t' type='INTERNAL'/>"
            + "<connection type='data' from='parent.in' to='a.in' group='g' enabled='false'"
            + " channelType='roundRobin' scope='s' checked='true'><tags><tag name='weight' value='2'/></tags>"
            + "</connection></fnode>";

    @Test
    void oneDefinitionReadsWritesAndReadsBackEqual(@TempDir Path dir) throws Exception {
        // Numbers such as height='40' come back as ints, while a parameter's value='3' stays the
        // string "3".
        FlowNodeMetadata root = FlowMetadataUtils.loadFlowNodeMetadataFromString(FLOW);
        assertEquals(40, root.getHeight());
        assertEquals("a note", root.getNote());
        assertEquals("3", root.getParameters().getParameters().get(0).getValue());
        // Reaching the nested child by id shows that attributes, the flowMeta text and enum types
        // of elements below the root are parsed too.
        FlowPortMetadata in = root.findChildById("a").getInputPort("in");
        assertEquals(PortType.EXTERNAL, in.getType());
        assertEquals(2, in.getConnectionLimit());
        assertEquals("text/plain", in.getFlowMeta());
        assertFalse(in.isOption());
        ConnectionMetadata connection = root.getConnections().get(0);
        assertEquals("g", connection.getGroup());
        // enabled='false' and checked='true' are parsed into booleans, while the connection's tag
        // value stays the string "2".
        assertFalse(connection.isEnabled());
        assertTrue(connection.isChecked());
        assertEquals("2", connection.getAllTags().get("weight"));

        // The reference is the written text, not FLOW, so the test asserts only that writing is
        // stable across a reread, not that it reproduces the input layout.
        String text = FlowMetadataUtils.flowNodeMetadata2String(root);
        assertEquals(text, FlowMetadataUtils.flowNodeMetadata2String(
                FlowMetadataUtils.loadFlowNodeMetadataFromString(text)));
        String file = dir.resolve("flow.xml").toString();
        FlowMetadataUtils.flowNodeMetadata2File(root, file);
        // Reading the file and rendering it with translate2String must give the same text as the
        // string round trip.
        assertEquals(text, FlowMetadataUtils.translate2String(FlowMetadataUtils.loadFlowNodeMetadataFromFile(file)));
    }

    @Test
    void roundTripDropsOnlyDefaults() throws Exception {
        // group='default' is expected to vanish from the output, while replica 1 and
        // connectionLimit 2 must survive the reread with those values.
        FlowNodeMetadata node = FlowMetadataUtils.loadFlowNodeMetadataFromString("<fnode id='n' name='upper'"
                + " replica='1'><outport name='out' dataType='/t' connectionLimit='2'/>"
                + "<connection from='a.out' to='b.in' group='default'/></fnode>");
        assertEquals(2, node.getOutputPort("out").getConnectionLimit());
        String text = FlowMetadataUtils.flowNodeMetadata2String(node);
        assertFalse(text.contains("group="));
        FlowNodeMetadata back = FlowMetadataUtils.loadFlowNodeMetadataFromString(text);
        assertEquals(1, back.getReplica());
        assertEquals(2, back.getOutputPort("out").getConnectionLimit());
    }

    @Test
    void wrongRootOrMissingRequiredAttributeFails() {
        // Each input must throw XmlAccessException: a wrong root name, an fnode without id, a
        // connection without 'to', and a single fnode given to the list loader.
        assertThrows(XmlAccessException.class, () -> FlowMetadataUtils.loadFlowNodeMetadataFromString("<fnodes/>"));
        assertThrows(XmlAccessException.class, () -> FlowMetadataUtils.loadFlowNodeMetadataFromString("<fnode name='x'/>"));
        assertThrows(XmlAccessException.class,
                () -> FlowMetadataUtils.loadFlowNodeMetadataFromString("<fnode id='x' name='y'><connection from='a.b'/></fnode>"));
        assertThrows(XmlAccessException.class, () -> FlowMetadataUtils.loadFlowNodeMetadatasFromString("<fnode id='x' name='y'/>"));
    }

    @Test
    void severalDefinitionsKeepTheirOrder(@TempDir Path dir) throws Exception {
        // The top-level order b, a is kept rather than sorted by id, and c stays a child of a
        // instead of becoming a third entry.
        List<FlowNodeMetadata> nodes = FlowMetadataUtils.loadFlowNodeMetadatasFromString(
                "<fnodes><fnode id='b' name='x'/><fnode id='a' name='y'><fnode id='c' name='z'/></fnode></fnodes>");
        assertEquals(List.of("b", "a"), nodes.stream().map(FlowNodeMetadata::getId).toList());
        assertEquals("c", nodes.get(1).getChildren().get(0).getId());
        String text = FlowMetadataUtils.flowNodeMetadatas2String(nodes);
        String file = dir.resolve("flows.xml").toString();
        // The list goes to a file, and reloading and rewriting that file must give the text
        // written directly.
        FlowMetadataUtils.flowNodeMetadatas2File(nodes, file);
        assertEquals(text, FlowMetadataUtils.flowNodeMetadatas2String(FlowMetadataUtils.loadFlowNodeMetadatasFromFile(file)));
    }
}
