/*
 * Checks and orders flow graphs built from FlowNode trees, where each node has children plus
 * predecessor (getFrom) and successor (getTo) links. Links to or from a node's own parent are left
 * out of the begin, end and ordering counts. Validation covers begin and end nodes, ids that must
 * be unique across the tree, cycles that must either be forbidden or contain a breaker, and
 * unconnected children. queueFlowNodes turns one level of children into an execution order by
 * counting arrivals in a map shared by traversal, traversalLoop and extractLoopNodes, and it
 * forces cycle entries when counting stalls. The remaining methods look up nodes and rewire port
 * connections.
 */
package org.gardavan.flowx.util;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.gardavan.base.io.DuplicatedResourceException;
import org.gardavan.flowx.exception.FlowxExistLoopException;
import org.gardavan.flowx.exception.FlowxFormatException;
import org.gardavan.flowx.exception.FlowxLoopEndlessException;
import org.gardavan.flowx.exception.FlowxOrphanException;
import org.gardavan.flowx.exception.FlowxRuntimeException;
import org.gardavan.flowx.node.AbstractStackFlowNode;
import org.gardavan.flowx.node.FlowConnection;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.flowx.node.GeneralFlowConnection;

public abstract class FlowxUtils {

    public static void validateFlow(FlowNode flowNode) {
        Validate.notNull(flowNode, "flowNode is null!");
        Set<String> flowNodeIds = new HashSet<String>();
        // The begin and end checks look only at the direct children of flowNode, while the id
        // check walks the whole tree.
        validateBeginNodes(flowNode);
        validateEndNodes(flowNode);
        validateFlow(flowNode, flowNodeIds);
    }

    protected static void validateFlow(FlowNode flowNode,
                                       Set<String> flowNodeIds) {
        // Set.add returns false for an id already seen anywhere in the tree, including one shared
        // by a parent and one of its descendants.
        if (!flowNodeIds.add(flowNode.getId())) {
            throw new DuplicatedResourceException(String.format(
                    "FlowNode which id '%s' is duplicated!", flowNode.getId()));
        }
        for (FlowNode childNode : flowNode.getChildren()) {
            validateFlow(childNode, flowNodeIds);
        }
    }

    protected static void validateBeginNodes(FlowNode flowNode) {
        Validate.notNull(flowNode, "flowNode is null!");
        List<FlowNode> beginNodes = findBeginNodes(flowNode);
        // With children, at least one child must have no predecessor other than flowNode itself;
        // otherwise every child is fed by a sibling and the level has no entry.
        if (beginNodes.size() == 0 && flowNode.getChildren().size() > 0) {
            throw new FlowxFormatException(String.format(
                    "The node which id is '%s' couldn't find the start node!",
                    flowNode.getId()));
        }
    }

    protected static void validateEndNodes(FlowNode flowNode) {
        Validate.notNull(flowNode, "flowNode is null!");
        List<FlowNode> endNodes = findEndNodes(flowNode);
        // Mirrors the begin check: at least one child must have no successor other than flowNode.
        if (endNodes.size() == 0 && flowNode.getChildren().size() > 0) {
            throw new FlowxFormatException(String.format(
                    "The node which id is '%s' couldn't find the end node!",
                    flowNode.getId()));
        }
    }

    public static void validateLoop(FlowNode flowNode, boolean acyclic) {
        // A cycle is searched for only from children with more than one predecessor, counting the
        // parent; children that have their own children are then checked level by level.
        for (FlowNode childNode : flowNode.getChildren()) {
            if (childNode.getFrom().size() > 1) {
                validateLoop(childNode, childNode, null, acyclic);
            }
            if (childNode.getChildren().size() > 0) {
                validateLoop(childNode, acyclic);
            }
        }
    }

    protected static void validateLoop(FlowNode loopNode,
                                       FlowNode currentNode,
                                       List<FlowNode> loopPath,
                                       boolean acyclic) {
        // loopPath is the current backward path of predecessors, shared by the recursion and
        // edited in place.
        if (loopPath == null) {
            loopPath = new LinkedList<FlowNode>();
        }
        for (FlowNode fromNode : currentNode.getFrom()) {
            // Skipping nodes already on the path stops the search from circling through an inner
            // cycle that does not contain loopNode.
            if (loopPath.contains(fromNode)) {
                continue;
            }
            // Added before the check, so a found cycle ends with loopNode itself, and loopNode's
            // breaker flag counts too.
            loopPath.add(fromNode);
            if (fromNode == loopNode) {
                if (acyclic) {
                    throw new FlowxExistLoopException(String.format(
                            "Loop path: %s",
                            loopPath2String(loopNode, loopPath)));
                }
                // The search goes on after a hit, so every cycle through loopNode is checked, not
                // only the first.
                validateLoopPath(loopNode, loopPath);
            } else {
                validateLoop(loopNode, fromNode, loopPath, acyclic);
            }
            // Backtracking: removing fromNode lets other paths pass through it.
            loopPath.remove(fromNode);
        }
    }

    protected static void validateLoopPath(FlowNode loopNode,
                                           List<FlowNode> loopPath) {
        for (FlowNode flowNode : loopPath) {
            // One breaker anywhere on the path, loopNode included, is enough.
            if (flowNode.isBreaker()) {
                return;
            }
        }
        throw new FlowxLoopEndlessException(String.format(
                "The loop '%s' has no breaker!",
                loopPath2String(loopNode, loopPath)));
    }

    protected static String loopPath2String(FlowNode endNode,
                                            List<FlowNode> loopPath) {
        StringBuffer sbuf = new StringBuffer();
        // The path was built walking backwards along getFrom, so reversing it and appending the
        // end node prints the cycle in flow order. For A to B to C to A, starting at A the path is
        // C, B, A, and the result is "A,B,C,A".
        List<FlowNode> reverseLoopPath = new LinkedList<FlowNode>(loopPath);
        Collections.reverse(reverseLoopPath);
        reverseLoopPath.add(endNode);
        for (FlowNode flowNode : reverseLoopPath) {
            if (sbuf.length() != 0) {
                sbuf.append(",");
            }
            sbuf.append(flowNode.getId());
        }
        return sbuf.toString();
    }

    public static String flowNodes2String(List<FlowNode> flowNodes) {
        StringBuffer sbuf = new StringBuffer();
        for (FlowNode flowNode : flowNodes) {
            if (sbuf.length() != 0) {
                sbuf.append(",");
            }
            sbuf.append(flowNode.getId());
        }
        return sbuf.toString();
    }

    public static List<FlowNode> findBeginNodes(FlowNode flowNode) {
        Validate.notNull(flowNode, "flowNode is null!");
        return findBeginNodes(flowNode.getChildren());
    }

    public static List<FlowNode> findBeginNodes(Set<FlowNode> flowNodes) {
        Validate.notEmpty(flowNodes, "flowNodes is empty!");
        List<FlowNode> beginNodes = new LinkedList<FlowNode>();
        for (FlowNode flowNode : flowNodes) {
            // getFromSize ignores a link from the parent, so a child fed only by its parent still
            // counts as a begin node.
            if (getFromSize(flowNode) == 0) {
                beginNodes.add(flowNode);
            }
        }
        // Sorting by name makes the begin order independent of set iteration order, and
        // queueFlowNodes seeds its traversal in this order.
        beginNodes.sort(new Comparator<FlowNode>() {
            @Override
            public int compare(FlowNode o1, FlowNode o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        return beginNodes;
    }

    protected static int getFromSize(FlowNode flowNode) {
        int fromSize = 0;
        for (FlowNode from : flowNode.getFrom()) {
            // Reference comparison with the parent; any other predecessor counts.
            if (from == flowNode.getParent()) {
                continue;
            }
            fromSize++;
        }
        return fromSize;
    }

    public static List<FlowNode> findEndNodes(FlowNode flowNode) {
        Validate.notNull(flowNode, "flowNode is null!");
        return findEndNodes(flowNode.getChildren());
    }

    public static List<FlowNode> findEndNodes(Set<FlowNode> flowNodes) {
        Validate.notEmpty(flowNodes, "flowNodes is empty!");
        List<FlowNode> endNodes = new LinkedList<FlowNode>();
        for (FlowNode flowNode : flowNodes) {
            // Unlike begin nodes, end nodes are left in set iteration order.
            if (getToSize(flowNode) == 0) {
                endNodes.add(flowNode);
            }
        }
        return endNodes;
    }

    protected static int getToSize(FlowNode flowNode) {
        int toSize = 0;
        for (FlowNode to : flowNode.getTo()) {
            if (to == flowNode.getParent()) {
                continue;
            }
            toSize++;
        }
        return toSize;
    }

    public static List<FlowNode> queueFlowNodes(Set<FlowNode> flowNodes) {
        Validate.notEmpty(flowNodes, "flowNodes is empty!");
        List<FlowNode> beginNodes = findBeginNodes(flowNodes);
        // The size passed on is the number of nodes the queue must hold before queueing stops.
        return queueFlowNodes(flowNodes.size(), beginNodes);
    }

    public static List<FlowNode> queueFlowNodes(FlowNode flowNode) {
        Validate.notNull(flowNode, "flowNode is null!");
        List<FlowNode> beginNodes = findBeginNodes(flowNode);
        return queueFlowNodes(flowNode.getChildren().size(), beginNodes);
    }

    /**
     * Orders nodes so that each one follows all of its predecessors. queuedContext counts how many
     * predecessors have reached each node. Begin nodes are seeded with -1, so the first increment
     * in traversal yields 0, which matches their getFromSize of 0, and they are queued at once.
     * Nodes on a cycle never collect their full count. After the first pass, such nodes are taken
     * from the counts and forced into the queue, repeating until every node is queued. A pass that
     * queues nothing throws FlowxFormatException, because the nodes left cannot be reached from any
     * begin node.
     */
    protected static List<FlowNode> queueFlowNodes(int flowNodeSize,
                                                   List<FlowNode> beginNodes) {
        Validate.isTrue(flowNodeSize > 0, "flowNodeSize is less than 0!");
        Validate.notNull(beginNodes, "beginNodes is empty!");
        Map<FlowNode, Integer> queuedContext = new HashMap<FlowNode, Integer>();
        List<FlowNode> queuedNodes = new LinkedList<FlowNode>();
        for (FlowNode beginNode : beginNodes) {
            queuedContext.put(beginNode, -1);
            traversal(beginNode, queuedNodes, queuedContext);
        }
        // Ends only when the queue holds as many nodes as the level has children.
        while (queuedNodes.size() < flowNodeSize) {
            int queuedSize = queuedNodes.size();
            // Each pass restarts from the nodes that a cycle left short of their count;
            // extractLoopNodes also marks their back-edge source ports.
            beginNodes = extractLoopNodes(queuedContext);
            for (FlowNode beginNode : beginNodes) {
                traversalLoop(beginNode, queuedNodes, queuedContext);
            }
            if (queuedNodes.size() == queuedSize) {
                throw new FlowxFormatException(String.format(
                        "Only the nodes '%s' can be reached from the begin nodes!",
                        flowNodes2String(queuedNodes)));
            }
        }
        return queuedNodes;
    }

    protected static void traversal(FlowNode flowNode,
                                    List<FlowNode> queuedNodes,
                                    Map<FlowNode, Integer> queuedContext) {
        // Each call is one predecessor reaching flowNode, so the map holds arrival counts per
        // node.
        Integer count = queuedContext.get(flowNode);
        int cnt = 1;
        if (count == null) {
            queuedContext.put(flowNode, 1);
        } else {
            cnt = count + 1;
            queuedContext.put(flowNode, cnt);
        }
        // Example: a node with two sibling predecessors returns here on the first arrival (count 1
        // of 2) and is queued on the second (2 of 2).
        if (cnt != getFromSize(flowNode)) {
            return;
        }
        queuedNodes.add(flowNode);
        FlowNode parent = flowNode.getParent();
        for (FlowNode toNode : flowNode.getTo()) {
            // The parent is not a peer, and successors already queued are not revisited.
            if (toNode == parent || queuedNodes.contains(toNode)) {
                continue;
            }
            traversal(toNode, queuedNodes, queuedContext);
        }
    }

    /**
     * Queues flowNode even though some predecessors are still missing. Successors on a cycle are
     * traversed before the others, and those already queued are skipped. A flowNode that is already
     * queued is left alone, so its successors are not counted twice.
     */
    protected static void traversalLoop(FlowNode flowNode,
                                        List<FlowNode> queuedNodes,
                                        Map<FlowNode, Integer> queuedContext) {
        List<FlowNode> loopNodes = new LinkedList<FlowNode>();
        List<FlowNode> nonloopNodes = new LinkedList<FlowNode>();
        FlowNode parent = flowNode.getParent();
        if (queuedNodes.contains(flowNode)) {
            return;
        }
        queuedNodes.add(flowNode);
        for (FlowNode toNode : flowNode.getTo()) {
            if (toNode == parent) {
                continue;
            } else if (isInLoop(toNode, toNode, null)) {
                loopNodes.add(toNode);
            } else {
                nonloopNodes.add(toNode);
            }
        }
        for (FlowNode toNode : loopNodes) {
            if (queuedNodes.contains(toNode)) {
                continue;
            }
            traversal(toNode, queuedNodes, queuedContext);
        }
        for (FlowNode toNode : nonloopNodes) {
            // These are passed on without the queued check; traversal counts the arrival and
            // queues only when the count completes.
            traversal(toNode, queuedNodes, queuedContext);
        }
    }

    protected static List<FlowNode> extractLoopNodes(Map<FlowNode, Integer> queuedContext) {
        List<FlowNode> loopNodes = new LinkedList<>();
        for (Map.Entry<FlowNode, Integer> entry : queuedContext.entrySet()) {
            // Compares against getFrom().size(), which, unlike getFromSize, includes a parent
            // link; only nodes left short that also lie on a cycle are forced.
            if ((entry.getValue() < entry.getKey().getFrom().size())
                    && isInLoop(entry.getKey(), entry.getKey(), null)) {
                loopNodes.add(entry.getKey());
                // Called while the counts still reflect the stalled pass, so the marked ports are
                // those whose owners were never reached.
                tagPortExistLoop(entry.getKey(), queuedContext);
            }
        }
        return loopNodes;
    }

    protected static boolean isInLoop(FlowNode loopNode,
                                      FlowNode currentNode,
                                      List<FlowNode> loopPath) {
        if (loopPath == null) {
            loopPath = new LinkedList<FlowNode>();
        }
        for (FlowNode fromNode : currentNode.getFrom()) {
            if (loopPath.contains(fromNode)) {
                continue;
            }
            loopPath.add(fromNode);
            if (fromNode == loopNode) {
                // The search returns at the first cycle found, so only that path is checked for a
                // breaker, and a missing breaker throws instead of returning.
                validateLoopPath(loopNode, loopPath);
                return true;
            } else if (isInLoop(loopNode, fromNode, loopPath)) {
                return true;
            }
            // Backtracking, as in validateLoop; on a true result the path is abandoned, so it is
            // left as is.
            loopPath.remove(fromNode);
        }
        return false;
    }

    protected static void tagPortExistLoop(FlowNode loopNode,
                                           Map<FlowNode, Integer> queuedContext) {
        for (FlowPort inPort : loopNode.getInputPorts()) {
            for (Object object : inPort.getFromConnections()) {
                // Connections are held untyped, hence the cast.
                FlowConnection flowConnection = (FlowConnection) object;
                FlowPort fromPort = flowConnection.getSourcePort();
                // Links from the parent are boundary links, not cycle edges.
                if (fromPort.getOwner() == loopNode.getParent()) {
                    continue;
                }
                Integer count = queuedContext.get(fromPort.getOwner());
                // A source owner with a count entry was already reached by traversal; only source
                // ports whose owners were never reached are marked as existing in a loop.
                if (count != null) {
                    continue;
                }
                fromPort.setExistLoop(true);
            }
        }
    }

    public static void validateOrphan(FlowNode flowNode) {
        List<FlowNode> orphans = getOrphans(flowNode);
        if (orphans.size() > 0) {
            throw new FlowxOrphanException(String.format(
                    "Flow nodes '%s' are orphans!", flowNodes2String(orphans)));
        }
    }

    public static List<FlowNode> getOrphans(FlowNode flowNode) {
        List<FlowNode> orphans = new LinkedList<FlowNode>();
        // Stack nodes are never reported as having orphans.
        if (flowNode instanceof AbstractStackFlowNode) {
            return orphans;
        }
        // A lone child has no sibling to link to, so it is not reported.
        if (flowNode.getChildren().size() == 1) {
            return orphans;
        }
        for (FlowNode childNode : flowNode.getChildren()) {
            // Uses the raw predecessor and successor sets, so a child linked only to its parent is
            // not an orphan.
            if (childNode.getFrom().size() == 0
                    && childNode.getTo().size() == 0) {
                orphans.add(childNode);
            }
        }
        return orphans;
    }

    public static FlowNode findNodeById(FlowNode flowNode, String nodeId) {
        // Depth-first, parent before children; returns the first match, or null when none is
        // found.
        if (flowNode.getId().equals(nodeId)) {
            return flowNode;
        }
        for (FlowNode childNode : flowNode.getChildren()) {
            FlowNode fNode = findNodeById(childNode, nodeId);
            if (fNode != null) {
                return fNode;
            }
        }
        return null;
    }

    public static boolean hasInnerInputConnection(FlowNode flowNode) {
        // Only nodes with children are considered; the result is true when any input port has an
        // outgoing connection.
        if (flowNode.getChildren() != null && flowNode.getChildren().size() > 0) {
            Set<FlowPort> inputPorts = flowNode.getInputPorts();
            for (FlowPort inport : inputPorts) {
                if (inport.getToConnections().size() > 0) {
                    return true;
                }
            }
        }
        return false;

    }

    public static void replacePortConnections(FlowPort srcPort,
                                              FlowPort dstPort) {
        // Incoming connections keep their source and get dstPort as destination, while outgoing
        // ones keep their destination and get dstPort as source. The connection objects are shared
        // with the ports at their other end, so those ends now point at dstPort without being
        // touched.
        for (Object object : srcPort.getFromConnections()) {
            FlowConnection flowConnection = (FlowConnection) object;
            replaceConnectionField(flowConnection, "destinationPort", dstPort);
            dstPort.addFromConnection(flowConnection);
        }
        for (Object object : srcPort.getToConnections()) {
            FlowConnection flowConnection = (FlowConnection) object;
            replaceConnectionField(flowConnection, "sourcePort", dstPort);
            dstPort.addToConnection(flowConnection);
        }
        // Cleared only after both loops, so neither list changes while it is being iterated.
        srcPort.getFromConnections().clear();
        srcPort.getToConnections().clear();
    }

    public static void replaceConnectionField(FlowConnection flowConnection,
                                              String field, Object value) {
        try {
            // The connection's runtime class must itself declare the field, since getDeclaredField
            // does not search superclasses; any lookup or access failure becomes
            // FlowxRuntimeException.
            Field clazzField = flowConnection.getClass().getDeclaredField(field);
            clazzField.setAccessible(true);
            clazzField.set(flowConnection, value);
        } catch (Exception e) {
            throw new FlowxRuntimeException(
                    String.format("replace '%s' field failed!", field), e);
        }
    }

    public static GeneralFlowConnection addFlowConnection(String type,
                                                          FlowPort srcPort,
                                                          FlowPort destPort) {
        GeneralFlowConnection flowConnection = new GeneralFlowConnection<>(
                type, srcPort, destPort);
        // The new connection is registered on both ports, so each side sees it at once; no
        // duplicate check is made.
        srcPort.getToConnections().add(flowConnection);
        destPort.getFromConnections().add(flowConnection);
        return flowConnection;
    }

}
