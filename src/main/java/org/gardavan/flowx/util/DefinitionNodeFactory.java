/*
 * Turns a metadata tree into a tree of DefinitionNode objects without profiles or reflection. Each
 * call creates the node and attaches its input and output ports. It then recurses into the child
 * metadata, and only after that processes connections, because a connection may name ports on
 * children that must already exist. Connections are only looked up and checked for data-type
 * compatibility. No connection object is created or attached to any port here.
 */
package org.gardavan.flowx.util;

import java.util.List;

import org.gardavan.flowx.exception.FlowxRuntimeException;
import org.gardavan.flowx.exception.PortUnmatchException;
import org.gardavan.flowx.metadata.ConnectionMetadata;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.flowx.node.DefinitionNode;
import org.gardavan.flowx.node.DefinitionPort;
import org.gardavan.flowx.node.FlowContext;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;

public abstract class DefinitionNodeFactory {

    public static FlowNode createDefinitionNode(FlowNodeMetadata flowNodeMetadata,
                                                FlowContext flowContext) {
        // A root node has no parent, so null is passed down.
        return createDefinitionNode(flowNodeMetadata, null, flowContext);
    }

    protected static FlowNode createDefinitionNode(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
                                                   FlowContext flowContext) {
        DefinitionNode definitionNode = new DefinitionNode(flowNodeMetadata, parent, flowContext);
        assembleInputPorts(definitionNode, flowNodeMetadata.getInputPorts());
        assembleOutputPorts(definitionNode, flowNodeMetadata.getOutputPorts());
        for (FlowNodeMetadata childNodeMetadata : flowNodeMetadata.getChildren()) {
            // Each child receives this node as its parent and the same shared context. The
            // recursion bottoms out at metadata with no children.
            definitionNode.getChildren().add(createDefinitionNode(childNodeMetadata, definitionNode,
                    flowContext));
        }
        // This runs after every child is built, so getChildById can resolve child ids named by the
        // connections.
        assembleConnections(definitionNode, flowNodeMetadata.getConnections());
        return definitionNode;
    }

    protected static void assembleInputPorts(DefinitionNode definitionNode,
                                             List<FlowPortMetadata> flowPortMetadatas) {
        for (FlowPortMetadata inputPortMetadata : flowPortMetadatas) {
            // Input ports are only constructed with the node as owner and nothing else is done
            // with them here. Output ports, by contrast, are also passed to addOutputPort.
            new DefinitionPort(inputPortMetadata, definitionNode);
        }
    }

    protected static void assembleOutputPorts(DefinitionNode definitionNode,
                                              List<FlowPortMetadata> flowPortMetadatas) {
        for (FlowPortMetadata outputPortMetadata : flowPortMetadatas) {
            DefinitionPort port = new DefinitionPort(outputPortMetadata, definitionNode);
            definitionNode.addOutputPort(port);
        }
    }

    public static void assembleConnections(DefinitionNode definitionNode,
                                           List<ConnectionMetadata> connectMetadatas) {
        for (ConnectionMetadata connectMetadata : connectMetadatas) {
            FlowPort fromPort = getPort(connectMetadata.getFromNode(), connectMetadata.getFromPort(),
                    definitionNode);
            FlowPort toPort = getPort(connectMetadata.getToNode(), connectMetadata.getToPort(),
                    definitionNode);
            validatePortConnection(fromPort, toPort);
        }
    }

    protected static FlowPort getPort(String ownerId, String portName, DefinitionNode definitionNode) {
        DefinitionNode portOwner;
        // The reserved PARENT_NODE id refers to the node whose connections are being checked
        // rather than to one of its children.
        if (ownerId.equals(FlowNode.PARENT_NODE)) {
            portOwner = definitionNode;
        } else {
            // The cast holds for children built by createDefinitionNode, since each of those is a
            // DefinitionNode.
            portOwner = (DefinitionNode) definitionNode.getChildById(ownerId);
            if (portOwner == null) {
                throw new FlowxRuntimeException(String.format(
                        "Cann't find child node '%s' in flow node '%s'!", ownerId,
                        definitionNode.getId()));
            }
        }
        FlowPort port = portOwner.getPortByName(portName);
        if (port == null) {
            throw new FlowxRuntimeException(String.format(
                    "Cann't find port '%s' in flow node '%s'", portName, ownerId));
        }
        return port;
    }

    protected static void validatePortConnection(FlowPort fromPort, FlowPort toPort) {
        // A target of ANY_DATA_TYPE accepts any source. Otherwise the source type string must
        // start with the target type. For example, a source "listA" passes a target "list", while
        // a source "list" fails a target "listA".
        if (toPort.getFlowDataType().equals(FlowPort.ANY_DATA_TYPE)) {
            return;
        }
        if (fromPort.getFlowDataType().startsWith(toPort.getFlowDataType())) {
            return;
        }
        throw new PortUnmatchException(String.format(
                "Connection between port '%s.%s' and port '%s.%s' is invalid!",
                fromPort.getOwner().getId(), fromPort.getName(), toPort.getOwner().getId(),
                toPort.getName()));
    }
}
