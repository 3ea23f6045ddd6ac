/*
 * Tests node profiles: scanning annotated classes into FlowNodeProfile objects, writing them to
 * XML and reading them back unchanged, running DefinitionNodeBuilder.main to produce the profile
 * resource its builder reads, and checking wiring when DefinitionNodeFactory builds a definition.
 */
package org.gardavan.flowx;

import static org.gardavan.flowx.sample.TestNodes.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.gardavan.flowx.exception.FlowxRuntimeException;
import org.gardavan.flowx.exception.PortUnmatchException;
import org.gardavan.flowx.metadata.FlowNodeProfile;
import org.gardavan.flowx.metadata.FlowPortProfile;
import org.gardavan.flowx.metadata.PortType;
import org.gardavan.flowx.node.DefinitionNode;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.GeneralFlowContext;
import org.gardavan.flowx.util.DefinitionNodeBuilder;
import org.gardavan.flowx.util.DefinitionNodeFactory;
import org.gardavan.flowx.util.FlowNodeProfileUtils;
import org.gardavan.flowx.util.FlowxUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 3, 4 and 10: node profiles, the definition-node program and a definition's wiring.
 */
class ProfileTest {

    @Test
    void annotatedClassesBecomeProfilesThatReadBackTheSame(@TempDir Path dir) throws Exception {
        List<String> packages = List.of("org.gardavan.flowx.sample");
        // The scan of the sample package finds one profile, for Upper, which carries its alias,
        // replica count, tags, parameters and port types.
        List<FlowNodeProfile> profiles = FlowNodeProfileUtils.scanFlowNodeProfiles(packages);
        assertEquals(1, profiles.size());
        FlowNodeProfile profile = profiles.get(0);
        assertEquals("org.gardavan.flowx.sample.TestNodes.Upper", profile.getClazz());
        assertEquals("Upper", profile.getAlias());
        assertFalse(profile.isAtom());
        assertEquals(2, profile.getReplica());
        assertEquals("me", profile.getAllTags().get("author"));
        assertEquals("size", profile.getParameters().getParameters().get(0).getName());
        assertEquals(PortType.INTERNAL, profile.getOutputPorts().get(0).getType());

        Path file = dir.resolve("profiles.xml");
        // Scan straight to a file and load it back, then check that port-level visibility,
        // extendable flag, lattice, connection limit and tags survive the trip.
        FlowNodeProfileUtils.scanFlowNodeProfiles2File(packages, file.toString());
        List<FlowNodeProfile> loaded = FlowNodeProfileUtils.loadFlowNodeProfiles(file.toString());
        FlowPortProfile in = loaded.get(0).getInputPorts().get(0);
        assertEquals("always", in.getVisiable());
        assertTrue(in.isExtendable());
        assertEquals("l1", in.getLattice());
        assertEquals(2, in.getConnectionLimit());
        assertEquals("input", in.getAllTags().get("doc"));
        assertEquals(List.of("l1", "l2"), List.of(loaded.get(0).getLattices()));
        // The copy constructor keeps the lattice list too.
        assertEquals(List.of("l1", "l2"), List.of(new FlowNodeProfile(loaded.get(0)).getLattices()));

        Path again = dir.resolve("again.xml");
        try (InputStream stream = new FileInputStream(file.toFile())) {
            FlowNodeProfileUtils.flowNodeProfile2File(FlowNodeProfileUtils.loadFlowNodeProfiles(stream), again.toString());
        }
        // Writing the loaded profiles again yields the same text, so a load followed by a save
        // changes nothing.
        assertEquals(Files.readString(file), Files.readString(again));
    }

    @Test
    void programWritesTheProfilesTheBuilderReads() throws Exception {
        // The definitionNodes.xml resource beside DefinitionNodeBuilder is overwritten with an
        // empty profile list before main runs, so the build below only works if main filled it in.
        Path resource = Path.of(DefinitionNodeBuilder.class.getResource("definitionNodes.xml").toURI());
        Files.writeString(resource, "<fnprofiles/>");
        DefinitionNodeBuilder.main(new String[0]);
        String xml = "<fnode id='root' name='definitionNode'>"
                + "<fnode id='a' name='definitionNode'><outport name='out' dataType='/t'/></fnode>"
                + "<fnode id='b' name='definitionNode' breaker='true'><inport name='in' dataType='/t'/>"
                + "<outport name='out' dataType='/t'/></fnode>"
                + "<connection from='a.out' to='b.in'/><connection from='b.out' to='b.in'/></fnode>";
        FlowNode root = new DefinitionNodeBuilder().buildFlowNode(load(xml), null, new GeneralFlowContext());
        FlowNode b = root.getChildById("b");
        assertInstanceOf(DefinitionNode.class, b);
        // b has two sources, a and its own output, and validateLoop with false accepts that
        // self-loop because b is marked as a breaker.
        assertEquals(2, b.getFrom().size());
        FlowxUtils.validateLoop(root, false);
    }

    /**
     * Template with a slot for one extra connection; a's output is '/a/b' and b's input is '/a'.
     */
    private static final String WIRED = "<fnode id='root' name='r'><inport name='in' dataType='/'/>"
            + "<fnode id='a' name='x'><inport name='in' dataType='/'/><outport name='out' dataType='/a/b'/></fnode>"
            + "<fnode id='b' name='y'><inport name='in' dataType='/a'/><outport name='out' dataType='/a'/></fnode>"
            + "<connection from='parent.in' to='a.in'/>%s</fnode>";

    @Test
    void definitionWiringIsChecked() throws Exception {
        FlowNode root = DefinitionNodeFactory.createDefinitionNode(
                load(String.format(WIRED, "<connection from='a.out' to='b.in'/>")), new GeneralFlowContext());
        assertEquals(2, root.getChildren().size());
        assertSame(root, root.getChildById("a").getParent());
        // b's input keeps its declared type '/a'.
        assertEquals("/a", root.getChildById("b").getInputPortByName("in").getFlowDataType());
        // b.out -> a.out, an output into an output with '/a' into '/a/b', fails as
        // PortUnmatchException, while the unknown node c and the unknown port 'no' fail as
        // FlowxRuntimeException.
        assertThrows(PortUnmatchException.class, () -> DefinitionNodeFactory.createDefinitionNode(
                load(String.format(WIRED, "<connection from='b.out' to='a.out'/>")), new GeneralFlowContext()));
        assertThrows(FlowxRuntimeException.class, () -> DefinitionNodeFactory.createDefinitionNode(
                load(String.format(WIRED, "<connection from='c.out' to='b.in'/>")), new GeneralFlowContext()));
        assertThrows(FlowxRuntimeException.class, () -> DefinitionNodeFactory.createDefinitionNode(
                load(String.format(WIRED, "<connection from='a.no' to='b.in'/>")), new GeneralFlowContext()));
    }
}
