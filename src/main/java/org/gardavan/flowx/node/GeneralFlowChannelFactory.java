/*
 * Sorts a port's outgoing connections into channels. Connections without a channel type, or with
 * the full-amount type, share one broadcast channel named "full". Every other group gets its own
 * channel, typed by the first connection seen in that group. Example, iterated in this order: A
 * untyped, B roundRobin in g1, C weightFlow in g1, D roundRobin in g2. The result is roundRobin g1
 * holding B and C, roundRobin g2 holding D, and full holding A.
 */
package org.gardavan.flowx.node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeneralFlowChannelFactory implements FlowChannelFactory {

    @Override
    public List<FlowChannel> createFlowChannels(Set<FlowConnection> toConnections) {
        List<FlowChannel> flowChannels = new ArrayList<FlowChannel>();
        Map<String, FlowChannel> flowChannelMap = new HashMap<String, FlowChannel>();
        FlowChannel flowChannel;
        FullAmountFlowChannel fullAmountFlowChannel = new FullAmountFlowChannel("full");
        for (FlowConnection flowConnection : toConnections) {
            if (flowConnection.getChannelType() == null
                    || flowConnection.getChannelType().equals(
                            FullAmountFlowChannel.FLOW_CHANNEL_TYPE)) {
                fullAmountFlowChannel.addToConnection(flowConnection);
                continue;
            }
            // Later connections in a group join its channel whatever their own channel type, and a
            // null group works as a map key.
            flowChannel = flowChannelMap.get(flowConnection.getGroup());
            if (flowChannel == null) {
                flowChannel = createFlowChannel(flowConnection.getChannelType(),
                        flowConnection.getGroup());
                flowChannelMap.put(flowConnection.getGroup(), flowChannel);
                flowChannels.add(flowChannel);
            }
            flowChannel.addToConnection(flowConnection);
        }
        // The broadcast channel goes last and only when non-empty, so an empty set of connections
        // yields an empty list.
        if (fullAmountFlowChannel.toConnections.size() > 0) {
            flowChannels.add(fullAmountFlowChannel);
        }
        return flowChannels;
    }

    protected FlowChannel createFlowChannel(String flowChannelType, String name) {
        if (flowChannelType.equals(FullAmountFlowChannel.FLOW_CHANNEL_TYPE)) {
            return new FullAmountFlowChannel(name);
        } else if (flowChannelType.equals(WeightFlowChannel.FLOW_CHANNEL_TYPE)) {
            return new WeightFlowChannel(name);
        } else if (flowChannelType.equals(RoundRobinFlowChannel.FLOW_CHANNEL_TYPE)) {
            return new RoundRobinFlowChannel(name);
        } else {
            // An unknown channel type aborts the whole createFlowChannels call.
            throw new IllegalArgumentException(String.format("Invalid channel type '%s'",
                    flowChannelType));
        }
    }

}
