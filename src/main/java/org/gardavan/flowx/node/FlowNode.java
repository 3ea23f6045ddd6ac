/*
 * Contract of a node in a flow graph. It exposes parameters and input and output ports, looked up
 * by name or by flow data type. It also exposes upstream (from) and downstream (to) nodes by id
 * and a parent and child hierarchy. Interceptors can be attached to or removed from its ports.
 */
package org.gardavan.flowx.node;

import java.util.Set;

import org.gardavan.base.interfaces.Initializable;
import org.gardavan.configx.parameter.GroupParameter;

public interface FlowNode extends NodeKnown, Initializable {

    String PARENT_NODE = "parent";

    GroupParameter getParameters();

    Set<FlowPort> getInputPorts();

    FlowPort getPortByName(String portName);

    Set<FlowPort> getPortByType(String flowDataType);

    FlowPort getInputPortByName(String portName);

    Set<FlowPort> getInputPortByType(String flowDataType);

    Set<FlowPort> getOutputPorts();

    FlowPort getOutputPortByName(String portName);

    Set<FlowPort> getOutputPortByType(String flowDataType);

    Set<FlowNode> getFrom();

    FlowNode getFromById(String flowNodeid);

    Set<FlowNode> getTo();

    FlowNode getToById(String flowNodeId);

    FlowNode getParent();

    FlowNode getChildById(String flowNodeId);

    Set<FlowNode> getChildren();

    void addPortInterceptor(int index, FlowDataInterceptor interceptor);

    void addPortInterceptor(FlowDataInterceptor interceptor);

    void removePortInterceptor(FlowDataInterceptor interceptor);

}
