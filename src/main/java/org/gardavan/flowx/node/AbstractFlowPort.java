/*
 * Base flow port that keeps a port's settings, its owning node, its incoming and outgoing
 * connections and the head of an interceptor chain. The unique id, made of the owner id and the
 * port name, drives both equals and hashCode, so the name and owner must be fixed before the port
 * is put into a set. Incoming connections are capped by connectionLimit. Writes first pass through
 * the interceptor chain and then go to the subclass's innerWrite. Adding and removing interceptors
 * replaces the head with whatever ResponsibilityChain returns.
 */
package org.gardavan.flowx.node;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.gardavan.base.lang.ResponsibilityChain;
import org.gardavan.base.lang.TaggerUnit;
import org.gardavan.flowx.exception.PortConnectionException;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.flowx.metadata.PortType;

public abstract class AbstractFlowPort<T> extends TaggerUnit<Serializable>
	implements FlowPort<T> {

    protected String uniqueId;

    protected String name;

    protected String alias;

    /**
     * Default for ports built from a bare name. The metadata constructor overwrites it.
     */
    protected PortType type = PortType.THROUGH;

    protected String flowDataType;

    protected String flowMeta;

    /**
     * -1 means no limit on incoming connections. Outgoing connections are never limited.
     */
    protected int connectionLimit = -1;

    protected boolean option = true;

    protected boolean existLoop = false;

    protected FlowNode owner;

    protected Set<FlowConnection> fromConnections = new HashSet<FlowConnection>();

    protected Set<FlowConnection> toConnections = new HashSet<FlowConnection>();

    protected FlowDataInterceptor<T> interceptorHead;

    public AbstractFlowPort(FlowPortMetadata flowPortMetadata, FlowNode owner) {
	Validate.notNull(flowPortMetadata, "flowPortMetadata is null!");
	Validate.notNull(owner, "owner is null!");
	name = flowPortMetadata.getName();
	alias = flowPortMetadata.getAlias();
	type = flowPortMetadata.getType();
	flowDataType = flowPortMetadata.getFlowDataType();
	// A port with no declared data type accepts any type.
	if (flowDataType == null) {
	    flowDataType = ANY_DATA_TYPE;
	}
	connectionLimit = flowPortMetadata.getConnectionLimit();
	option = flowPortMetadata.isOption();
	tags.putAll(flowPortMetadata.getAllTags());
	this.owner = owner;
	flowMeta = flowPortMetadata.getFlowMeta();
	// The owner's id must be available at this point, because it becomes part of this port's
	// identity.
	uniqueId = String.format("%s.%s", this.owner.getId(), name);
	getAllTags().putAll(flowPortMetadata.getAllTags());
    }

    /**
     * A port built from a bare name has THROUGH type, is optional, has no connection limit and a
     * null data type rather than ANY_DATA_TYPE.
     */
    public AbstractFlowPort(String name, FlowNode owner) {
	Validate.notEmpty(name, "name is empty!");
	Validate.notNull(owner, "owner is null!");
	this.name = name;
	this.alias = name;
	this.owner = owner;
	uniqueId = String.format("%s.%s", this.owner.getId(), this.name);
    }

    @Override
    public String getUniqueId() {
	return uniqueId;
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
    public PortType getType() {
	return type;
    }

    public void setType(PortType portType) {
	type = portType;
    }

    @Override
    public String getFlowDataType() {
	return flowDataType;
    }

    public void setFlowDataType(String flowDataType) {
	this.flowDataType = flowDataType;
    }

    @Override
    public String getFlowMeta() {
	return flowMeta;
    }

    public void setFlowMeta(String flowMeta) {
	this.flowMeta = flowMeta;
    }

    @Override
    public boolean isOption() {
	return option;
    }

    public void setOption(boolean option) {
	this.option = option;
    }

    @Override
    public boolean isExistLoop() {
	return existLoop;
    }

    @Override
    public void setExistLoop(boolean existLoop) {
	this.existLoop = existLoop;
    }

    @Override
    public FlowNode getOwner() {
	return owner;
    }

    @Override
    public boolean addFromConnection(FlowConnection<T> flowConnection) {
	// The limit is checked before adding, so a full port throws even for a connection it already
	// holds. For example, with a limit of 2 and two connections, a third call throws, and with a
	// limit of 0 every call throws.
	if (connectionLimit == -1 || fromConnections.size() < connectionLimit) {
	    return fromConnections.add(flowConnection);
	}
	throw new PortConnectionException(String.format(
		"The connection of port %s exceeds max limit %d!", getName(),
		connectionLimit));
    }

    @Override
    public boolean hasFromConnections() {
	return fromConnections.size() > 0;
    }

    @Override
    public Set<FlowConnection> getFromConnections() {
	return fromConnections;
    }

    @Override

    public boolean addToConnection(FlowConnection<T> flowConnection) {
	// Returns false when the connection is already present.
	return toConnections.add(flowConnection);
    }

    @Override
    public boolean hasToConnections() {
	return toConnections.size() > 0;
    }

    @Override
    public Set<FlowConnection> getToConnections() {
	return toConnections;
    }

    @Override
    public Set<FlowPort> getFromPorts() {
	Set<FlowPort> flowPorts = new HashSet<FlowPort>();
	for (FlowConnection flowConnection : fromConnections) {
	    flowPorts.add(flowConnection.getSourcePort());
	}
	return flowPorts;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public Set<FlowNode> getFroms() {
	Set<FlowNode> flowNodes = new HashSet<FlowNode>();
	for (FlowConnection flowConnection : fromConnections) {
	    flowNodes.add(flowConnection.getSourcePort().getOwner());
	}
	return flowNodes;
    }

    @Override
    public Set<FlowPort> getToPorts() {
	Set<FlowPort> flowPorts = new HashSet<FlowPort>();
	for (FlowConnection flowConnection : toConnections) {
	    flowPorts.add(flowConnection.getDestinationPort());
	}
	return flowPorts;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public Set<FlowNode> getTos() {
	Set<FlowNode> flowNodes = new HashSet<FlowNode>();
	for (FlowConnection flowConnection : toConnections) {
	    flowNodes.add(flowConnection.getDestinationPort()
		    .getOwner());
	}
	return flowNodes;
    }

    @Override
    public void addInterceptor(int pos,
	    FlowDataInterceptor<T> flowDataInterceptor) {
	// ResponsibilityChain returns the possibly new head of the chain, which is stored so that
	// later writes start from it.
	interceptorHead = (FlowDataInterceptor<T>) ResponsibilityChain
		.addNode(interceptorHead, pos, flowDataInterceptor);
    }

    @Override
    public void addInterceptor(FlowDataInterceptor<T> flowDataInterceptor) {
	interceptorHead = (FlowDataInterceptor<T>) ResponsibilityChain
		.addNode(interceptorHead, flowDataInterceptor);
    }

    @Override
    public void removeInterceptor(FlowDataInterceptor<T> flowDataInterceptor) {
	// Removing the head link makes the returned node the new head.
	interceptorHead = (FlowDataInterceptor<T>) ResponsibilityChain
		.removeNode(interceptorHead, flowDataInterceptor);
    }

    @Override
    public void write(T data) {
	// Interceptors may replace the data before the subclass writes it. With no chain, the data
	// passes through unchanged.
	if (interceptorHead != null) {
	    data = interceptorHead.interceptOnWrite(this, data);
	}
	innerWrite(data);
    }

    @Override
    public void flush() {

    }

    protected abstract void innerWrite(T data);

    @Override
    public int hashCode() {
	// uniqueId is set in both constructors, so hashing does not depend on any later setter.
	return uniqueId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
	if (obj instanceof AbstractFlowPort) {
	    AbstractFlowPort flowPort = (AbstractFlowPort) obj;
	    if (flowPort.getUniqueId().equals(uniqueId)) {
		return true;
	    }
	}
	return false;
    }

}
