/*
 * Node used as a description rather than a processor: its input and output ports are both
 * DefinitionPorts, which reject all data operations, and its own initialize and destroy hooks do
 * nothing.
 */
package org.gardavan.flowx.node;

import org.gardavan.flowx.annotation.Node;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;

@Node(name = "definitionNode", type = "n/a", version = "1.0", inputPorts = {}, outputPorts = {})
public class DefinitionNode extends AbstractFlowNode {

    public DefinitionNode(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
            FlowContext flowContext) {
        super(flowNodeMetadata, parent, flowContext);
        // Only the metadata constructor copies the breaker flag; the id-only constructor leaves it
        // as the superclass set it.
        this.breaker = flowNodeMetadata.isBreaker();
    }

    public DefinitionNode(String id, FlowNode parent, FlowContext flowContext) {
        super(id, parent, flowContext);
    }

    @Override
    protected FlowPort createInputPort(FlowPortMetadata portMetadata) {
        return new DefinitionPort(portMetadata, this);
    }

    @Override
    protected FlowPort createOutputPort(FlowPortMetadata portMetadata) {
        return new DefinitionPort(portMetadata, this);
    }

    @Override
    protected void innerInitialize() {
    }

    @Override
    protected void innerDestroy() {
    }

}
