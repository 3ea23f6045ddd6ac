/*
 * Output port that also remembers whether anything was written since readiness was last checked,
 * while still forwarding each write to its channels.
 */
package org.gardavan.flowx.node;

import org.gardavan.flowx.metadata.FlowPortMetadata;

public class InputPipePort<T> extends OutputPort<T> {

    protected volatile boolean isReady = false;

    public InputPipePort(FlowPortMetadata flowPortMetadata, FlowNode owner) {
        super(flowPortMetadata, owner);
    }

    public InputPipePort(String name, FlowNode owner) {
        super(name, owner);
    }

    @Override
    public synchronized boolean isReady() {
        // Checking clears the flag, so after one write the first isReady returns true and later
        // ones false until the next write.
        boolean ret = isReady;
        isReady = false;
        return ret;
    }

    protected void innerWrite(T data) {
        synchronized (this) {
            isReady = true;
        }
        super.innerWrite(data);
    }

}
