/*
 * Tests FlowMetadataUtils on FlowNodeMetadata trees loaded from XML without building nodes:
 * packing children into a new container and unpacking them, cutting a sub-flow between start and
 * end ids, finding start nodes and orphans, removing disabled nodes and scoped connections, and
 * querying and renaming definitions. The wiring helpers reduce connections to "from>to" strings so
 * whole wiring sets compare with set equality.
 */
package org.gardavan.flowx;

import static org.gardavan.flowx.sample.TestNodes.conn;
import static org.gardavan.flowx.sample.TestNodes.fn;
import static org.gardavan.flowx.sample.TestNodes.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.gardavan.flowx.metadata.ConnectionMetadata;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.util.FlowMetadataUtils;
import org.junit.jupiter.api.Test;

/**
 * Jobs 11, 12 and 13: packing, cutting, pruning and querying definitions.
 */
class MetadataUtilsTest {

    private static Set<String> wiring(FlowNodeMetadata node) {
        return wiring(node.getConnections());
    }

    /**
     * The TreeSet sorts and removes duplicates, so equality does not depend on connection order.
     */
    private static Set<String> wiring(List<ConnectionMetadata> connections) {
        return connections.stream().map(c -> c.getFrom() + ">" + c.getTo()).collect(Collectors.toCollection(TreeSet::new));
    }

    private static Set<String> ids(Collection<FlowNodeMetadata> nodes) {
        return nodes.stream().map(FlowNodeMetadata::getId).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void packedNodesCarryTheirWiringAndUnpackBack() throws Exception {
        // b is fed from two places, a and x, and feeds c, so packing b alone shows how each
        // crossing wire becomes a port of its own.
        FlowNodeMetadata root = load("<fnode id='root' name='r'>" + fn("a", "n") + fn("b", "n") + fn("c", "n")
                + fn("x", "n") + conn("parent.in", "a.in") + conn("a.out", "b.in") + conn("x.out", "b.in")
                + conn("b.out", "c.in") + "</fnode>");
        Set<String> before = wiring(root);
        FlowNodeMetadata pkg = new FlowNodeMetadata("pkg", "p");
        // The flowMeta set on b.in is expected to carry over to the generated container port in1.
        root.findChildById("b").getInputPort("in").setFlowMeta("fm");
        // An id that is not a child of root throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> FlowMetadataUtils.packNodeByIds(root, pkg, Set.of("nope")));
        // Each wire entering b gets a fresh pkg input, in1 and then in2, and the wire leaving gets
        // out1 with b.out's type '/t'; the outer wires now target pkg, and pkg holds parent.inN ->
        // b.in and b.out -> parent.out1.
        FlowMetadataUtils.packNodeByIds(root, pkg, Set.of("b"));
        assertEquals(Set.of("a", "c", "x", "pkg"), ids(root.getChildren()));
        assertEquals(List.of("in1", "in2"), pkg.getInputPorts().stream().map(p -> p.getName()).toList());
        assertEquals("/t", pkg.getOutputPort("out1").getFlowDataType());
        assertEquals(Set.of("parent.in1>b.in", "parent.in2>b.in", "b.out>parent.out1"), wiring(pkg));
        assertEquals(Set.of("parent.in>a.in", "a.out>pkg.in1", "x.out>pkg.in2", "pkg.out1>c.in"), wiring(root));
        assertEquals("fm", pkg.getInputPort("in1").getFlowMeta());
        // Searching back from b with a filter that never stops finds only x; a is not a start
        // because parent.in feeds it.
        assertEquals(Set.of("x"), ids(FlowMetadataUtils.findStartNodes(root, "b", n -> false)));

        // Unpacking restores the four children and exactly the original wiring, and a sub-flow
        // ending at c keeps all four because each lies on a path into c.
        FlowMetadataUtils.unparkNode(root, "pkg");
        assertEquals(Set.of("a", "b", "c", "x"), ids(root.getChildren()));
        assertEquals(before, wiring(root));
        assertEquals(Set.of("a", "b", "c", "x"), ids(FlowMetadataUtils.subFlows(root, null, Set.of("c")).getChildren()));

        // Given only a clone of c, the child c in root is still the one replaced, and its single
        // input wire becomes b.out -> pkg2.in1.
        FlowMetadataUtils.packNode(root, new FlowNodeMetadata("pkg2", "p"),
                new HashSet<>(Set.of((FlowNodeMetadata) root.findChildById("c").clone())));
        assertEquals(Set.of("a", "b", "x", "pkg2"), ids(root.getChildren()));
        assertEquals(Set.of("b.out>pkg2.in1"), wiring(root.getConnectionsTo("pkg2")));
    }

    /**
     * a -> m (a box: parent.in -> x -> y -> parent.out) -> d; e -> f apart.
     */
    private static final String CUT = "<fnode id='root' name='r'>" + fn("a", "n")
            + "<fnode id='m' name='box'><inport name='in' dataType='/t'/><outport name='out' dataType='/t'/>"
            + fn("x", "n") + fn("y", "n") + conn("parent.in", "x.in") + conn("x.out", "y.in")
            + conn("y.out", "parent.out") + "</fnode>" + fn("d", "n") + fn("e", "n") + fn("f", "n")
            + conn("a.out", "m.in") + conn("m.out", "d.in") + conn("e.out", "f.in") + "</fnode>";

    @Test
    void subFlowHoldsEveryPathFromStartToEndThroughContainers() throws Exception {
        FlowNodeMetadata root = load(CUT);
        // Nodes with no incoming wire: a, and e in the detached e -> f pair.
        assertEquals(Set.of("a", "e"), FlowMetadataUtils.findStartNodes(root));
        // Cutting with end d and no start keeps a and m, the nodes on paths into d, drops e and f,
        // and leaves m's inner wiring whole.
        FlowNodeMetadata sub = FlowMetadataUtils.subFlows(root, null, Set.of("d"));
        assertEquals(Set.of("a", "d", "m"), ids(sub.getChildren()));
        assertEquals(Set.of("a.out>m.in", "m.out>d.in"), wiring(sub));
        assertEquals(Set.of("parent.in>x.in", "x.out>y.in", "y.out>parent.out"), wiring(sub.findChildById("m")));

        // Starting at y inside m cuts m down to y and its y.out -> parent.out wire, and a.out ->
        // m.in goes because a no longer lies on the path.
        FlowNodeMetadata inner = FlowMetadataUtils.subFlows(load(CUT), Set.of("y"), Set.of("d"));
        FlowNodeMetadata m = inner.findChildById("m");
        assertEquals(Set.of("y"), ids(m.getChildren()));
        assertEquals(Set.of("y.out>parent.out"), wiring(m));
        assertEquals(Set.of("m.out>d.in"), wiring(inner));
    }

    @Test
    void startNodesAreFoundBackwardsUpToTheFilter() throws Exception {
        FlowNodeMetadata root = load(CUT);
        // With a filter that never matches, the search back from d crosses m to reach a; a filter
        // matching x stops at x inside m.
        assertEquals(Set.of("a"), ids(FlowMetadataUtils.findStartNodes(root, "d", n -> false)));
        assertEquals(Set.of("x"), ids(FlowMetadataUtils.findStartNodes(root, "d", n -> n.getId().equals("x"))));
        // s declares only an output port, so nothing can feed it and it counts as a start for z.
        FlowNodeMetadata source = load("<fnode id='root' name='r'><fnode id='s' name='n'><outport name='out'"
                + " dataType='/t'/></fnode>" + fn("z", "n") + conn("s.out", "z.in") + "</fnode>");
        assertEquals(Set.of("s"), ids(FlowMetadataUtils.findStartNodes(source, "z", n -> false)));
    }

    @Test
    void orphansAreFoundAndRemoved() throws Exception {
        // lone is unwired at the top level; inside box m, z is unwired while x and y are joined;
        // stack s's unwired p and q do not count.
        String xml = "<fnode id='root' name='r'>" + fn("a", "n") + fn("b", "n") + fn("lone", "n")
                + "<fnode id='m' name='box'>" + fn("x", "n") + fn("y", "n") + fn("z", "n") + conn("x.out", "y.in")
                + "</fnode><fnode id='s' name='stack' stackMode='true'>" + fn("p", "n") + fn("q", "n") + "</fnode>"
                + conn("a.out", "b.in") + conn("b.out", "m.in") + conn("m.out", "s.in") + "</fnode>";
        FlowNodeMetadata root = load(xml);
        // findOrphans looks only at root's children, findAllOrphans at every level, and
        // removeOrphans deletes both and returns them.
        assertEquals(Set.of("lone"), FlowMetadataUtils.findOrphans(root));
        assertEquals(Set.of("lone", "z"), FlowMetadataUtils.findAllOrphans(root));
        assertEquals(Set.of("lone", "z"), ids(FlowMetadataUtils.removeOrphans(root)));
        assertNull(root.findDescendantById("z"));
        assertEquals(2, root.findChildById("s").getChildren().size());
    }

    @Test
    void disabledNodesAndScopedConnectionsAreRemoved() throws Exception {
        FlowNodeMetadata root = load("<fnode id='root' name='r'>" + fn("a", "n") + "<fnode id='m' name='box'>"
                + fn("x", "n") + fn("y", "n") + conn("x.out", "y.in")
                + "<connection from='y.out' to='parent.out' scope='s1'/></fnode>"
                + conn("a.out", "m.in") + "<connection from='m.out' to='parent.out' scope='s2'/></fnode>");
        // Unlike the builder's scope list, the scopes listed here are the ones removed, both at
        // root and inside m, while unscoped wires stay.
        FlowMetadataUtils.removeConnections(root, new String[] { "s1", "s2" });
        assertEquals(Set.of("a.out>m.in"), wiring(root));
        assertEquals(Set.of("x.out>y.in"), wiring(root.findChildById("m")));
        root.findDescendantById("x").setEnabled(false);
        // Removing x also removes x.out -> y.in, leaving m with y and no wires.
        FlowMetadataUtils.removeDisabled(root);
        assertEquals(Set.of("y"), ids(root.findChildById("m").getChildren()));
        assertTrue(root.findChildById("m").getConnections().isEmpty());
    }

    @Test
    void definitionsAreQueried() throws Exception {
        FlowNodeMetadata root = load(CUT);
        FlowNodeMetadata m = root.findChildById("m");
        // findFlowNodeMetadata and findDescendantById search nested levels, while findChildById
        // sees only direct children.
        assertEquals("y", FlowMetadataUtils.findFlowNodeMetadata(root, "y").getId());
        assertNull(root.findChildById("y"));
        assertEquals("y", root.findDescendantById("y").getId());
        assertEquals(Set.of("x.out>y.in"), wiring(FlowMetadataUtils.findFromConnections(root, "y.in")));
        assertEquals(Set.of("y.out>parent.out"), wiring(FlowMetadataUtils.findToConnections(root, "y.out")));
        // No match gives null rather than an empty list.
        assertNull(FlowMetadataUtils.findToConnections(root, "none.out"));
        assertEquals(Set.of("parent.in>x.in"), wiring(FlowMetadataUtils.getConnectionsFromParent(m, null)));
        assertEquals(Set.of("y.out>parent.out"), wiring(FlowMetadataUtils.getConnectionsToParent(m, m.findChildById("y"))));
        assertEquals(Set.of("a.out>m.in"), wiring(root.getConnectionsFrom("a")));
        assertEquals(Set.of("a.out>m.in"), wiring(root.getConnectionsTo("m", "in")));
        assertEquals(Set.of("m.out>d.in"), wiring(root.getConnectionsTo("m", "out", "d", "in")));

        // The clone has its own children list: clearing it leaves root's five children.
        FlowNodeMetadata copy = (FlowNodeMetadata) root.clone();
        copy.getChildren().clear();
        assertEquals(5, root.getChildren().size());
        // The rename is made in place, so root then finds m under m2; createTemplateName("op",
        // "t1") gives "op#t1", and getOperatorName recovers "op".
        FlowMetadataUtils.replaceMetadataId(m, "m2");
        FlowMetadataUtils.replaceMetadataName(m, FlowMetadataUtils.createTemplateName("op", "t1"));
        assertEquals("m2", root.findChildById("m2").getId());
        assertEquals("op", FlowMetadataUtils.getOperatorName(m.getName()));
        assertEquals("op#t1", m.getName());
    }
}
