/*
 * Hands channel creation to a replaceable factory, GeneralFlowChannelFactory by default, so ports
 * initialized after setFlowChannelFactory get channels from the new factory.
 */
package org.gardavan.flowx.node;

import java.util.List;
import java.util.Set;

public class GeneralFlowContext implements FlowContext {

    protected FlowChannelFactory flowChannelFactory = new GeneralFlowChannelFactory();

    @Override
    public List<FlowChannel> createFlowChannels(Set<FlowConnection> toConnections) {
        return flowChannelFactory.createFlowChannels(toConnections);
    }

    public void setFlowChannelFactory(FlowChannelFactory flowChannelFactory) {
        this.flowChannelFactory = flowChannelFactory;
    }
}
