/*
 * Reads and writes flow node metadata trees as XML, finds nodes by id, and reshapes those trees
 * either in place or as cloned copies. Import and export wrap a FlowNodeFormater (one tree) or a
 * FlowNodesFormater (a list of trees) inside a DefaultDocumentFormater. The subflow methods trace
 * connections backwards from end nodes to start nodes and collect cleared clones in a set that is
 * searched by equality. They then merge the tree built for each path into one result. Other
 * methods remove orphan or disabled nodes and scoped connections, pack sibling nodes into a
 * container with numbered ports and unpack them again, and build or split template names.
 */
package org.gardavan.flowx.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.gardavan.flowx.exception.FlowxRuntimeException;
import org.gardavan.flowx.metadata.ConnectionMetadata;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.flowx.metadata.xml.FlowNodeFormater;
import org.gardavan.flowx.metadata.xml.FlowNodesFormater;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.util.xml.DefaultDocumentFormater;
import org.gardavan.util.xml.XmlAccessException;

/**
 * Holds only static members and, being abstract, cannot be created with new. The methods work on
 * FlowNodeMetadata trees owned by the caller, and many of them change those trees in place.
 */
public abstract class FlowMetadataUtils
{
    /**
     * Separates the operator name from the template id. getOperatorName splits on this constant,
     * while createTemplateName writes the same '#' directly in its format string, so the two must
     * be changed together.
     */
    public static final String TEMPLATE_SEPARATOR = "#";
    
    /**
     * Parses XML text that holds one node tree. The formatter is attached before the import so the
     * document formatter can fill it while parsing, and the parsed tree is read back from it
     * afterwards. Parse problems surface as XmlAccessException.
     */
    public static FlowNodeMetadata loadFlowNodeMetadataFromString(
            String flowConfiguration) throws XmlAccessException
    {
        DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
        FlowNodeFormater flowxFormater = new FlowNodeFormater();
        documentFormater.setFormater(flowxFormater);
        documentFormater.importObjectFromString(flowConfiguration);
        return flowxFormater.getFlowNodeMetadata();
    }

    /**
     * Works like the string variant, but reads the XML from the named file.
     */
    public static FlowNodeMetadata loadFlowNodeMetadataFromFile(String flowFile)
            throws XmlAccessException
    {
        DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
        FlowNodeFormater flowxFormater = new FlowNodeFormater();
        documentFormater.setFormater(flowxFormater);
        documentFormater.importObjectFromFile(flowFile);
        return flowxFormater.getFlowNodeMetadata();
    }

    /**
     * Parses XML that holds several node trees and returns the list that the FlowNodesFormater
     * built during the import.
     */
    public static List<FlowNodeMetadata> loadFlowNodeMetadatasFromString(
            String flowConfiguration) throws XmlAccessException
    {
        DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
        FlowNodesFormater flowxFormater = new FlowNodesFormater();
        documentFormater.setFormater(flowxFormater);
        documentFormater.importObjectFromString(flowConfiguration);
        return flowxFormater.getFlowNodeMetadatas();
    }

    /**
     * Works like the string variant for several trees, but reads the named file.
     */
    public static List<FlowNodeMetadata> loadFlowNodeMetadatasFromFile(
            String flowFile) throws XmlAccessException
    {
        DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
        FlowNodesFormater flowxFormater = new FlowNodesFormater();
        documentFormater.setFormater(flowxFormater);
        documentFormater.importObjectFromFile(flowFile);
        return flowxFormater.getFlowNodeMetadatas();
    }

    /**
     * Serializes one tree. The metadata is set on the formatter before the formatter is attached
     * and exported, so the export writes this tree.
     */
    public static String flowNodeMetadata2String(
            FlowNodeMetadata flowNodeMetadata) throws XmlAccessException
    {
        DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
        FlowNodeFormater flowxFormater = new FlowNodeFormater();
        flowxFormater.setFlowNodeMetadata(flowNodeMetadata);
        documentFormater.setFormater(flowxFormater);
        return documentFormater.exportObjectToString();
    }

    /**
     * Writes the same XML as flowNodeMetadata2String to the named file instead of returning it.
     */
    public static void flowNodeMetadata2File(
            FlowNodeMetadata flowNodeMetadata, String fileName)
            throws XmlAccessException
    {
        DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
        FlowNodeFormater flowxFormater = new FlowNodeFormater();
        flowxFormater.setFlowNodeMetadata(flowNodeMetadata);
        documentFormater.setFormater(flowxFormater);
        documentFormater.exportObjectToFile(fileName);
    }

    /**
     * Serializes a list of trees through FlowNodesFormater. The list is set on the formatter
     * before the export reads it.
     */
    public static String flowNodeMetadatas2String(
            List<FlowNodeMetadata> flowNodeMetadatas) throws XmlAccessException
    {
        DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
        FlowNodesFormater flowxFormater = new FlowNodesFormater();
        flowxFormater.setFlowNodeMetadatas(flowNodeMetadatas);
        documentFormater.setFormater(flowxFormater);
        return documentFormater.exportObjectToString();
    }

    /**
     * Writes the same XML as flowNodeMetadatas2String to the named file.
     */
    public static void flowNodeMetadatas2File(
            List<FlowNodeMetadata> flowNodeMetadatas, String fileName)
            throws XmlAccessException
    {
        DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
        FlowNodesFormater flowxFormater = new FlowNodesFormater();
        flowxFormater.setFlowNodeMetadatas(flowNodeMetadatas);
        documentFormater.setFormater(flowxFormater);
        documentFormater.exportObjectToFile(fileName);
    }

    /**
     * Overwrites the 'id' field through reflection, even if it is private. getDeclaredField looks
     * only at the runtime class itself, so the field must be declared on that class and not only
     * on a superclass. Any failure inside the try is rethrown as FlowxRuntimeException, including
     * a missing field or a null metadata (getClass fails inside the try).
     */
    public static void replaceMetadataId(FlowNodeMetadata flowNodeMetadata,
            String id)
    {
        try
        {
            Field clazzField = flowNodeMetadata.getClass()
                    .getDeclaredField("id");
            clazzField.setAccessible(true);
            clazzField.set(flowNodeMetadata, id);
        }
        catch (Exception e)
        {
            throw new FlowxRuntimeException("replace 'id' field failed!", e);
        }
    }

    /**
     * Overwrites the 'name' field by the same reflective route and with the same failure handling
     * as replaceMetadataId.
     */
    public static void replaceMetadataName(FlowNodeMetadata flowNodeMetadata,
            String name)
    {
        try
        {
            Field clazzField = flowNodeMetadata.getClass()
                    .getDeclaredField("name");
            clazzField.setAccessible(true);
            clazzField.set(flowNodeMetadata, name);
        }
        catch (Exception e)
        {
            throw new FlowxRuntimeException("replace 'name' field failed!", e);
        }
    }

    /**
     * Searches depth-first in pre-order: a node is tested before its children, and children are
     * tried in list order. With duplicate ids, the node reached first in that order is returned.
     * Returns null when no node in the subtree has the id.
     */
    public static FlowNodeMetadata findFlowNodeMetadata(
            FlowNodeMetadata flowNodeMetadata, String nodeId)
    {
        if (flowNodeMetadata.getId().equals(nodeId))
        {
            return flowNodeMetadata;
        }
        for (FlowNodeMetadata childNodeMetadata : flowNodeMetadata.getChildren())
        {
            FlowNodeMetadata metadata = findFlowNodeMetadata(
                    childNodeMetadata, nodeId);
            if (metadata != null)
            {
                return metadata;
            }
        }
        return null;
    }

    /**
     * Produces the same XML as flowNodeMetadata2String for a single tree.
     */
    public static String translate2String(FlowNodeMetadata flowNodeMetadata)
            throws XmlAccessException
    {
        DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
        FlowNodeFormater flowxFormater = new FlowNodeFormater();
        flowxFormater.setFlowNodeMetadata(flowNodeMetadata);
        documentFormater.setFormater(flowxFormater);
        return documentFormater.exportObjectToString();
    }

    /**
     * @param rootMetadata
     * @param startNodeIds
     *            == null or isEmpty，始节点集合由findStartNodes计算
     * @param endNodeIds
     *            != null and isNotEmpty,末节点集合，不允许为空
     * @return 子流图的根节点
     */
    public static FlowNodeMetadata subFlows(FlowNodeMetadata rootMetadata,
            Set<String> startNodeIds, Set<String> endNodeIds)
    {
        // Fails before any work is done: Validate.notEmpty throws NullPointerException for a null
        // set and IllegalArgumentException for an empty one.
        Validate.notEmpty(endNodeIds, "endNodeIds is empty!");

        // Without start nodes from the caller, they are derived from the root's own connections
        // and orphans. If even that finds none, the result is a root copy that holds only the end
        // nodes, and no path search runs.
        if (startNodeIds == null || startNodeIds.isEmpty())
        {
            startNodeIds = findStartNodes(rootMetadata);
            if (startNodeIds.isEmpty())
            {
                return subFlows(rootMetadata, endNodeIds);
            }
        }

        // May return null when no start node reaches any end node.
        return calcSubFlows(rootMetadata, startNodeIds, endNodeIds);
    }

    /**
     * Start nodes at the root's level are children that send on at least one connection but
     * receive none from a sibling, plus children with no connection at all. Example: connections
     * parent to A, A to B and B to C give fromSet {A, B} and toSet {B, C}, so the result is {A}.
     */
    public static Set<String> findStartNodes(FlowNodeMetadata rootMetadata)
    {
        Set<String> fromSet = new HashSet<String>();
        Set<String> toSet = new HashSet<String>();
        for (ConnectionMetadata connectionMetadata : rootMetadata.getConnections())
        {
            String fromNode = connectionMetadata.getFromNode();
            String toNode = connectionMetadata.getToNode();
            // A connection whose source is the parent side adds neither its source nor its target,
            // because the continue also skips the target. So a child fed only from the parent side
            // still counts as a start.
            if (fromNode.equals(FlowNode.PARENT_NODE))
            {
                continue;
            }
            fromSet.add(fromNode);
            // A connection into the parent side still records its source as a sender, but it
            // records no target.
            if (toNode.equals(FlowNode.PARENT_NODE))
            {
                continue;
            }
            toSet.add(toNode);
        }

        // Filters the set in place through the iterator, which avoids
        // ConcurrentModificationException.
        Iterator<String> it = fromSet.iterator();
        while (it.hasNext())
        {
            String id = it.next();
            if (toSet.contains(id))
            {
                it.remove();
            }
        }

        // Orphans have no connections at this level, so they can never be in fromSet and must be
        // added separately.
        fromSet.addAll(findOrphans(rootMetadata));

        return fromSet;
    }

    /**
     * 找出该节点的孩子节点中所有的孤儿节点：只要该孩子节点在parent级没有任何连接，就是一个孤儿节点。
     * 栈模式的节点不查找。
     * 
     * @param rootMetadata
     * @return 孤儿节点id集合，找不到时为空集合
     */
    public static Set<String> findOrphans(
            FlowNodeMetadata rootMetadata)
    {
        // Checks only the root's direct children. Returns ids, not nodes, and gives an empty set
        // when nothing is found.
        Set<String> orphans = new HashSet<String>();
        findOrphans(rootMetadata, orphans, false);
        return orphans;
    }

    /**
     * 递归找出该节点及其所有后代中的孤儿节点：只要该孩子节点在parent级没有任何连接，就是一个孤儿节点。
     * 栈模式的节点不查找。
     * 
     * @param rootMetadata
     * @return 孤儿节点id集合，找不到时为空集合
     */
    public static Set<String> findAllOrphans(
            FlowNodeMetadata rootMetadata)
    {
        // Checks every level below the root except inside stack-mode nodes. Ids from all levels go
        // into one set, so equal ids at different depths show up once.
        Set<String> orphans = new HashSet<String>();
        findOrphans(rootMetadata, orphans, true);
        return orphans;
    }

    /**
     * Shared worker for both orphan searches. Results collect in the caller's set.
     */
    protected static void findOrphans(
            FlowNodeMetadata parentMetadata, Set<String> orphans,
            boolean includeChildren)
    {
        // A stack-mode node is skipped together with its whole subtree, even when includeChildren
        // is set.
        if (parentMetadata.isStackMode())
        {
            return;
        }

        for (FlowNodeMetadata flowNodeMetadata : parentMetadata.getChildren())
        {
            // A child is an orphan when its id appears as neither the source nor the target node
            // in the parent's own connection list. Connections at other levels are not checked.
            Set<ConnectionMetadata> connections = findRelatedConnections(
                    flowNodeMetadata.getId(), parentMetadata.getConnections());
            if (connections.size() == 0)
            {
                orphans.add(flowNodeMetadata.getId());
            }
            if (includeChildren)
            {
                // Only containers are entered. The child is passed as the new parent, so its own
                // connections decide orphans one level down.
                if (flowNodeMetadata.getChildren().size() > 0)
                {
                    findOrphans(flowNodeMetadata, orphans, includeChildren);
                }
            }
        }
    }

    /**
     * Runs one backward path search for each pair of end node and start node, each into a fresh
     * set of clones. It then merges the tree from each successful pair into the first tree found.
     * Pairs with no path add nothing, and if no pair succeeds the result is null.
     */
    protected static FlowNodeMetadata calcSubFlows(
            FlowNodeMetadata rootMetadata, Set<String> startNodeIds,
            Set<String> endNodeIds)
    {
        FlowNodeMetadata subFlows = null;
        for (String endNodeId : endNodeIds)
        {
            FlowNodeMetadata endFlowNode = findFlowNodeMetadata(rootMetadata,
                    endNodeId);
            // An unknown end id aborts the whole call with IllegalArgumentException, even if
            // earlier pairs already produced a tree.
            if (endFlowNode == null)
            {
                throw new IllegalArgumentException(
                        String.format("There is no node named '%s'", endNodeId));
            }
            for (String startNodeId : startNodeIds)
            {
                // A fresh set for each pair keeps the clones of different paths apart until merge
                // joins them by equality.
                Set<FlowNodeMetadata> nodeMetadatas = new HashSet<FlowNodeMetadata>();
                if (findPath(rootMetadata, startNodeId, endFlowNode,
                        nodeMetadatas))
                {
                    // The end node is added last and keeps its children and connections. If the
                    // search already added an equal node, for instance because the start and end
                    // are the same node, that earlier cleared clone is kept instead.
                    insertEndFlowNode(endFlowNode, nodeMetadatas);
                    // Each chain of clones ends at a clone of the topmost node, whose parent is
                    // null, so this picks the root of this path's tree.
                    FlowNodeMetadata flowRoot = getRootMetadata(nodeMetadatas);
                    if (subFlows == null)
                    {
                        subFlows = flowRoot;
                    }
                    else
                    {
                        // Later trees are merged into the first one, which is changed and
                        // returned. Children of flowRoot that have no equal child there are moved
                        // across.
                        merge(flowRoot, subFlows);
                    }
                }
            }
        }

        return subFlows;
    }

    /**
     * Clones the end node without clearing it, so its inner structure is kept. The flag is passed
     * up the ancestors, so any ancestor not already in the set is also cloned without clearing.
     */
    protected static void insertEndFlowNode(FlowNodeMetadata endFlowNode,
            Set<FlowNodeMetadata> nodeMetadatas)
    {
        insertClonedNodeMetadata2Flow(endFlowNode, nodeMetadatas, false);
    }

    /**
     * Scans in the set's iteration order and returns the first element without a parent.
     * IllegalStateException means every element in the set has a parent.
     */
    protected static FlowNodeMetadata getRootMetadata(
            Set<FlowNodeMetadata> subFlows)
    {
        for (FlowNodeMetadata flowNodeMetadata : subFlows)
        {
            if (flowNodeMetadata.getParent() == null)
            {
                return flowNodeMetadata;
            }
        }

        throw new IllegalStateException("Illegal state!");
    }

    /**
     * Merges src into dst recursively. Children are matched by equality, and each src connection
     * is appended to dst unless an equal one is already there.
     */
    protected static void merge(FlowNodeMetadata srcMetadata,
            FlowNodeMetadata dstMetadata)
    {
        mergeChildren(srcMetadata, dstMetadata);
        mergeConnections(srcMetadata, dstMetadata);
    }

    protected static void mergeChildren(FlowNodeMetadata srcMetadata,
            FlowNodeMetadata dstMetadata)
    {
        // A src child with no equal counterpart is reparented onto dst, so it then sits in both
        // child lists but reports dst as its parent. Equal pairs recurse, so deeper levels merge
        // as well.
        for (FlowNodeMetadata childMetadata : srcMetadata.getChildren())
        {
            FlowNodeMetadata dstChildMetadata = findInCollection(childMetadata,
                    dstMetadata.getChildren());
            if (dstChildMetadata == null)
            {
                dstMetadata.getChildren().add(childMetadata);
                childMetadata.setParent(dstMetadata);
            }
            else
            {
                merge(childMetadata, dstChildMetadata);
            }
        }
    }

    protected static void mergeConnections(FlowNodeMetadata srcMetadata,
            FlowNodeMetadata dstMetadata)
    {
        for (ConnectionMetadata connectionMetadata : srcMetadata.getConnections())
        {
            insertConnectionMetadata(connectionMetadata, dstMetadata);
        }
    }

    /**
     * Searches backwards from nodeMetadata towards the node with startNodeId. On success it adds
     * cleared clones of the nodes on the path, with their ancestor chains, to nodeMetadatas. Every
     * incoming connection is explored even after a hit, so all paths into the node end up in the
     * set. The result is true if any of them reached the start.
     */
    protected static boolean findPath(FlowNodeMetadata rootMetadata,
            String startNodeId, FlowNodeMetadata nodeMetadata,
            Set<FlowNodeMetadata> nodeMetadatas)
    {
        // The topmost node has no parent and so no connection list that could name it, so the
        // search ends there without a result.
        if (nodeMetadata.getParent() == null)
        {
            return false;
        }

        // Reaching the start node ends this branch. Its clone has no children or connections of
        // its own.
        if (startNodeId.equals(nodeMetadata.getId()))
        {
            insertClonedNodeMetadata2Flow(nodeMetadata, nodeMetadatas, true);
            return true;
        }

        // 遍历父级中所有流向该节点的连接
        boolean bFind = false;
        for (ConnectionMetadata connectionMetadata : nodeMetadata.getParent()
                .getConnections())
        {
            // Only connections in the parent's list whose target node is this node count as
            // incoming.
            if (connectionMetadata.getToNode().equals(nodeMetadata.getId()))
            {
                FlowNodeMetadata fromNode = null;
                String fromId = connectionMetadata.getFromNode();
                // A connection from the parent side means data enters through the enclosing
                // container's input, so the search continues at the container's level.
                if (fromId.equals(FlowNode.PARENT_NODE))
                {
                    if (findPathFromParent(rootMetadata, startNodeId,
                            nodeMetadata.getParent(), connectionMetadata,
                            nodeMetadatas))
                    {
                        bFind = true;
                    }
                    continue;
                }

                // Sibling sources are looked up by id from rootMetadata, so the first node with
                // that id anywhere under the root is used.
                fromNode = findFlowNodeMetadata(rootMetadata,
                        connectionMetadata.getFromNode());
                if (findPathFromNode(rootMetadata, startNodeId, fromNode,
                        connectionMetadata, nodeMetadatas))
                {
                    bFind = true;
                }
            }
        }

        return bFind;
    }

    /**
     * Handles a connection that feeds a node from its container's input port. When a path is
     * found, the container is cloned cleared and the connection is recorded in that clone, because
     * the connection belongs to the container's own list.
     */
    protected static boolean findPathFromParent(FlowNodeMetadata rootMetadata,
            String startNodeId, FlowNodeMetadata parentNode,
            ConnectionMetadata connectionMetadata,
            Set<FlowNodeMetadata> nodeMetadatas)
    {
        boolean bFind = false;

        // Three cases: the container is the start itself, the start lies inside the container, or
        // the start lies outside and the search climbs past the container through findPath.
        if (!parentNode.getId().equals(startNodeId))
        {

            // The container's own id is already known not to match, so a hit here is a strict
            // descendant.
            FlowNodeMetadata startNode = findFlowNodeMetadata(parentNode,
                    startNodeId);
            if (startNode != null)
            {
                // Looks inside the container for connections that end at its parent-side port
                // named like this connection's source port. It then searches backwards from their
                // sources.
                if (findPathInContainerNode(startNodeId, parentNode,
                        connectionMetadata.getFromPort(), nodeMetadatas))
                {
                    FlowNodeMetadata clone = insertClonedNodeMetadata2Flow(
                            parentNode, nodeMetadatas, true);
                    insertConnectionMetadata(connectionMetadata, clone);
                    bFind = true;
                }
            }
            else
            {
                if (findPath(rootMetadata, startNodeId, parentNode,
                        nodeMetadatas))
                {
                    FlowNodeMetadata clone = insertClonedNodeMetadata2Flow(
                            parentNode, nodeMetadatas, true);
                    insertConnectionMetadata(connectionMetadata, clone);
                    bFind = true;
                }
            }
        }
        else
        {
            FlowNodeMetadata clone = insertClonedNodeMetadata2Flow(parentNode,
                    nodeMetadatas, true);
            insertConnectionMetadata(connectionMetadata, clone);
            bFind = true;
        }

        return bFind;
    }

    /**
     * Handles a connection from a sibling node. On success the source is cloned into the set, and
     * the connection is recorded in the clone's parent, which is the clone of the container that
     * owns the connection.
     */
    protected static boolean findPathFromNode(FlowNodeMetadata rootMetadata,
            String startNodeId, FlowNodeMetadata fromNode,
            ConnectionMetadata connectionMetadata,
            Set<FlowNodeMetadata> nodeMetadatas)
    {
        boolean bFind = false;
        // Cleared clones keep only the path. The flag becomes false for a container that does not
        // hold the start, so that container is copied whole with its children and connections.
        boolean clearClone = true;

        if (!fromNode.getId().equals(startNodeId))
        {
            // For a container, the start may lie inside it. The path then runs from the
            // container's output port back through its interior.
            if (fromNode.getChildren().size() > 0)
            {
                FlowNodeMetadata startNode = findFlowNodeMetadata(fromNode,
                        startNodeId);
                if (startNode != null)
                {
                    // The connection's source port is an output port of fromNode, so interior
                    // connections that feed that port on the parent side are followed.
                    if (findPathInContainerNode(startNodeId, fromNode,
                            connectionMetadata.getFromPort(), nodeMetadatas))
                    {
                        FlowNodeMetadata clone = insertClonedNodeMetadata2Flow(
                                fromNode, nodeMetadatas, clearClone);
                        insertConnectionMetadata(connectionMetadata,
                                clone.getParent());
                        bFind = true;
                    }
                }
                else
                {
                    clearClone = false;
                }
            }

            // Runs even after a successful interior search, so paths that reach the container from
            // outside are also collected. If the container was already cloned, the existing clone
            // is reused whatever the flag says.
            if (findPath(rootMetadata, startNodeId, fromNode, nodeMetadatas))
            {
                FlowNodeMetadata clone = insertClonedNodeMetadata2Flow(
                        fromNode, nodeMetadatas, clearClone);
                insertConnectionMetadata(connectionMetadata, clone.getParent());
                bFind = true;
            }
        }
        else
        {
            // fromNode is the start itself, so it is cloned cleared and this branch stops.
            FlowNodeMetadata clone = insertClonedNodeMetadata2Flow(fromNode,
                    nodeMetadatas, clearClone);
            insertConnectionMetadata(connectionMetadata, clone.getParent());
            bFind = true;
        }

        return bFind;
    }

    /**
     * Scans the container's own connections for those that end on its parent-side port named port,
     * and continues backwards from each of their sources. The container is passed as the search
     * root, so ids are resolved and paths are followed only within its subtree. The result is true
     * if any match succeeded.
     */
    protected static boolean findPathInContainerNode(String startNodeId,
            FlowNodeMetadata containerNode, String port,
            Set<FlowNodeMetadata> nodeMetadatas)
    {
        boolean bFind = false;
        for (ConnectionMetadata connectionMetadata : containerNode.getConnections())
        {
            if (connectionMetadata.getToNode()
                    .equals(FlowNode.PARENT_NODE)
                    && connectionMetadata.getToPort().equals(port))
            {
                FlowNodeMetadata fromNode = findFlowNodeMetadata(containerNode,
                        connectionMetadata.getFromNode());
                if (findPathFromNode(containerNode, startNodeId, fromNode,
                        connectionMetadata, nodeMetadatas))
                {
                    bFind = true;
                }
            }
        }

        return bFind;
    }

    /**
     * Adds a clone of the node, and recursively of each ancestor, to the set unless an equal node
     * is already there, and returns the clone held in the set. Calls for the same node along
     * different paths therefore share one clone, and each clone is linked into its parent's clone.
     */
    protected static FlowNodeMetadata insertClonedNodeMetadata2Flow(
            FlowNodeMetadata flowNodeMetadata,
            Set<FlowNodeMetadata> subFlows, boolean clearClone)
    {
        // A match found by equals returns early, without linking the node or copying connections
        // again.
        FlowNodeMetadata clone = findInCollection(flowNodeMetadata, subFlows);
        if (clone != null)
        {
            return clone;
        }

        clone = (FlowNodeMetadata) flowNodeMetadata.clone();
        if (clearClone)
        {
            // Clearing leaves a bare node. Only the children and connections on found paths are
            // added to it later.
            clone.getChildren().clear();
            clone.getConnections().clear();
        }
        subFlows.add(clone);

        // Every node except the topmost one first gets its parent's clone, created if needed, so
        // that its own clone can be attached.
        if (flowNodeMetadata.getParent() != null)
        {
            FlowNodeMetadata parentClone = insertClonedNodeMetadata2Flow(
                    flowNodeMetadata.getParent(), subFlows, clearClone);
            clone.setParent(parentClone);
            parentClone.getChildren().add(clone);

            // Copies into the parent clone the boundary connections between the original parent's
            // ports and this node. This keeps the path linked to the container's inputs and
            // outputs.
            insertNodeConnections(flowNodeMetadata, parentClone);
        }

        return clone;
    }

    /**
     * Duplicates are skipped by insertConnectionMetadata, so calling this again for a node that is
     * already linked adds nothing.
     */
    protected static void insertNodeConnections(
            FlowNodeMetadata flowNodeMetadata, FlowNodeMetadata clonedParent)
    {
        if (flowNodeMetadata.getParent() == null)
        {
            return;
        }

        // 读取所有源来自parent级的连接
        List<ConnectionMetadata> fromParents = getConnectionsFromParent(
                flowNodeMetadata.getParent(), flowNodeMetadata);
        if (fromParents.size() > 0)
        {
            for (ConnectionMetadata connectionMetadata : fromParents)
            {
                insertConnectionMetadata(connectionMetadata, clonedParent);
            }
        }

        // 读取所有末端连接到parent级的连接
        List<ConnectionMetadata> toParents = getConnectionsToParent(
                flowNodeMetadata.getParent(), flowNodeMetadata);
        if (toParents.size() > 0)
        {
            for (ConnectionMetadata connectionMetadata : toParents)
            {
                insertConnectionMetadata(connectionMetadata, clonedParent);
            }
        }
    }

    /**
     * Returns, from parentNode's own list, the connections whose source is the parent side. With a
     * null flowNodeMetadata it returns all of them, otherwise only those ending at that node. The
     * list is new and may be empty.
     */
    public static List<ConnectionMetadata> getConnectionsFromParent(
            FlowNodeMetadata parentNode, FlowNodeMetadata flowNodeMetadata)
    {
        List<ConnectionMetadata> fromConnections = new LinkedList<ConnectionMetadata>();
        if (flowNodeMetadata == null)
        {
            // 读取所有源来自parent级的连接
            for (ConnectionMetadata connectionMetadata : parentNode.getConnections())
            {
                if (connectionMetadata.getFromNode()
                        .equals(FlowNode.PARENT_NODE))
                {
                    fromConnections.add(connectionMetadata);
                }
            }
        }
        else
        {
            // 读取所有源来自parent级，并且流向flowNodeMetadata的连接
            for (ConnectionMetadata connectionMetadata : parentNode.getConnections())
            {
                if (connectionMetadata.getFromNode()
                        .equals(FlowNode.PARENT_NODE)
                        && connectionMetadata.getToNode()
                                .equals(flowNodeMetadata.getId()))
                {
                    fromConnections.add(connectionMetadata);
                }
            }
        }
        return fromConnections;
    }

    /**
     * Returns, from parentNode's own list, the connections whose target is the parent side. With a
     * null flowNodeMetadata it returns all of them, otherwise only those leaving that node. The
     * list is new and may be empty.
     */
    public static List<ConnectionMetadata> getConnectionsToParent(
            FlowNodeMetadata parentNode, FlowNodeMetadata flowNodeMetadata)
    {
        List<ConnectionMetadata> toConnections = new LinkedList<ConnectionMetadata>();
        if (flowNodeMetadata == null)
        {
            // 读取所有末端连接到parent级的连接
            for (ConnectionMetadata connectionMetadata : parentNode.getConnections())
            {
                if (connectionMetadata.getToNode()
                        .equals(FlowNode.PARENT_NODE))
                {
                    toConnections.add(connectionMetadata);
                }
            }
        }
        else
        {
            // 读取所有末端连接到parent级，并且起始自flowNodeMetadata
            for (ConnectionMetadata connectionMetadata : parentNode.getConnections())
            {
                if (connectionMetadata.getToNode()
                        .equals(FlowNode.PARENT_NODE)
                        && connectionMetadata.getFromNode()
                                .equals(flowNodeMetadata.getId()))
                {
                    toConnections.add(connectionMetadata);
                }
            }
        }

        return toConnections;
    }

    /**
     * Linear search by equals. It returns the element stored in the collection, not the argument,
     * so callers get the instance that is already linked into the cloned tree. Returns null when
     * there is no match.
     */
    protected static FlowNodeMetadata findInCollection(
            FlowNodeMetadata flowNodeMetadata,
            Collection<FlowNodeMetadata> subFlows)
    {
        for (FlowNodeMetadata nodeMetadata : subFlows)
        {
            if (nodeMetadata.equals(flowNodeMetadata))
            {
                return nodeMetadata;
            }
        }

        return null;
    }

    /**
     * Appends the connection unless the node's list already holds an equal one, using
     * ConnectionMetadata.equals.
     */
    protected static void insertConnectionMetadata(
            ConnectionMetadata connectionMetadata,
            FlowNodeMetadata flowNodeMetadata)
    {
        if (flowNodeMetadata.getConnections().contains(connectionMetadata))
        {
            // 如果连接关系已存在，则不需要插入，否则会出现重复
            return;
        }

        flowNodeMetadata.getConnections().add(connectionMetadata);
    }

    /**
     * Collects the connections whose target string equals portName at the first level, searched
     * depth-first, where any exist. If this level has none, children are searched in order and the
     * first subtree with a match wins. When no level matches, the result is null, not an empty
     * list.
     */
    public static List<ConnectionMetadata> findFromConnections(
            FlowNodeMetadata parentMetadata, String portName)
    {
        List<ConnectionMetadata> fromConnections = new LinkedList<ConnectionMetadata>();
        for (ConnectionMetadata connectionMetadata : parentMetadata.getConnections())
        {
            if (connectionMetadata.getTo().equals(portName))
            {
                fromConnections.add(connectionMetadata);
            }
        }
        if (fromConnections.size() > 0)
        {
            return fromConnections;
        }

        for (FlowNodeMetadata flowNodeMetadata : parentMetadata.getChildren())
        {
            fromConnections = findFromConnections(flowNodeMetadata, portName);
            if (fromConnections != null)
            {
                return fromConnections;
            }
        }

        return null;
    }

    /**
     * Mirror of findFromConnections that matches the source string instead, with the same
     * level-first search and the same null result.
     */
    public static List<ConnectionMetadata> findToConnections(
            FlowNodeMetadata parentMetadata, String portName)
    {
        List<ConnectionMetadata> toConnections = new LinkedList<ConnectionMetadata>();
        for (ConnectionMetadata connectionMetadata : parentMetadata.getConnections())
        {
            if (connectionMetadata.getFrom().equals(portName))
            {
                toConnections.add(connectionMetadata);
            }
        }
        if (toConnections.size() > 0)
        {
            return toConnections;
        }

        for (FlowNodeMetadata flowNodeMetadata : parentMetadata.getChildren())
        {
            toConnections = findToConnections(flowNodeMetadata, portName);
            if (toConnections != null)
            {
                return toConnections;
            }
        }

        return null;
    }

    /**
     * 复制rootMetadata，并只将endNodeIds所指定的节点作为其孩子节点
     * 
     * @param rootMetadata
     * @param endNodeIds
     * @return 复制出的根节点
     */
    protected static FlowNodeMetadata subFlows(FlowNodeMetadata rootMetadata,
            Set<String> endNodeIds)
    {
        // The root copy keeps whatever connections clone() gave it. Only its children are
        // replaced.
        FlowNodeMetadata rootOut = (FlowNodeMetadata) rootMetadata.clone();
        rootOut.getChildren().clear();

        // 只取末端节点作为子节点
        for (String endNodeId : endNodeIds)
        {
            // End nodes are found at any depth with findDescendantById and added as they are, not
            // cloned. They stay shared with the original tree, and their parent is not changed.
            FlowNodeMetadata flowNodeMetadata = rootMetadata
                    .findDescendantById(endNodeId);
            // An unknown end id throws IllegalArgumentException. End nodes already added stay in
            // the discarded copy.
            if (flowNodeMetadata == null)
            {
                throw new IllegalArgumentException(String
                        .format("There flow node id '%s' is invalid!", endNodeId));
            }

            rootOut.getChildren().add(flowNodeMetadata);
        }

        return rootOut;
    }

    /**
     * 从endNodeId所指定的节点反向追溯，找出起始节点集合
     * 
     * @param rootMetadata
     * @param endNodeId
     * @param findBreakFilter 起始节点的截断条件
     * @return 起始节点集合
     */
    public static Set<FlowNodeMetadata> findStartNodes(
            FlowNodeMetadata rootMetadata, String endNodeId,
            FlowNodeMetadataFilter findBreakFilter)
    {
        // Results collect in this set, so a start node reached along several routes is listed
        // once.
        Set<FlowNodeMetadata> startNodes = new HashSet<FlowNodeMetadata>();
        FlowNodeMetadata endFlowNode = findFlowNodeMetadata(rootMetadata,
                endNodeId);
        // The end id is resolved with the pre-order tree search, and an unknown id aborts with
        // IllegalArgumentException.
        if (endFlowNode == null)
        {
            throw new IllegalArgumentException(
                    String.format("There is no node named '%s'", endNodeId));
        }

        // Each input port of the end node is traced on its own. An end node without input ports
        // gives an empty set.
        for (FlowPortMetadata inputPort : endFlowNode.getInputPorts())
        {
            findStartNodes(rootMetadata, endFlowNode, inputPort,
                    findBreakFilter, startNodes, true);
        }

        return startNodes;
    }

    /**
     * Traces upstream from one port. With inputPort true, the port is an input of toNodeMetadata,
     * and the connections feeding it sit in its parent's list with the target 'id.port'. With
     * false, it is an output of the container toNodeMetadata, and the feeding connections sit in
     * the container's own list with the target 'parent.port'. Example: input port in of node n1 is
     * matched against the target n1.in.
     */
    protected static void findStartNodes(FlowNodeMetadata rootMetadata,
            FlowNodeMetadata toNodeMetadata, FlowPortMetadata flowPort,
            FlowNodeMetadataFilter findBreakFilter,
            Set<FlowNodeMetadata> startNodes, boolean inputPort)
    {
        // The root has no parent list of connections, so tracing stops there without adding
        // anything.
        if (toNodeMetadata.getParent() == null)
        {
            return;
        }

        String toPort = null;
        List<ConnectionMetadata> connectionMetadatas = null;
        if (inputPort)
        {
            connectionMetadatas = toNodeMetadata.getParent().getConnections();
            toPort = String.format("%s.%s", toNodeMetadata.getId(),
                    flowPort.getName());
        }
        else
        {
            connectionMetadatas = toNodeMetadata.getConnections();
            toPort = String.format("parent.%s", flowPort.getName());
        }

        Set<ConnectionMetadata> fromConnections = findFromConnections(toPort,
                connectionMetadatas);
        // A port that nothing feeds makes its own node a start node.
        if (fromConnections.size() == 0)
        {
            startNodes.add(toNodeMetadata);
            return;
        }

        // 遍历上游连接：满足findBreakFilter的上游节点作为起始节点，否则继续向上游追溯
        FlowNodeMetadata fromNodeMetadata = null;
        for (ConnectionMetadata connectionMetadata : fromConnections)
        {
            String fromNode = connectionMetadata.getFromNode();
            // A source on the parent side is the container itself. That is the enclosing parent
            // when tracing an input port, or toNodeMetadata when tracing inside a container from
            // its output port.
            if (fromNode.equals(FlowNode.PARENT_NODE))
            {
                fromNodeMetadata = inputPort ? toNodeMetadata.getParent() : toNodeMetadata;
            }
            else
            {
                fromNodeMetadata = findFlowNodeMetadata(rootMetadata, fromNode);
            }

            // The filter is tested before anything else, so a matching node ends this branch and
            // is not traced past. The filter must not be null.
            if (findBreakFilter.match(fromNodeMetadata))
            {
                startNodes.add(fromNodeMetadata);
                continue;
            }

            // 来自父级的连接，从父节点的输入端口继续搜索上游
            if (fromNode.equals(FlowNode.PARENT_NODE))
            {
                // The container becomes toNodeMetadata, so the next lookup happens in its own
                // parent's connections, using the input port named by the connection's source
                // port.
                findStartNodes(rootMetadata, fromNodeMetadata,
                        fromNodeMetadata.getInputPort(
                                connectionMetadata.getFromPort()),
                        findBreakFilter, startNodes, true);
                continue;
            }

            // 上游为容器节点，从其输出端口向内部继续搜索
            if (fromNodeMetadata.getChildren().size() > 0)
            {
                // Passing false makes the next step look inside this container for connections
                // that feed its output port.
                findStartNodes(rootMetadata, fromNodeMetadata,
                        fromNodeMetadata.getOutputPort(
                                connectionMetadata.getFromPort()),
                        findBreakFilter, startNodes, false);
                continue;
            }

            // 普通节点，从其所有输入端口继续搜索上游；没有输入端口的节点本身就是起始节点
            if (fromNodeMetadata.getInputPorts().isEmpty())
            {
                startNodes.add(fromNodeMetadata);
            }
            // Every input port is traced, so a node with several inputs can contribute several
            // start nodes.
            for (FlowPortMetadata inPort : fromNodeMetadata.getInputPorts())
            {
                findStartNodes(rootMetadata, fromNodeMetadata, inPort,
                        findBreakFilter, startNodes, true);
            }
        }
    }

    /**
     * Uses an exact string match on the target, so toPort must be built in the same 'node.port'
     * form that the connections use.
     */
    protected static Set<ConnectionMetadata> findFromConnections(String toPort,
            List<ConnectionMetadata> connectionMetadatas)
    {
        Set<ConnectionMetadata> fromConnections = new HashSet<ConnectionMetadata>();
        for (ConnectionMetadata connectionMetadata : connectionMetadatas)
        {
            if (connectionMetadata.getTo().equals(toPort))
            {
                fromConnections.add(connectionMetadata);
            }
        }
        return fromConnections;
    }

    /**
     * Removes, at every level of the tree, the connections whose scope equals any listed scope.
     * Objects.equals lets a null entry match connections that have no scope. A null or empty array
     * leaves the tree unchanged.
     */
    public static void removeConnections(FlowNodeMetadata rootMetadata,
            String[] scopes)
    {
        if (scopes == null || scopes.length == 0)
        {
            return;
        }

        removeConnections(rootMetadata.getConnections(), scopes);

        for (FlowNodeMetadata flowNodeMetadata : rootMetadata.getChildren())
        {
            removeConnections(flowNodeMetadata, scopes);
        }
    }

    protected static void removeConnections(
            List<ConnectionMetadata> connectionMetadatas, String[] scopes)
    {
        // Removes through the iterator so the traversal stays valid. The break stops after the
        // first matching scope, so each connection is removed once.
        Iterator<ConnectionMetadata> it = connectionMetadatas.iterator();
        while (it.hasNext())
        {
            ConnectionMetadata connectionMetadata = it.next();
            String scope = connectionMetadata.getScope();
            for (int i = 0; i < scopes.length; i++)
            {
                if (Objects.equals(scope, scopes[i]))
                {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * 递归移除该节点中所有的孤儿节点：只要该孩子节点在parent级没有任何连接，就是一个孤儿节点。
     * 栈模式的节点不处理。
     * 
     * @param rootMetadata
     * @return 被移除的孤儿节点集合，找不到时为空集合
     */
    public static Set<FlowNodeMetadata> removeOrphans(
            FlowNodeMetadata rootMetadata)
    {
        // Uses the same orphan rule as findOrphans, but actually detaches the children and returns
        // the node objects, not their ids.
        Set<FlowNodeMetadata> orphans = new HashSet<FlowNodeMetadata>();
        removeOrphans(rootMetadata, orphans);
        return orphans;
    }

    protected static void removeOrphans(FlowNodeMetadata rootMetadata,
            Set<FlowNodeMetadata> orphans)
    {
        if (rootMetadata.isStackMode())
        {
            return;
        }

        // A node with exactly one child is left before its descendants are visited, so orphans
        // below it stay in place.
        if (rootMetadata.getChildren().size() == 1)
        {
            // 只有一个孩子节点时不作处理
            return;
        }

        Iterator<FlowNodeMetadata> it = rootMetadata.getChildren().iterator();
        while (it.hasNext())
        {
            FlowNodeMetadata child = it.next();
            Set<ConnectionMetadata> connectionMetadatas = findRelatedConnections(
                    child.getId(), rootMetadata.getConnections());

            // 孤儿节点的定义是节点无入度也无出度
            if (connectionMetadatas.size() == 0)
            {
                // Removes through the iterator while scanning the child list, which avoids
                // ConcurrentModificationException.
                it.remove();
                orphans.add(child);
            }

            // A child that was just removed is still descended into, so its own orphans are
            // detached and added to the result too.
            if (child.getChildren().size() > 0)
            {
                removeOrphans(child, orphans);
            }
        }
    }

    /**
     * Works in two passes. First every disabled node is detached and its id recorded. Then
     * connections naming any recorded id as source or target node are removed at every remaining
     * level. Ids are compared without regard to level, so a connection elsewhere that uses the
     * same id is removed as well.
     */
    public static void removeDisabled(FlowNodeMetadata rootMetadata)
    {
        Set<String> disabledNodes = new HashSet<String>();
        removeDisabledNodes(rootMetadata, disabledNodes);
        removeConnections(rootMetadata, disabledNodes);
    }

    protected static void removeDisabledNodes(FlowNodeMetadata rootMetadata,
            Set<String> disabledNodes)
    {
        Iterator<FlowNodeMetadata> it = rootMetadata.getChildren().iterator();
        while (it.hasNext())
        {
            FlowNodeMetadata child = it.next();
            // A disabled node is dropped with its whole subtree. Its descendants are not visited,
            // so their ids are not recorded.
            if (!child.isEnabled())
            {
                it.remove();
                disabledNodes.add(child.getId());
                continue;
            }

            // Enabled nodes are descended into, so disabled nodes are found at any depth.
            removeDisabledNodes(child, disabledNodes);
        }
    }

    protected static void removeConnections(FlowNodeMetadata rootMetadata,
            Set<String> disabledNodes)
    {
        removeConnections(rootMetadata.getConnections(), disabledNodes);

        for (FlowNodeMetadata flowNodeMetadata : rootMetadata.getChildren())
        {
            removeConnections(flowNodeMetadata, disabledNodes);
        }
    }

    protected static void removeConnections(
            List<ConnectionMetadata> connectionMetadatas,
            Set<String> disabledNodes)
    {
        Iterator<ConnectionMetadata> it = connectionMetadatas.iterator();
        while (it.hasNext())
        {
            ConnectionMetadata connectionMetadata = it.next();
            // A connection is removed if either end names a removed node.
            if (disabledNodes.contains(connectionMetadata.getFromNode())
                    || disabledNodes.contains(connectionMetadata.getToNode()))
            {
                it.remove();
            }
        }
    }

    /**
     * Collects connections whose source or target node id equals flowNodeId. An empty set means
     * the node is unconnected at this level.
     */
    protected static Set<ConnectionMetadata> findRelatedConnections(
            String flowNodeId, List<ConnectionMetadata> connectionMetadatas)
    {
        Set<ConnectionMetadata> fromConnections = new HashSet<ConnectionMetadata>();
        for (ConnectionMetadata connectionMetadata : connectionMetadatas)
        {
            if (connectionMetadata.getFromNode().equals(flowNodeId)
                    || connectionMetadata.getToNode().equals(flowNodeId))
            {
                fromConnections.add(connectionMetadata);
            }
        }
        return fromConnections;
    }

    /**
     * Resolves the ids with findChildById. An unknown id throws IllegalArgumentException before
     * the tree is changed.
     */
    public static void packNodeByIds(FlowNodeMetadata rootMetadata,
            FlowNodeMetadata packageNode, Set<String> childIdSet)
    {
        Set<FlowNodeMetadata> children = findChildren(rootMetadata,
                childIdSet);

        packNode(rootMetadata, packageNode, childIdSet, children);
    }

    public static Set<FlowNodeMetadata> findChildren(
            FlowNodeMetadata rootMetadata, Set<String> nodeIds)
    {
        Set<FlowNodeMetadata> flowNodeMetadatas = new HashSet<FlowNodeMetadata>();
        for (String nodeId : nodeIds)
        {
            FlowNodeMetadata flowNodeMetadata = rootMetadata
                    .findChildById(nodeId);
            if (flowNodeMetadata == null)
            {
                throw new IllegalArgumentException(String
                        .format("The node '%s' doesn't existed!", nodeId));
            }
            flowNodeMetadatas.add(flowNodeMetadata);
        }

        return flowNodeMetadatas;
    }

    /**
     * Derives the id set from the given nodes so the connection split can compare node ids.
     */
    public static void packNode(FlowNodeMetadata rootMetadata,
            FlowNodeMetadata packageNode, Set<FlowNodeMetadata> children)
    {
        Set<String> idSet = toIdSet(children);
        packNode(rootMetadata, packageNode, idSet, children);
    }

    /**
     * Moves the given children of rootMetadata into packageNode and rewires the root. Root
     * connections are split into incoming, outgoing and internal ones, and the children and
     * internal connections move into the package. Each crossing connection is replaced by an outer
     * connection to or from a numbered package port, plus an inner connection from or to the
     * matching parent-side port.
     */
    protected static void packNode(FlowNodeMetadata rootMetadata,
            FlowNodeMetadata packageNode, Set<String> childIdSet,
            Set<FlowNodeMetadata> children)
    {
        // Each extraction removes what it takes, so together they leave only the root connections
        // that touch no packed child. A connection from the root's parent side into a child counts
        // as incoming, because its source node is not a packed id.
        List<ConnectionMetadata> fromConnections = getAndRemoveFromConnections(
                childIdSet, rootMetadata.getConnections());
        List<ConnectionMetadata> toConnections = getAndRemoveToConnections(
                childIdSet, rootMetadata.getConnections());
        List<ConnectionMetadata> innerConnections = getAndRemoveInnerConnections(
                childIdSet, rootMetadata.getConnections());

        // 从根节点中移除要合并的所有子节点
        removePackedNodes(rootMetadata, children);

        // 构建打包节点：
        // 1、children成为打包节点的孩子节点，children之间的连接成为打包节点的内部连接
        // 2、外部入连接在打包节点内部转为从parent输入端口出发的连接
        // 3、外部出连接在打包节点内部转为流向parent输出端口的连接
        // 4、打包节点的端口名为原端口名加上从1开始的序号
        buildPackageNode(packageNode, children, fromConnections, toConnections,
                innerConnections);

        // 将构建好的打包节点挂载到根节点的末端孩子
        rootMetadata.getChildren().add(packageNode);
        packageNode.setParent(rootMetadata);

        // 根节点中添加连接打包节点的出入连接关系
        rootMetadata.getConnections().addAll(
                buildOuterFromConnections(packageNode.getId(), fromConnections));
        // Ports and outer connections are numbered in the same list order, so the i-th outer
        // connection meets the i-th package port. Example, where each port name equals its
        // connection's port part: X.out to A.in and Y.out to B.in become X.out to pkg.in1 and
        // Y.out to pkg.in2 outside, and parent.in1 to A.in and parent.in2 to B.in inside.
        rootMetadata.getConnections()
                .addAll(buildOuterToConnections(packageNode.getId(),
                        toConnections));
    }

    protected static Set<String> toIdSet(Set<FlowNodeMetadata> children)
    {
        Set<String> idSet = new HashSet<String>();
        for (FlowNodeMetadata flowNodeMetadata : children)
        {
            idSet.add(flowNodeMetadata.getId());
        }
        return idSet;
    }

    /**
     * Incoming connections are those whose target is a packed child and whose source is not.
     * Matches are removed from the root's list as they are collected.
     */
    protected static List<ConnectionMetadata> getAndRemoveFromConnections(
            Set<String> childrenSet,
            List<ConnectionMetadata> connectionMetadatas)
    {
        List<ConnectionMetadata> fromConnections = new LinkedList<ConnectionMetadata>();
        Iterator<ConnectionMetadata> it = connectionMetadatas.iterator();
        while (it.hasNext())
        {
            ConnectionMetadata connectionMetadata = it.next();
            if (childrenSet.contains(connectionMetadata.getToNode())
                    && !childrenSet.contains(connectionMetadata.getFromNode()))
            {
                fromConnections.add(connectionMetadata);
                it.remove();
            }
        }
        return fromConnections;
    }

    /**
     * Outgoing connections are those whose source is a packed child and whose target is not.
     * Matches are removed from the root's list as they are collected.
     */
    protected static List<ConnectionMetadata> getAndRemoveToConnections(
            Set<String> childrenSet,
            List<ConnectionMetadata> connectionMetadatas)
    {
        List<ConnectionMetadata> toConnections = new LinkedList<ConnectionMetadata>();
        Iterator<ConnectionMetadata> it = connectionMetadatas.iterator();
        while (it.hasNext())
        {
            ConnectionMetadata connectionMetadata = it.next();
            if (childrenSet.contains(connectionMetadata.getFromNode())
                    && !childrenSet.contains(connectionMetadata.getToNode()))
            {
                toConnections.add(connectionMetadata);
                it.remove();
            }
        }
        return toConnections;
    }

    /**
     * Internal connections are those with both ends among the packed children. They move unchanged
     * into the package.
     */
    protected static List<ConnectionMetadata> getAndRemoveInnerConnections(
            Set<String> childrenSet,
            List<ConnectionMetadata> connectionMetadatas)
    {
        List<ConnectionMetadata> innerConnections = new LinkedList<ConnectionMetadata>();
        Iterator<ConnectionMetadata> it = connectionMetadatas.iterator();
        while (it.hasNext())
        {
            ConnectionMetadata connectionMetadata = it.next();
            if (childrenSet.contains(connectionMetadata.getFromNode())
                    && childrenSet.contains(connectionMetadata.getToNode()))
            {
                innerConnections.add(connectionMetadata);
                it.remove();
            }
        }
        return innerConnections;
    }

    /**
     * Membership uses the set's contains, so a root child is removed only if it is equal to one of
     * the given nodes under their equals and hashCode.
     */
    protected static void removePackedNodes(FlowNodeMetadata rootNode,
            Set<FlowNodeMetadata> children)
    {
        Iterator<FlowNodeMetadata> it = rootNode.getChildren().iterator();
        while (it.hasNext())
        {
            FlowNodeMetadata child = it.next();
            if (children.contains(child))
            {
                it.remove();
            }
        }
    }

    /**
     * Rewires each incoming connection to start at the package's i-th input port on the parent
     * side, keeping its original target. It depends on buildPackageNodeInPorts having made one
     * port per incoming connection in the same order, or get(i) goes out of range.
     */
    protected static List<ConnectionMetadata> buildInnerFromConnections(
            FlowNodeMetadata packageNode,
            List<ConnectionMetadata> fromConnections)
    {
        List<ConnectionMetadata> newFromConnections = new LinkedList<ConnectionMetadata>();
        int i = 0;
        for (ConnectionMetadata fromConnection : fromConnections)
        {
            ConnectionMetadata n = new ConnectionMetadata(
                    fromConnection.getType(),
                    String.format("parent.%s",
                            packageNode.getInputPorts().get(i++).getName()),
                    fromConnection.getTo());
            newFromConnections.add(n);
        }

        return newFromConnections;
    }

    /**
     * Keeps the original source and targets the package id, the original port name and a 1-based
     * index. Because ++i makes the first suffix 1, the suffix matches the port numbering.
     */
    protected static List<ConnectionMetadata> buildOuterFromConnections(
            String packageNodeId, List<ConnectionMetadata> fromConnections)
    {
        List<ConnectionMetadata> newFromConnections = new LinkedList<ConnectionMetadata>();
        int i = 0;
        for (ConnectionMetadata fromConnection : fromConnections)
        {
            ConnectionMetadata n = new ConnectionMetadata(
                    fromConnection.getType(), fromConnection.getFrom(),
                    String.format("%s.%s%d", packageNodeId,
                            fromConnection.getToPort(), ++i));
            newFromConnections.add(n);
        }

        return newFromConnections;
    }

    /**
     * Rewires each outgoing connection to end at the package's i-th output port on the parent
     * side, keeping its original source. It depends on the output ports having been built from the
     * same list in the same order.
     */
    protected static List<ConnectionMetadata> buildInnerToConnections(
            FlowNodeMetadata packageNode,
            List<ConnectionMetadata> toConnections)
    {
        List<ConnectionMetadata> newToConnections = new LinkedList<ConnectionMetadata>();
        int i = 0;
        for (ConnectionMetadata toConnection : toConnections)
        {
            ConnectionMetadata n = new ConnectionMetadata(
                    toConnection.getType(), toConnection.getFrom(),
                    String.format("parent.%s",
                            packageNode.getOutputPorts().get(i++).getName()));
            newToConnections.add(n);
        }

        return newToConnections;
    }

    /**
     * Keeps the original target and starts from the package id, the original source port name and
     * a 1-based index, matching the output port numbering.
     */
    protected static List<ConnectionMetadata> buildOuterToConnections(
            String packageNodeId, List<ConnectionMetadata> toConnections)
    {
        List<ConnectionMetadata> newToConnections = new LinkedList<ConnectionMetadata>();
        int i = 0;
        for (ConnectionMetadata toConnection : toConnections)
        {
            ConnectionMetadata n = new ConnectionMetadata(
                    toConnection.getType(),
                    String.format("%s.%s%d", packageNodeId,
                            toConnection.getFromPort(), ++i),
                    toConnection.getTo());
            newToConnections.add(n);
        }

        return newToConnections;
    }

    /**
     * Ports must exist before the inner connections are built, because those read the package's
     * port lists by index.
     */
    protected static void buildPackageNode(FlowNodeMetadata packageNode,
            Set<FlowNodeMetadata> children,
            List<ConnectionMetadata> fromConnections,
            List<ConnectionMetadata> toConnections,
            List<ConnectionMetadata> innerConnections)
    {
        // Children are appended to whatever the package already holds, while its ports are
        // replaced.
        packageNode.getChildren().addAll(children);
        for (FlowNodeMetadata child : children)
        {
            child.setParent(packageNode);
        }
        buildPackageNodeInPorts(packageNode,
                getInPorts(children, fromConnections));
        buildPackageNodeOutPorts(packageNode,
                getOutPorts(children, toConnections));

        // The external lists are replaced here by their inner rewritten forms. packNode still
        // holds the originals for building the outer connections.
        fromConnections = buildInnerFromConnections(packageNode,
                fromConnections);
        toConnections = buildInnerToConnections(packageNode, toConnections);

        packageNode.getConnections().addAll(fromConnections);
        packageNode.getConnections().addAll(toConnections);
        packageNode.getConnections().addAll(innerConnections);
    }

    /**
     * For each incoming connection, finds its target child among the packed nodes and takes the
     * input port named by the connection. The list follows fromConnections, so port i pairs with
     * connection i.
     */
    protected static List<FlowPortMetadata> getInPorts(
            Set<FlowNodeMetadata> children,
            List<ConnectionMetadata> fromConnections)
    {
        List<FlowPortMetadata> inPorts = new ArrayList<FlowPortMetadata>(
                fromConnections.size());
        for (ConnectionMetadata connectionMetadata : fromConnections)
        {
            FlowNodeMetadata flowNodeMetadata = findFlowNodeMetadata(children,
                    connectionMetadata.getToNode());
            inPorts.add(
                    flowNodeMetadata.getInputPort(connectionMetadata.getToPort()));
        }

        return inPorts;
    }

    /**
     * For each outgoing connection, finds its source child among the packed nodes and takes the
     * output port named by the connection, in the order of toConnections.
     */
    protected static List<FlowPortMetadata> getOutPorts(
            Set<FlowNodeMetadata> children,
            List<ConnectionMetadata> toConnections)
    {
        List<FlowPortMetadata> outPorts = new ArrayList<FlowPortMetadata>(
                toConnections.size());
        for (ConnectionMetadata connectionMetadata : toConnections)
        {
            FlowNodeMetadata flowNodeMetadata = findFlowNodeMetadata(children,
                    connectionMetadata.getFromNode());
            outPorts.add(flowNodeMetadata
                    .getOutputPort(connectionMetadata.getFromPort()));
        }

        return outPorts;
    }

    /**
     * Linear search of a flat collection by id. Unlike the tree search of the same name, it does
     * not look into children, and it returns null when the id is absent.
     */
    protected static FlowNodeMetadata findFlowNodeMetadata(
            Collection<FlowNodeMetadata> nodeSet, String id)
    {
        for (FlowNodeMetadata flowNodeMetadata : nodeSet)
        {
            if (flowNodeMetadata.getId().equals(id))
            {
                return flowNodeMetadata;
            }
        }

        return null;
    }

    /**
     * Drops the existing input ports and creates one per entry, named the original name plus its
     * 1-based position. Example: in, in, data become in1, in2, data3, so the numbering runs across
     * all ports, not per name. Each new port is then given the child's port through duplicate.
     */
    protected static void buildPackageNodeInPorts(
            FlowNodeMetadata packageNode, List<FlowPortMetadata> inPorts)
    {
        packageNode.getInputPorts().clear();

        int i = 0;
        for (FlowPortMetadata inPort : inPorts)
        {
            String name = String.format("%s%d", inPort.getName(), ++i);
            FlowPortMetadata portMetadata = new FlowPortMetadata(name);
            portMetadata.duplicate(inPort);

            packageNode.getInputPorts().add(portMetadata);
        }
    }

    /**
     * Replaces the output ports in the same way, with the same running 1-based suffix over all
     * entries.
     */
    protected static void buildPackageNodeOutPorts(
            FlowNodeMetadata packageNode, List<FlowPortMetadata> outPorts)
    {
        packageNode.getOutputPorts().clear();

        int i = 0;
        for (FlowPortMetadata outPort : outPorts)
        {
            String name = String.format("%s%d", outPort.getName(), ++i);
            FlowPortMetadata portMetadata = new FlowPortMetadata(name);
            portMetadata.duplicate(outPort);

            packageNode.getOutputPorts().add(portMetadata);
        }
    }

    /**
     * Looks up the package with findChildById and passes the result on as it is.
     */
    public static void unparkNode(FlowNodeMetadata rootMetadata,
            String packageNodeId)
    {
        unparkNode(rootMetadata, rootMetadata.findChildById(packageNodeId));
    }

    /**
     * Reverses packNode. The connections touching the package are taken out of the root, and its
     * children move up to the root. Its inner parent-side connections are pointed at the original
     * outer endpoints, and all its connections join the root's list. Example: outer X.out to
     * pkg.in1 with inner parent.in1 to A.in yields X.out to A.in.
     */
    public static void unparkNode(FlowNodeMetadata rootMetadata,
            FlowNodeMetadata packageNode)
    {
        // 取出并移除根节点中与打包节点相连的连接
        List<ConnectionMetadata> fromConnections = getAndRemoveFromConnections(
                rootMetadata, packageNode);
        List<ConnectionMetadata> toConnections = getAndRemoveToConnections(
                rootMetadata, packageNode);

        // Removes the package by equals. Its children are then added at the end of the root's
        // child list and reparented.
        rootMetadata.getChildren().remove(packageNode);

        // 打包节点中的孩子节点全部提取到根节点中
        rootMetadata.getChildren().addAll(packageNode.getChildren());
        for (FlowNodeMetadata child : packageNode.getChildren())
        {
            child.setParent(rootMetadata);
        }

        // 打包节点内部来自parent的连接，改为来自原外部源端口
        updateFromConnections(packageNode, fromConnections);

        // 打包节点内部流向parent的连接，改为流向原外部目标端口
        updateToConnections(packageNode, toConnections);

        // 将打包节点的内部连接加入根节点
        rootMetadata.getConnections().addAll(packageNode.getConnections());
    }

    /**
     * Collects and removes the root connections whose target node is the package. Their target
     * port names identify the inner connections to rewrite.
     */
    protected static List<ConnectionMetadata> getAndRemoveFromConnections(
            FlowNodeMetadata rootMetadata, FlowNodeMetadata packageNode)
    {
        // 找到from连接并移除
        List<ConnectionMetadata> fromConnections = new LinkedList<ConnectionMetadata>();
        Iterator<ConnectionMetadata> it = rootMetadata.getConnections()
                .iterator();
        while (it.hasNext())
        {
            ConnectionMetadata connectionMetadata = it.next();
            if (connectionMetadata.getToNode().equals(packageNode.getId()))
            {
                fromConnections.add(connectionMetadata);
                it.remove();
            }
        }
        return fromConnections;
    }

    /**
     * Collects and removes the root connections whose source node is the package. Their source
     * port names identify the inner connections to rewrite.
     */
    protected static List<ConnectionMetadata> getAndRemoveToConnections(
            FlowNodeMetadata rootMetadata, FlowNodeMetadata packageNode)
    {
        // 找到to连接并移除
        List<ConnectionMetadata> toConnections = new LinkedList<ConnectionMetadata>();
        Iterator<ConnectionMetadata> it = rootMetadata.getConnections()
                .iterator();
        while (it.hasNext())
        {
            ConnectionMetadata connectionMetadata = it.next();
            if (connectionMetadata.getFromNode().equals(packageNode.getId()))
            {
                toConnections.add(connectionMetadata);
                it.remove();
            }
        }
        return toConnections;
    }

    /**
     * For each outer incoming connection, finds the package connections that leave the parent side
     * from the port it targeted, and gives them the outer source. The connection objects change in
     * place, so they carry the new source when they are added to the root.
     */
    protected static void updateFromConnections(FlowNodeMetadata packageNode,
            List<ConnectionMetadata> fromConnections)
    {
        for (ConnectionMetadata fromConnection : fromConnections)
        {
            List<ConnectionMetadata> connections = packageNode
                    .getConnectionsFrom(FlowNode.PARENT_NODE,
                            fromConnection.getToPort());
            if (connections.size() > 0)
            {
                for (ConnectionMetadata connection : connections)
                {
                    connection.setFrom(fromConnection.getFrom());
                }
            }
        }
    }

    /**
     * For each outer outgoing connection, finds the package connections that end at the
     * parent-side port it left from, and gives them the outer target, changing the objects in
     * place.
     */
    protected static void updateToConnections(FlowNodeMetadata packageNode,
            List<ConnectionMetadata> toConnections)
    {
        for (ConnectionMetadata toConnection : toConnections)
        {
            List<ConnectionMetadata> connections = packageNode.getConnectionsTo(
                    FlowNode.PARENT_NODE,
                    toConnection.getFromPort());
            if (connections.size() > 0)
            {
                for (ConnectionMetadata connection : connections)
                {
                    connection.setTo(toConnection.getTo());
                }
            }
        }
    }
    
    /**
     * 生成模板名称
     *
     * @param operatorName 算子名称
     * @param templateId 模板ID
     * @return 模板名称
     */
    public static String createTemplateName(String operatorName, String templateId)
    {
        // Joins the two parts with the separator. Example: operator sum and template 7 give sum#7.
        return String.format("%s#%s", operatorName, templateId);
    }

	/**
     * 从模板名称中取出算子名称
     *
     * @param operatorName 模板名称或算子名称
     * @return 算子名称
     */
    public static String getOperatorName(String operatorName)
    {
        // Only the first separator counts. sum#7 gives sum, a#b#c gives a, a name starting with
        // '#' gives an empty string, and a name without '#' is returned unchanged.
        int index = operatorName.indexOf(TEMPLATE_SEPARATOR);
        if (index == -1)
        {
            return operatorName;
        }

        return operatorName.substring(0, index);
    }

    /**
     * Predicate for the backward start-node search. A node it matches becomes a start node, and
     * tracing does not go further upstream through it.
     */
    public interface FlowNodeMetadataFilter
    {
        boolean match(FlowNodeMetadata metadata);
    }
}
