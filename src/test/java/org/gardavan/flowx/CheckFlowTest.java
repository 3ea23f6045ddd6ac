/*
 * Tests FlowxUtils checks and rewiring on flows built from small XML definitions: begin and end
 * detection, loop and orphan validation, ordering nodes after their predecessors, lookup by id,
 * and adding or moving connections before a run. The loop helper builds a b -> c -> b cycle in
 * which the kind of c decides whether the loop may end, and ids turns node lists into id lists so
 * order can be compared.
 */
package org.gardavan.flowx;

import static org.gardavan.flowx.sample.TestNodes.box;
import static org.gardavan.flowx.sample.TestNodes.build;
import static org.gardavan.flowx.sample.TestNodes.conn;
import static org.gardavan.flowx.sample.TestNodes.fn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;

import org.gardavan.base.io.DuplicatedResourceException;
import org.gardavan.flowx.exception.FlowxExistLoopException;
import org.gardavan.flowx.exception.FlowxFormatException;
import org.gardavan.flowx.exception.FlowxLoopEndlessException;
import org.gardavan.flowx.exception.FlowxOrphanException;
import org.gardavan.flowx.node.FlowConnection;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.flowx.util.FlowxUtils;
import org.junit.jupiter.api.Test;

/**
 * Jobs 8 and 9: checking and rewiring a built flow.
 */
class CheckFlowTest {

    /**
     * a fans out to b and c, which join at d; b and c may be queued in either order, so only queue
     * positions 0 and 3 are checked.
     */
    private static final String DIAMOND = box(fn("a", "upper") + fn("b", "upper") + fn("c", "upper")
            + fn("d", "exclaim") + conn("parent.in", "a.in") + conn("a.out", "b.in") + conn("a.out", "c.in")
            + conn("b.out", "d.in") + conn("c.out", "d.in") + conn("d.out", "parent.r1"));

    /**
     * a -> b -> c -> b, c -> d; c is of the given node name.
     */
    private static FlowNode loop(String c) throws Exception {
        // a and d lie outside the cycle, giving the flow one node before it and one after it.
        return build(box(fn("a", "upper") + fn("b", "upper") + fn("c", c) + fn("d", "upper")
                + conn("a.out", "b.in") + conn("b.out", "c.in") + conn("c.out", "b.in") + conn("c.out", "d.in")));
    }

    private static List<String> ids(List<FlowNode> nodes) {
        return nodes.stream().map(FlowNode::getId).toList();
    }

    @Test
    void validFlowIsQueuedAfterItsPredecessors() throws Exception {
        FlowNode flow = build(DIAMOND);
        FlowxUtils.validateFlow(flow);
        // With true the check passes here because the diamond has no cycle; in loopsNeedABreaker
        // the same flag rejects even a loop that holds a breaker.
        FlowxUtils.validateLoop(flow, true);
        FlowxUtils.validateOrphan(flow);
        assertEquals(List.of("a"), ids(FlowxUtils.findBeginNodes(flow)));
        assertEquals(List.of("d"), ids(FlowxUtils.findEndNodes(flow)));
        List<String> queue = ids(FlowxUtils.queueFlowNodes(flow));
        assertEquals("a", queue.get(0));
        assertEquals("d", queue.get(3));
        assertEquals("c", FlowxUtils.findNodeById(flow, "c").getId());
        // True for the container, whose parent.in feeds a, and false for the leaf a.
        assertTrue(FlowxUtils.hasInnerInputConnection(flow));
        assertFalse(FlowxUtils.hasInnerInputConnection(flow.getChildById("a")));
    }

    @Test
    void flowWithoutBeginOrEndOrWithRepeatedIdsFails() throws Exception {
        // a and b only feed each other, so no node can begin.
        FlowNode circle = build(box(fn("a", "upper") + fn("b", "upper") + conn("a.out", "b.in") + conn("b.out", "a.in")));
        assertThrows(FlowxFormatException.class, () -> FlowxUtils.validateFlow(circle));
        // a begins, but b and c only feed each other with no way out, so no node can end.
        FlowNode noEnd = build(box(fn("a", "upper") + fn("b", "upper") + fn("c", "upper")
                + conn("a.out", "b.in") + conn("b.out", "c.in") + conn("c.out", "b.in")));
        assertThrows(FlowxFormatException.class, () -> FlowxUtils.validateFlow(noEnd));
        // Id 'a' appears at the top level and again inside 'inner', which is reported as
        // DuplicatedResourceException, so ids must be unique across nesting levels.
        FlowNode repeated = build(box(fn("a", "upper") + "<fnode id='inner' name='box'><inport name='in' dataType='/t'/>"
                + fn("a", "upper")
                + "</fnode>" + conn("a.out", "inner.in")));
        assertThrows(DuplicatedResourceException.class, () -> FlowxUtils.validateFlow(repeated));
    }

    @Test
    void loopsNeedABreaker() throws Exception {
        // With true any loop is rejected; with false a loop passes only when it holds a breaker,
        // and queueing a breaker-less loop fails the same way.
        assertThrows(FlowxExistLoopException.class, () -> FlowxUtils.validateLoop(loop("breaker"), true));
        assertThrows(FlowxLoopEndlessException.class, () -> FlowxUtils.validateLoop(loop("upper"), false));
        assertThrows(FlowxLoopEndlessException.class, () -> FlowxUtils.queueFlowNodes(loop("upper")));
        FlowNode flow = loop("breaker");
        FlowxUtils.validateLoop(flow, false);
        // With the breaker the queue is simply a, b, c, d, and c's output, which feeds back into
        // b, is flagged as a loop port while a's is not.
        assertEquals(List.of("a", "b", "c", "d"), ids(FlowxUtils.queueFlowNodes(flow)));
        assertTrue(flow.getChildById("c").getOutputPortByName("out").isExistLoop());
        assertFalse(flow.getChildById("a").getOutputPortByName("out").isExistLoop());
    }

    @Test
    void eachLoopIsEnteredOnceAndAnUnreachedLoopIsReported() throws Exception {
        // Two loops, a<->b and d<->e; c waits for both a and f, and f only follows the second
        // loop, so of eight nodes c must be queued last, at index 7.
        FlowNode chained = build(box(fn("s", "upper") + fn("a", "upper") + fn("b", "breaker") + fn("x", "upper")
                + fn("c", "upper") + fn("d", "upper") + fn("e", "breaker") + fn("f", "upper")
                + conn("s.out", "a.in") + conn("a.out", "b.in") + conn("b.out", "a.in") + conn("a.out", "x.in")
                + conn("a.out", "c.in") + conn("x.out", "d.in") + conn("d.out", "e.in") + conn("e.out", "d.in")
                + conn("e.out", "f.in") + conn("f.out", "c.in")));
        assertEquals("c", ids(FlowxUtils.queueFlowNodes(chained)).get(7));
        // lone has no wires and the a<->b loop has no way in from outside; the timeout makes the
        // test fail instead of hanging if queueing never ends.
        FlowNode unreached = build(box(fn("lone", "upper") + fn("a", "upper") + fn("b", "breaker")
                + conn("a.out", "b.in") + conn("b.out", "a.in")));
        assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> assertThrows(FlowxFormatException.class, () -> FlowxUtils.queueFlowNodes(unreached)));
    }

    @Test
    void orphansAreFoundExceptInStacksAndSingleChildren() throws Exception {
        // lone has no connection and is the only orphan; a box with a single child and a stack
        // node's unwired children are not counted.
        FlowNode flow = build(box(fn("a", "upper") + fn("b", "upper") + fn("lone", "upper")
                + conn("a.out", "b.in")));
        assertEquals(List.of("lone"), ids(FlowxUtils.getOrphans(flow)));
        assertThrows(FlowxOrphanException.class, () -> FlowxUtils.validateOrphan(flow));
        assertTrue(FlowxUtils.getOrphans(build(box(fn("a", "upper")))).isEmpty());
        assertTrue(FlowxUtils.getOrphans(build("<fnode id='s' name='stack'>" + fn("a", "upper")
                + fn("b", "upper") + "</fnode>")).isEmpty());
    }

    @Test
    void addedAndMovedConnectionsCarryData() throws Exception {
        FlowNode flow = build(box(fn("a", "upper") + fn("b", "exclaim") + conn("parent.in", "a.in")
                + conn("a.out", "parent.r1")));
        FlowPort r1 = flow.getOutputPortByName("r1");
        FlowPort r2 = flow.getOutputPortByName("r2");
        FlowPort bIn = flow.getChildById("b").getInputPortByName("in");
        // The returned connection appears among b.in's incoming connections.
        FlowConnection added = FlowxUtils.addFlowConnection("data", flow.getInputPortByName("in"), bIn);
        assertTrue(bIn.getFromConnections().contains(added));
        FlowxUtils.addFlowConnection("data", flow.getChildById("b").getOutputPortByName("out"), r1);
        // Moves r1's two incoming wires, from a and from b, onto r2, so r1 stays empty and r2 gets
        // 'GO' and 'go!'; they may arrive in either order, so the reads are sorted.
        FlowxUtils.replacePortConnections(r1, r2);
        flow.initialize();
        flow.getInputPortByName("in").write("go");
        assertFalse(r1.isReady());
        assertEquals(2, r2.getFromConnections().size());
        assertEquals(List.of("GO", "go!"), List.of(r2.read(), r2.read()).stream().sorted().toList());
    }
}
