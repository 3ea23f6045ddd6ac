/*
 * Broadcast channel: each write goes to the destination port of every connection, in the order the
 * connections were added.
 */
package org.gardavan.flowx.node;

import java.util.ArrayList;
import java.util.List;

public class FullAmountFlowChannel<T> extends AbstractFlowChannel<T> {

    public static String FLOW_CHANNEL_TYPE = "fullAmount";

    protected List<FlowConnection<T>> toConnections = new ArrayList<FlowConnection<T>>();

    public FullAmountFlowChannel(String name) {
        super(name);
    }

    @Override
    public void write(T data) {
        for (FlowConnection toConnection : toConnections) {
            toConnection.getDestinationPort().write(data);
        }
    }

    public boolean addToConnection(FlowConnection<T> flowConnection) {
        // indexOf compares with equals, so an equal connection is not added a second time and
        // false is returned.
        if (toConnections.indexOf(flowConnection) != -1) {
            return false;
        }
        return toConnections.add(flowConnection);
    }

    public List<FlowConnection<T>> getToConnections() {
        return toConnections;
    }

}
