/*
 * Base for flow nodes that hold child nodes and have ports facing both outward and inward. Port
 * creation maps each port type to the way its data moves on the inside. THROUGH inputs become pipe
 * ports, EXTERNAL inputs become ordinary inputs and any other input becomes an output port.
 * INTERNAL outputs become input ports. Initialization adds a check on the inner output wiring,
 * then initializes the children in the order FlowxUtils.queueFlowNodes returns them. Destruction
 * walks that same list.
 */
package org.gardavan.flowx.node;

import java.util.LinkedList;
import java.util.List;

import org.gardavan.flowx.exception.PortConnectionException;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.flowx.metadata.PortType;
import org.gardavan.flowx.util.FlowxUtils;

public abstract class AbstractContainerFlowNode<T> extends AbstractFlowNode<T> {

	protected List<FlowNode> queuedFlowNodes;

	public AbstractContainerFlowNode(FlowNodeMetadata flowNodeMetadata,
			FlowNode parent, FlowContext flowContext) {
		super(flowNodeMetadata, parent, flowContext);
	}

	public AbstractContainerFlowNode(String id, FlowNode parent,
			FlowContext flowContext) {
		super(id, parent, flowContext);
	}

	@Override
	protected void checkInputPorts() {
		super.checkInputPorts();
		checkInnerOutputPorts();
	}

	/**
	 * Counts only the required (non-optional) INTERNAL output ports and how many of them have
	 * incoming connections. The wiring is accepted when none or all of them are connected. For
	 * example, three required internal outputs with two connected gives conn=2 and unOptions=3, so
	 * the method throws.
	 */
	protected void checkInnerOutputPorts() {
		int unOptions = 0;
		int conn = 0;
		for (FlowPort outputPort : outputPorts) {
			if (outputPort.getType() == PortType.INTERNAL) {
				if (!outputPort.isOption()) {
					unOptions++;
					if (outputPort.hasFromConnections()) {
						conn++;
					}
				}
			}

		}
		if (conn > 0 && conn != unOptions) {
			throw new PortConnectionException(String.format(
					"The connection to output port of operator '%s' is illeagal!",
					getName()));
		}
	}

	@Override
	protected FlowPort createInputPort(FlowPortMetadata portMetadata) {
		if (portMetadata.getType().equals(PortType.THROUGH)) {
			return new InputPipePort<>(portMetadata, this);
		}
		if (portMetadata.getType().equals(PortType.EXTERNAL)) {
			return new InputPort<T>(portMetadata, this);
		}
		return new OutputPort<T>(portMetadata, this);
	}

	@Override
	protected FlowPort createOutputPort(FlowPortMetadata portMetadata) {
		if (portMetadata.getType().equals(PortType.INTERNAL)) {
			return new InputPort<T>(portMetadata, this);
		}
		return new OutputPort<T>(portMetadata, this);
	}

	@Override
	protected void initializeChildren() {
		// A childless container still gets an empty list, so destroyChildren can iterate it
		// without a null check.
		if(getChildren().size() == 0){
			queuedFlowNodes = new LinkedList<FlowNode>();
			return;
		}
		queuedFlowNodes = FlowxUtils.queueFlowNodes(this);
		for (FlowNode flowNode : queuedFlowNodes) {
			flowNode.initialize();
		}
	}

	@Override
	protected void destroyChildren() {
		for (FlowNode flowNode : queuedFlowNodes) {
			flowNode.destroy();
		}
	}
}
