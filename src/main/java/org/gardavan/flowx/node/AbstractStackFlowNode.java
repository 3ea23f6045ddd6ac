package org.gardavan.flowx.node;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.gardavan.flowx.metadata.FlowNodeMetadata;

public abstract class AbstractStackFlowNode<T> extends AbstractFlowNode<T> {

    protected Map<String, List<FlowNode>> latticeNodesMap = new HashMap<String, List<FlowNode>>();

    public AbstractStackFlowNode(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
            FlowContext flowContext) {
        super(flowNodeMetadata, parent, flowContext);
    }

    public AbstractStackFlowNode(String id, FlowNode parent, FlowContext flowContext) {
        super(id, parent, flowContext);
    }

    /**
     * Groups children by lattice while initializing them. Children sharing a lattice land in one
     * list in the children's iteration order. Nodes that keep the default lattice all fall into
     * one group. The groups are made afresh on each initialize.
     */
    @Override
    protected void initializeChildren() {
        latticeNodesMap.clear();
        for (FlowNode flowNode : children) {
            List<FlowNode> stackFlowNodes = latticeNodesMap.get(flowNode.getLattice());
            if (stackFlowNodes == null) {
                stackFlowNodes = new LinkedList<FlowNode>();
                latticeNodesMap.put(flowNode.getLattice(), stackFlowNodes);
            }
            stackFlowNodes.add(flowNode);
            // Each child is initialized right after it is grouped. If one initialize throws, later
            // children stay ungrouped and uninitialized.
            flowNode.initialize();
        }
    }

    @Override
    protected void destroyChildren() {
        for (FlowNode flowNode : children) {
            flowNode.destroy();
        }
    }

}
