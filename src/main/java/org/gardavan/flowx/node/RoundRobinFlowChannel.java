/*
 * Channel that sends each write to exactly one connection, cycling through them in order of the
 * destination owner node's id, compared as strings.
 */
package org.gardavan.flowx.node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RoundRobinFlowChannel<T> extends AbstractFlowChannel<T> {

    public static String FLOW_CHANNEL_TYPE = "roundRobin";

    protected List<FlowConnection<T>> toConnections = new ArrayList<FlowConnection<T>>();

    protected boolean sorted = false;

    protected int ordinal = 0;

    public RoundRobinFlowChannel(String name) {
        super(name);
    }

    @Override
    public void write(T data) {
        // Sorting is put off until the first write after any addition, so connections may be added
        // in any order.
        if (!sorted) {
            sortConnections();
            sorted = true;
        }
        FlowConnection flowConnection = toConnections.get(ordinal);
        flowConnection.getDestinationPort().write(data);
        // Example: owners c, a, b sort to a, b, c, and writes go to a, b, c, a. An addition
        // re-sorts but keeps ordinal, so the next write goes to whatever now sits at that index.
        // With no connections, get throws IndexOutOfBoundsException.
        ordinal = (ordinal + 1) % toConnections.size();
    }

    protected void sortConnections() {
        Collections.sort(toConnections, new Comparator<FlowConnection<T>>() {

            @Override
            public int compare(FlowConnection<T> o1, FlowConnection<T> o2) {
                String destOpId1 = o1.getDestinationPort().getOwner().getId();
                String destOpId2 = o2.getDestinationPort().getOwner().getId();
                return destOpId1.compareTo(destOpId2);
            }

        });
    }

    public boolean addToConnection(FlowConnection<T> flowConnection) {
        if (toConnections.indexOf(flowConnection) != -1) {
            return false;
        }
        sorted = false;
        return toConnections.add(flowConnection);
    }

    public List<FlowConnection<T>> getToConnections() {
        return toConnections;
    }

}
