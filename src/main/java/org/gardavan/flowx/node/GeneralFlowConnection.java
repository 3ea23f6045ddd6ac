/*
 * Holds a connection's type together with the source and destination ports fixed at construction,
 * plus a group, channel type and scope that stay null unless set later. Every FlowConnection
 * getter returns its field directly, and tagging comes from TaggerUnit.
 */
package org.gardavan.flowx.node;

import java.io.Serializable;

import org.gardavan.base.lang.TaggerUnit;

/**
 * The connection the builders create between two ports. FlowxUtils.replaceConnectionField sets
 * sourcePort and destinationPort by these field names.
 */
public class GeneralFlowConnection<T> extends TaggerUnit<Serializable> implements FlowConnection<T> {

    protected String type;

    protected String group;

    protected FlowPort<T> sourcePort;

    protected FlowPort<T> destinationPort;

    protected String channelType;

    protected String scope;

    /**
     * No argument is checked, so null ports or a null type are stored as given.
     */
    public GeneralFlowConnection(String type, FlowPort<T> sourcePort, FlowPort<T> destinationPort) {
        this.type = type;
        this.sourcePort = sourcePort;
        this.destinationPort = destinationPort;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    @Override
    public FlowPort<T> getSourcePort() {
        return sourcePort;
    }

    @Override
    public FlowPort<T> getDestinationPort() {
        return destinationPort;
    }

    @Override
    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    @Override
    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
