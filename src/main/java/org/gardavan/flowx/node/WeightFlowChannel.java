/*
 * Channel that sends each write to the single destination port returned by weightDice.dice(). The
 * dice holds each connection's destination port as a surface weighted by that connection's weight
 * tag.
 */
package org.gardavan.flowx.node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.gardavan.util.WeightDice;

public class WeightFlowChannel<T> extends AbstractFlowChannel<T> {

    public static String FLOW_CHANNEL_TYPE = "weightFlow";

    public static String ATTR_WEIGHT = "weight";

    protected List<FlowConnection<T>> toConnections = new ArrayList<FlowConnection<T>>();

    protected WeightDice weightDice = new WeightDice();

    public WeightFlowChannel(String name) {
        super(name);
    }

    @Override
    public void write(T data) {
        FlowPort flowPort = (FlowPort) weightDice.dice();
        flowPort.write(data);
    }

    @Override
    public boolean addToConnection(FlowConnection<T> flowConnection) {
        // The duplicate check runs before addSurface, so an equal connection adds neither a second
        // surface nor a second list entry.
        if (toConnections.indexOf(flowConnection) != -1) {
            return false;
        }
        weightDice.addSurface(flowConnection.getDestinationPort(),
                getWeight(flowConnection.getAllTags()));
        return toConnections.add(flowConnection);
    }

    public List<FlowConnection<T>> getToConnections() {
        return toConnections;
    }

    protected double getWeight(Map<String, Serializable> channelAttributes) {
        // The weight tag is read as a String: if absent it gives 0, non-numeric text throws
        // NumberFormatException, and a value of another type throws ClassCastException.
        String v = (String) channelAttributes.get(ATTR_WEIGHT);
        if (v == null) {
            return 0;
        }
        return Double.valueOf(v);
    }
}
