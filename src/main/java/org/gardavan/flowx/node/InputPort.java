/*
 * Buffers written values in an unbounded first-in first-out list and hands them out one at a time
 * to readers, which block until a value arrives. The list doubles as the lock and wait/notify
 * monitor shared by isReady, read and innerWrite. Each value read passes through the interceptor
 * chain, when one is set, before it is returned.
 */
package org.gardavan.flowx.node;

import java.util.LinkedList;
import java.util.List;

import org.gardavan.flowx.exception.FlowxRuntimeException;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputPort<T> extends AbstractFlowPort<T> {

    private static Logger logger = LoggerFactory.getLogger(InputPort.class);

    protected List<T> dataSet = new LinkedList<T>();

    public InputPort(FlowPortMetadata flowPortMetadata, FlowNode owner) {
        super(flowPortMetadata, owner);
    }

    public InputPort(String name, FlowNode owner) {
        super(name, owner);
    }

    @Override
    public boolean isReady() {
        synchronized (dataSet) {
            if (dataSet.size() > 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public T read() {
        synchronized (dataSet) {
            if (dataSet.size() > 0) {
                T data = dataSet.remove(0);
                if (interceptorHead != null) {
                    data = interceptorHead.interceptOnRead(this, data);
                }
                return data;
            }
            // The loop re-checks after each wakeup, so a spurious wakeup or another reader taking
            // the element just sends it back to waiting. An interrupt ends the wait with
            // FlowxRuntimeException and leaves the thread's interrupt flag set.
            while (dataSet.size() == 0) {
                try {
                    dataSet.wait();
                } catch (InterruptedException e) {
                    logger.warn("TransIn port event wait failed!", e);
                    Thread.currentThread().interrupt();
                    throw new FlowxRuntimeException("TransIn port event wait failed!", e);
                }
            }
            T data = dataSet.remove(0);
            if (interceptorHead != null) {
                data = interceptorHead.interceptOnRead(this, data);
            }
            return data;
        }
    }

    @Override
    protected void innerWrite(T data) {
        // The value is queued unchanged, and notifyAll wakes every blocked reader; each re-checks
        // the list, and any that finds it empty again goes back to waiting.
        synchronized (dataSet) {
            dataSet.add(data);
            dataSet.notifyAll();
        }
    }

    @Override
    public void initialize(FlowContext flowContext) {
    }

    @Override
    public void destroy() {
    }
}
