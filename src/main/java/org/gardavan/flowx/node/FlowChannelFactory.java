/*
 * Builds the channels that carry a port's outgoing connections.
 */
package org.gardavan.flowx.node;

import java.util.List;
import java.util.Set;

public interface FlowChannelFactory {

    List<FlowChannel> createFlowChannels(Set<FlowConnection> toConnections);

}
