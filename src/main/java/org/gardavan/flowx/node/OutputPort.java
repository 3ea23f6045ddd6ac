/*
 * Sending end of a node: it is never ready and cannot be read, and each written value is handed to
 * every channel built for its outgoing connections, in list order.
 */
package org.gardavan.flowx.node;

import java.util.ArrayList;
import java.util.List;

import org.gardavan.flowx.metadata.FlowPortMetadata;

public class OutputPort<T> extends AbstractFlowPort<T> {

    protected List<FlowChannel> toFlowChannels = new ArrayList<FlowChannel>();

    public OutputPort(FlowPortMetadata flowPortMetadata, FlowNode owner) {
        super(flowPortMetadata, owner);
    }

    public OutputPort(String name, FlowNode owner) {
        super(name, owner);
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public T read() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void innerWrite(T data) {
        for (FlowChannel flowChannel : toFlowChannels) {
            flowChannel.write(data);
        }
    }

    @Override
    public void initialize(FlowContext flowContext) {
        // Channels are built here from the connections registered so far; before this the list is
        // empty, so writes reach nothing.
        toFlowChannels = flowContext.createFlowChannels(toConnections);
    }

    @Override
    public void destroy() {
    }
}
