/*
 * Base flow node that keeps identity, settings, tags, input and output ports, a parent and
 * children. Building a node from metadata copies its fields and creates one port per port
 * description through overridable factory methods. initialize runs a fixed, synchronized sequence:
 * environment, input port check, subclass setup, input ports, children, output ports, then a hook.
 * destroy tears down children before the node itself. Data moves through read, which uses the
 * first ready input, and write, which fans out to every output. Neighbours are found by following
 * the ports' connections to the ports' owners.
 */
package org.gardavan.flowx.node;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.gardavan.base.lang.TaggerUnit;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.exception.PortConnectionException;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.flowx.metadata.PortType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFlowNode<T> extends TaggerUnit<Serializable>
		implements FlowNode {
	private static Logger logger = LoggerFactory
			.getLogger(AbstractFlowNode.class);

	protected String id;

	protected String name;

	protected String alias;

	protected String type;

	protected String version;

	protected boolean breaker;

	protected String lattice;

	protected boolean templatable;

	protected boolean enabled;

	protected GroupParameter parameters;

	/**
	 * Ports hash and compare by their unique id, the owner id plus the port name, so a second port
	 * with the same name on one side is ignored.
	 */
	protected Set<FlowPort> inputPorts = new HashSet<FlowPort>();

	protected Set<FlowPort> outputPorts = new HashSet<FlowPort>();

	protected FlowNode parent;

	protected Set<FlowNode> children = new HashSet<>();

	protected FlowContext flowContext;

	/**
	 * Set only after every initialization step has completed, so if a step throws, a later
	 * initialize call runs the whole sequence again.
	 */
	protected boolean initialized = false;

	/**
	 * assemble runs inside this constructor, so a subclass's createInputPort or createOutputPort
	 * runs before the subclass's own fields are set and must not depend on them.
	 */
	public AbstractFlowNode(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
			FlowContext flowContext) {
		Validate.notNull(flowNodeMetadata, "flowNodeMetadata is null!");
		Validate.notNull(flowContext, "flowContext is null!");
		id = flowNodeMetadata.getId();
		name = flowNodeMetadata.getName();
		alias = flowNodeMetadata.getAlias();
		enabled = flowNodeMetadata.isEnabled();
		templatable = flowNodeMetadata.isTemplatable();
		lattice = flowNodeMetadata.getLattice();
		tags.putAll(flowNodeMetadata.getAllTags());
		parameters = flowNodeMetadata.getParameters();
		this.parent = parent;
		this.flowContext = flowContext;
		getAllTags().putAll(flowNodeMetadata.getAllTags());
		assemble(flowNodeMetadata);
	}

	/**
	 * Creates a node with no ports, a null name and enabled false. Ports must be added later.
	 */
	public AbstractFlowNode(String id, FlowNode parent, FlowContext flowContext) {
		Validate.notEmpty(id, "id is empty!");
		Validate.notNull(flowContext, "flowContext is null!");
		this.id = id;
		this.parent = parent;
		this.flowContext = flowContext;
	}

	protected void assemble(FlowNodeMetadata flowNodeMetadata) {
		assembleInputPorts(flowNodeMetadata);
		assembleOutputPorts(flowNodeMetadata);
	}

	protected void assembleInputPorts(FlowNodeMetadata flowNodeMetadata) {
		for (FlowPortMetadata inputPortMetadata : flowNodeMetadata
				.getInputPorts()) {
			addInputPort(createInputPort(inputPortMetadata));
		}
	}

	protected FlowPort createInputPort(FlowPortMetadata portMetadata) {
		return new InputPort<T>(portMetadata, this);
	}

	/**
	 * Keeps the port already present when one with the same unique id is added again.
	 */
	protected void addInputPort(FlowPort inputPort) {
		if (inputPorts.contains(inputPort)) {
			return;
		}
		inputPorts.add(inputPort);
	}

	protected void assembleOutputPorts(FlowNodeMetadata flowNodeMetadata) {
		for (FlowPortMetadata outputPortMetadata : flowNodeMetadata
				.getOutputPorts()) {
			addOutputPort(createOutputPort(outputPortMetadata));
		}
	}

	protected FlowPort createOutputPort(FlowPortMetadata portMetadata) {
		return new OutputPort<T>(portMetadata, this);
	}

	public void addOutputPort(FlowPort outputPort) {
		if (outputPorts.contains(outputPort)) {
			return;
		}
		outputPorts.add(outputPort);
	}

	@Override
	public synchronized void initialize() {
		if (initialized) {
			return;
		}
		checkAndInitializeEnv();
		checkInputPorts();
		innerInitialize();
		initializeInputPorts();
		this.initializeChildren();
		initializeOutputPorts();
		afterPortsInitialized();
		initialized = true;
	}

	protected void checkAndInitializeEnv() {
	}

	/**
	 * Counts required ports and how many are wired. A non-INTERNAL port counts when it has
	 * incoming connections, and an INTERNAL port counts when it has outgoing ones. Partial wiring
	 * is rejected. For example, two required inputs with one connected gives conn=1 and
	 * unOptions=2, which throws, while zero connected passes.
	 */
	protected void checkInputPorts() {
		int unOptions = 0;
		int conn = 0;
		for (FlowPort inputPort : inputPorts) {
			if (!inputPort.isOption()) {
				unOptions++;
				if (inputPort.getType() != PortType.INTERNAL) {
					if (inputPort.hasFromConnections()) {
						conn++;
					}
				} else {
					if (inputPort.hasToConnections()) {
						conn++;
					}
				}
			}
		}
		if (conn > 0 && conn != unOptions) {
			throw new PortConnectionException(
					String.format(
							"The connection to input port of operator '%s' is illeagal!",
							getName()));
		}
	}

	protected abstract void innerInitialize();

	protected void initializeInputPorts() {
		for (FlowPort port : inputPorts) {
			port.initialize(flowContext);
		}
	}

	protected void initializeOutputPorts() {
		for (FlowPort port : outputPorts) {
			port.initialize(flowContext);
		}
	}

	protected void afterPortsInitialized() {

	}

	protected void initializeChildren() {

	}

	@Override
	public synchronized void destroy() {
		// Destroying a node that is not initialized does nothing. The flag is cleared afterwards,
		// so the node can be initialized again.
		if (!initialized) {
			return;
		}
		destroyChildren();
		innerDestroy();
		initialized = false;
	}

	protected void destroyChildren() {

	}

	protected abstract void innerDestroy();

	/**
	 * Reads from the first ready input in HashSet iteration order, which is unspecified. Returns
	 * null when no port is ready.
	 */
	protected T read() {
		for (FlowPort<T> inputPort : inputPorts) {
			if (inputPort.isReady()) {
				return inputPort.read();
			}
		}
		return null;
	}

	/**
	 * A failure on one output port is logged and skipped, so the remaining ports still receive the
	 * data.
	 */
	protected void write(T data) {
		for (FlowPort<T> outputPort : outputPorts) {
			try {
				outputPort.write(data);
			} catch (Throwable t) {
				logger.warn(t.getMessage(), t);
			}
		}
	}

	@Override
	public void addPortInterceptor(int pos,
			FlowDataInterceptor flowDataInterceptor) {
		// The same interceptor instance is inserted into the chain of every input and output port.
		addPortInterceptor(inputPorts, pos, flowDataInterceptor);
		addPortInterceptor(outputPorts, pos, flowDataInterceptor);
	}

	protected void addPortInterceptor(Set<FlowPort> ports, int pos,
			FlowDataInterceptor flowDataInterceptor) {
		for (FlowPort port : ports) {
			port.addInterceptor(pos, flowDataInterceptor);
		}
	}

	@Override
	public void addPortInterceptor(FlowDataInterceptor flowDataInterceptor) {
		addPortInterceptor(inputPorts, flowDataInterceptor);
		addPortInterceptor(outputPorts, flowDataInterceptor);
	}

	protected void addPortInterceptor(Set<FlowPort> ports,
			FlowDataInterceptor flowDataInterceptor) {
		for (FlowPort port : ports) {
			port.addInterceptor(flowDataInterceptor);
		}
	}

	@Override
	public void removePortInterceptor(FlowDataInterceptor flowDataInterceptor) {
		removePortInterceptor(inputPorts, flowDataInterceptor);
		removePortInterceptor(outputPorts, flowDataInterceptor);
	}

	protected void removePortInterceptor(Set<FlowPort> ports,
			FlowDataInterceptor flowDataInterceptor) {
		for (FlowPort port : ports) {
			port.removeInterceptor(flowDataInterceptor);
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public boolean isBreaker() {
		return breaker;
	}

	@Override
	public boolean isTemplatable() {
		return templatable;
	}

	@Override
	public String getLattice() {
		return lattice;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setParameters(GroupParameter parameters) {
		this.parameters = parameters;
	}

	@Override
	public GroupParameter getParameters() {
		return parameters;
	}

	@Override
	public FlowPort getPortByName(String name) {
		// Input ports are searched first, so on a name shared by both sides the input port is
		// returned.
		FlowPort flowPort = getInputPortByName(name);
		if (flowPort == null) {
			flowPort = getOutputPortByName(name);
		}
		return flowPort;
	}

	@Override
	public Set<FlowPort> getPortByType(String type) {
		// getInputPortByType returns a new set, so adding the output matches to it does not alter
		// the node's ports.
		Set<FlowPort> flowPorts = getInputPortByType(type);
		flowPorts.addAll(getOutputPortByType(type));
		return flowPorts;
	}

	@Override
	public Set<FlowPort> getInputPorts() {
		return inputPorts;
	}

	@Override
	public FlowPort getInputPortByName(String name) {
		Validate.notEmpty(name, "name is Empty!");
		for (FlowPort port : inputPorts) {
			if (port.getName().equals(name)) {
				return port;
			}
		}
		return null;
	}

	@Override
	public Set<FlowPort> getInputPortByType(String type) {
		Validate.notEmpty(type, "type is Empty!");
		Set<FlowPort> flowPorts = new HashSet<>();
		for (FlowPort port : inputPorts) {
			// Exact string match. A port typed with ANY_DATA_TYPE is only found when that same
			// value is asked for.
			if (port.getFlowDataType().equals(type)) {
				flowPorts.add(port);
			}
		}
		return flowPorts;
	}

	@Override
	public Set<FlowPort> getOutputPorts() {
		return outputPorts;
	}

	@Override
	public FlowPort getOutputPortByName(String name) {
		Validate.notEmpty(name, "name is Empty!");
		for (FlowPort port : outputPorts) {
			if (port.getName().equals(name)) {
				return port;
			}
		}
		return null;
	}

	@Override
	public Set<FlowPort> getOutputPortByType(String type) {
		Validate.notEmpty(type, "type is Empty!");
		Set<FlowPort> flowPorts = new HashSet<>();
		for (FlowPort port : outputPorts) {
			if (port.getFlowDataType().equals(type)) {
				flowPorts.add(port);
			}
		}
		return flowPorts;
	}

	@Override
	public Set<FlowNode> getFrom() {
		Set<FlowNode> froms = new HashSet<>();
		for (FlowPort port : inputPorts) {
			// Each incoming connection leads to its source port's owner. The set collapses several
			// connections from one node into a single entry.
			for (Object fromChannel : port.getFromConnections()) {
				froms.add(((FlowConnection) fromChannel).getSourcePort()
						.getOwner());
			}
		}
		return froms;
	}

	@Override
	public FlowNode getFromById(String id) {
		// Returns the first matching upstream node, or null when none of the incoming connections
		// comes from that id.
		for (FlowPort port : inputPorts) {
			for (Object fromChannel : port.getFromConnections()) {
				FlowNode flowNode = ((FlowConnection) fromChannel)
						.getSourcePort().getOwner();
				if (flowNode.getId().equals(id)) {
					return flowNode;
				}
			}
		}
		return null;
	}

	@Override
	public Set<FlowNode> getTo() {
		Set<FlowNode> tos = new HashSet<>();
		for (FlowPort port : outputPorts) {
			for (Object toChannel : port.getToConnections()) {
				tos.add(((FlowConnection) toChannel).getDestinationPort()
						.getOwner());
			}
		}
		return tos;
	}

	@Override
	public FlowNode getToById(String id) {
		for (FlowPort port : outputPorts) {
			for (Object toChannel : port.getToConnections()) {
				FlowNode flowNode = ((FlowConnection) toChannel)
						.getDestinationPort().getOwner();
				if (flowNode.getId().equals(id)) {
					return flowNode;
				}
			}
		}
		return null;
	}

	@Override
	public FlowNode getParent() {
		return parent;
	}

	/**
	 * Searches only the direct children, not deeper descendants.
	 */
	@Override
	public FlowNode getChildById(String id) {
		Validate.notEmpty(id, "id is empty!");
		for (FlowNode child : children) {
			if (child.getId().equals(id)) {
				return child;
			}
		}
		return null;
	}

	@Override
	public Set<FlowNode> getChildren() {
		return children;
	}

	@Override
	public int hashCode() {
		// Equality and hashing use the id alone, so two nodes with the same id count as one in the
		// children set.
		return id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof AbstractFlowNode) {
			AbstractFlowNode flowNode = (AbstractFlowNode) obj;
			if (flowNode.getId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return String.format("%s:%s:%s", this.getClass().getName(), id, name);
	}
}
