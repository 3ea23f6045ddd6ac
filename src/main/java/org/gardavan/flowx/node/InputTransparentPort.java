/*
 * Unbuffered input port: each written value goes straight to its listener on the writer's thread,
 * so the port is never ready and cannot be read.
 */
package org.gardavan.flowx.node;

import org.gardavan.flowx.metadata.FlowPortMetadata;

public class InputTransparentPort<T> extends AbstractFlowPort<T> {

    protected FlowDataListener<T> dataListener;

    public InputTransparentPort(FlowPortMetadata flowPortMetadata, FlowNode owner) {
        super(flowPortMetadata, owner);
    }

    public InputTransparentPort(String name, FlowNode owner) {
        super(name, owner);
    }

    public void setFlowDataListener(FlowDataListener<T> dataListener) {
        this.dataListener = dataListener;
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
        dataListener.onData(data);
    }

    @Override
    public void initialize(FlowContext flowContext) {

    }

    @Override
    public void destroy() {

    }
}
