/*
 * Tests running built flows: data written to the container's input passes through Upper and
 * Exclaim children to its output ports, buffered reads wait for data and stop on interrupt, port
 * connection rules are enforced at build or initialize, channel types and groups choose which
 * destinations get each value, a stack node groups children by lattice, and port interceptors act
 * in chain order. drain reads a port until it is no longer ready, collecting whatever has already
 * been delivered.
 */
package org.gardavan.flowx;

import static org.gardavan.flowx.sample.TestNodes.box;
import static org.gardavan.flowx.sample.TestNodes.build;
import static org.gardavan.flowx.sample.TestNodes.conn;
import static org.gardavan.flowx.sample.TestNodes.fn;
import static org.gardavan.flowx.sample.TestNodes.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.gardavan.flowx.exception.FlowxRuntimeException;
import org.gardavan.flowx.exception.PortConnectionException;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.flowx.node.GeneralFlowContext;
import org.gardavan.flowx.sample.TestNodes;
import org.gardavan.flowx.sample.TestNodes.Mark;
import org.junit.jupiter.api.Test;

/**
 * Jobs 6 and 7: running a built flow and intercepting its port data.
 */
class RunFlowTest {

    /**
     * 'hi' becomes 'HI' in a and 'HI!' in b before it reaches r1.
     */
    private static final String CHAIN = box(fn("a", "upper") + fn("b", "exclaim")
            + conn("parent.in", "a.in") + conn("a.out", "b.in") + conn("b.out", "parent.r1"));

    private static List<Object> drain(FlowPort port) {
        List<Object> values = new ArrayList<>();
        while (port.isReady()) {
            values.add(port.read());
        }
        return values;
    }

    @Test
    void dataPassesThroughTheChildren() throws Exception {
        FlowNode flow = build(CHAIN);
        flow.initialize();
        flow.getInputPortByName("in").write("hi");
        assertEquals("HI!", flow.getOutputPortByName("r1").read());
        flow.destroy();
    }

    @Test
    void bufferedReadWaitsForData() throws Exception {
        FlowNode flow = build(CHAIN);
        flow.initialize();
        // The writer waits 200 ms so the read below starts first and has to wait for data; the 5
        // second limit stops a read that never returns from hanging the test.
        Thread writer = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            flow.getInputPortByName("in").write("late");
        });
        writer.start();
        assertEquals("LATE!", assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> flow.getOutputPortByName("r1").read()));
        AtomicReference<Object> stopped = new AtomicReference<>();
        // A read on the now empty r1 is interrupted; the port is expected to throw
        // FlowxRuntimeException with the thread's interrupt flag still set, so stopped becomes
        // true.
        Thread reader = new Thread(() -> {
            try {
                stopped.set(flow.getOutputPortByName("r1").read());
            } catch (FlowxRuntimeException e) {
                stopped.set(Thread.currentThread().isInterrupted());
            }
        });
        // As a daemon, a reader that ignores the interrupt cannot keep the JVM running.
        reader.setDaemon(true);
        reader.start();
        reader.interrupt();
        reader.join(5000);
        assertEquals(true, stopped.get());
    }

    @Test
    void portConnectionRules() throws Exception {
        String twoRequired = "<fnode id='a' name='upper'><inport name='i1' dataType='/t' option='false'/>"
                + "<inport name='i2' dataType='/t' option='false'/><outport name='out' dataType='/t'/></fnode>";
        // only one of two required inputs connected
        FlowNode partly = build(box(twoRequired + conn("parent.in", "a.i1") + conn("a.out", "parent.r1")));
        // A partly connected set of required ports passes the build and fails only at initialize.
        assertThrows(PortConnectionException.class, partly::initialize);
        // both connected passes
        build(box(twoRequired + conn("parent.in", "a.i1") + conn("parent.in", "a.i2")
                + conn("a.out", "parent.r1"))).initialize();
        // one of two required INTERNAL outputs of the container connected (XML reads no option
        // on output ports)
        FlowNodeMetadata internals = load(box(fn("a", "upper") + conn("parent.in", "a.in")
                + conn("a.out", "parent.r1")));
        // The options are set on the metadata because XML leaves them unset on outputs; r2 stays
        // unwired, so initialize fails.
        internals.getOutputPort("r1").setOption(false);
        internals.getOutputPort("r2").setOption(false);
        assertThrows(PortConnectionException.class,
                TestNodes.builder().buildFlowNode(internals, null, new GeneralFlowContext())::initialize);
        // a port past its connectionLimit
        String limited = "<fnode id='a' name='upper'><inport name='in' dataType='/t' connectionLimit='1'/>"
                + "<outport name='out' dataType='/t'/></fnode>";
        // connectionLimit='1' with two wires into a.in already fails during the build.
        assertThrows(PortConnectionException.class,
                () -> build(box(limited + fn("b", "upper") + conn("b.out", "a.in") + conn("parent.in", "a.in"))));
    }

    private static String channel(String to, String type, String group, String weight) {
        // The optional weight is attached as a connection tag, which the weightFlow test uses.
        String tags = weight == null ? "" : "<tags><tag name='weight' value='" + weight + "'/></tags>";
        return String.format("<connection from='parent.in' to='%s.in' channelType='%s' group='%s'>%s</connection>",
                to, type, group, tags);
    }

    @Test
    void channelTypeAndGroupPickTheChannel() throws Exception {
        // a and b broadcast; c and d share one round-robin group
        FlowNode flow = build(box(fn("a", "upper") + fn("b", "upper") + fn("c", "exclaim") + fn("d", "exclaim")
                + conn("parent.in", "a.in") + channel("b", "fullAmount", "x", null)
                + channel("c", "roundRobin", "g", null) + channel("d", "roundRobin", "g", null)
                + conn("a.out", "parent.r1") + conn("b.out", "parent.r1")
                + conn("c.out", "parent.r2") + conn("d.out", "parent.r2")));
        flow.initialize();
        flow.getInputPortByName("in").write("x");
        flow.getInputPortByName("in").write("y");
        // a and b each get both values, so r1 sees X, X, Y, Y; c and d in group g take one value
        // each, so r2 sees x! and y! once.
        assertEquals(List.of("X", "X", "Y", "Y"), drain(flow.getOutputPortByName("r1")));
        assertEquals(List.of("x!", "y!"), drain(flow.getOutputPortByName("r2")));

        FlowNode unknown = build(box(fn("a", "upper") + channel("a", "random", "g", null)
                + conn("a.out", "parent.r1")));
        // An unknown channel type such as 'random' fails at initialize with
        // IllegalArgumentException, not at build.
        assertThrows(IllegalArgumentException.class, unknown::initialize);
    }

    @Test
    void roundRobinGoesInTurnByDestinationId() throws Exception {
        // Declared c, a, b, yet p, q, r, s go to a, b, c, a: turns follow destination id order, so
        // r1 gets P and S, and r2 gets Q from b and r! from c.
        FlowNode flow = build(box(fn("c", "exclaim") + fn("a", "upper") + fn("b", "upper")
                + channel("c", "roundRobin", "g", null) + channel("a", "roundRobin", "g", null)
                + channel("b", "roundRobin", "g", null)
                + conn("a.out", "parent.r1") + conn("b.out", "parent.r2") + conn("c.out", "parent.r2")));
        flow.initialize();
        for (String value : new String[] { "p", "q", "r", "s" }) {
            flow.getInputPortByName("in").write(value);
        }
        assertEquals(List.of("P", "S"), drain(flow.getOutputPortByName("r1")));
        assertEquals(List.of("Q", "r!"), drain(flow.getOutputPortByName("r2")));
    }

    @Test
    void weightedChannelNeverPicksWeightZero() throws Exception {
        FlowNode flow = build(box(fn("a", "upper") + fn("b", "exclaim")
                + channel("a", "weightFlow", "w", "0") + channel("b", "weightFlow", "w", "2.5")
                + conn("a.out", "parent.r1") + conn("b.out", "parent.r2")));
        // Weights 0 on a and 2.5 on b: all 20 values reach b and none reach a.
        flow.initialize();
        for (int i = 0; i < 20; i++) {
            flow.getInputPortByName("in").write("v");
        }
        assertFalse(flow.getOutputPortByName("r1").isReady());
        assertEquals(20, drain(flow.getOutputPortByName("r2")).size());
    }

    @Test
    void stackNodeGroupsChildrenByLattice() throws Exception {
        FlowNode flow = build("<fnode id='s' name='stack'>"
                + "<fnode id='a' name='upper' lattice='l1'/><fnode id='b' name='upper' lattice='l1'/>"
                + "<fnode id='c' name='upper' lattice='l2'/></fnode>");
        // After a destroy and a second initialize, l1 still has exactly two children, so grouping
        // is not doubled by a restart.
        flow.initialize();
        flow.destroy();
        flow.initialize();
        TestNodes.Stack stack = (TestNodes.Stack) flow;
        assertEquals(2, stack.lattices().get("l1").size());
        assertEquals("c", stack.lattices().get("l2").get(0).getId());
    }

    @Test
    void interceptorsActInChainOrderFirstResultWinning() throws Exception {
        // a.out goes straight to r1 and b is unused, so only a's interceptors touch the value.
        FlowNode flow = build(CHAIN.replace(conn("a.out", "b.in") + conn("b.out", "parent.r1"),
                conn("a.out", "parent.r1")));
        flow.initialize();
        FlowNode a = flow.getChildById("a");
        Mark x = new Mark("x", null);
        Mark y = new Mark("y", null);
        a.addPortInterceptor(x);
        a.addPortInterceptor(0, new Mark(null, null));
        a.addPortInterceptor(y);
        // The expected strings show the first Mark in the chain that has a value decides the
        // result: x ahead of y gives HIXx, y moved to index 0 gives HIYy, and Mark(null, null)
        // adds nothing.
        assertEquals("HIXx", send(flow, "hi"));
        a.removePortInterceptor(y);
        a.addPortInterceptor(0, y);
        assertEquals("HIYy", send(flow, "hi"));
        a.removePortInterceptor(y);
        a.removePortInterceptor(x);
        assertEquals("HI", send(flow, "hi"));
        // An interceptor on the container itself gives HIr once a's interceptors are gone.
        flow.addPortInterceptor(new Mark(null, "r"));
        assertEquals("HIr", send(flow, "hi"));
    }

    /**
     * Writes one value and reads r1 once, relying on the read waiting until the value arrives.
     */
    private static Object send(FlowNode flow, String value) {
        flow.getInputPortByName("in").write(value);
        return flow.getOutputPortByName("r1").read();
    }
}
