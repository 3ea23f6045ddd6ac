/*
 * Context a port asks to build channels for its outgoing connections.
 */
package org.gardavan.flowx.node;

import java.util.List;
import java.util.Set;

public interface FlowContext {

    List<FlowChannel> createFlowChannels(Set<FlowConnection> toConnections);

}
