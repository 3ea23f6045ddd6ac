/*
 * Builds nodes as plain DefinitionNode objects. Its profiles are loaded from a fixed classpath XML
 * through the parent builder's file constructor. It overrides node creation, so a resolved class
 * name never leads to a reflected instance. main regenerates that XML by scanning one package for
 * node profiles.
 */
package org.gardavan.flowx.util;

import java.util.LinkedList;
import java.util.List;

import org.gardavan.flowx.exception.FlowxException;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.DefinitionNode;
import org.gardavan.flowx.node.FlowContext;
import org.gardavan.flowx.node.FlowNode;

public class DefinitionNodeBuilder extends FlowNodeBuilder {
    public static String flowNodesFile = "classpath:org/gardavan/flowx/util/definitionNodes.xml";

    public DefinitionNodeBuilder() throws FlowxException {
        super(flowNodesFile);
    }

    @Override
    protected FlowNode createFlowNode(String className, FlowNodeMetadata flowNodeMetadata, FlowNode parent,
                                      FlowContext flowContext) throws FlowxException {
        // The resolved className is ignored here, while the inherited buildFlowNode still
        // assembles children and connections around the returned node.
        return new DefinitionNode(flowNodeMetadata, parent, flowContext);
    }

    public static void main(String[] args) {
        List<String> packages = new LinkedList<>();
        packages.add("org.gardavan.flowx.node");
        try {
            // This writes the profiles found in the listed package into the same file that the
            // constructor later reads.
            FlowNodeProfileUtils.scanFlowNodeProfiles2File(packages, flowNodesFile);
        } catch (FlowxException e) {
            e.printStackTrace();
        }
    }
}
