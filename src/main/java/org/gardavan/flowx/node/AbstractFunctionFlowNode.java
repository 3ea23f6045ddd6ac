/*
 * Base for nodes that turn each incoming value into one outgoing value on the writing thread.
 * Every input port is a transparent port wired to one shared listener, whose onData calls handle,
 * and handle runs innerHandle before passing its result to write.
 */
package org.gardavan.flowx.node;

import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;

public abstract class AbstractFunctionFlowNode<T> extends AbstractFlowNode<T> {

    /**
     * Set when the first input port is created, which happens inside the superclass constructor,
     * before a field initializer here would run.
     */
    protected FlowDataListener<T> dataListener;

    public AbstractFunctionFlowNode(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
            FlowContext flowContext) {
        super(flowNodeMetadata, parent, flowContext);
    }

    public AbstractFunctionFlowNode(String id, FlowNode parent, FlowContext flowContext) {
        super(id, parent, flowContext);
    }

    @Override
    protected FlowPort createInputPort(FlowPortMetadata portMetadata) {
        if (dataListener == null) {
            // One listener is created for the first port and reused, so values from every input
            // port end in the same handle.
            dataListener = new InnerFlowDataListener<T>();
        }
        InputTransparentPort<T> inputPort = new InputTransparentPort<T>(portMetadata, this);
        inputPort.setFlowDataListener(dataListener);
        return inputPort;
    }

    protected void handle(T data) {
        data = innerHandle(data);
        write(data);
    }

    /**
     * Subclasses supply the transformation, and whatever it returns, null included, is passed to
     * write.
     */
    protected abstract T innerHandle(T data);

    public class InnerFlowDataListener<D> implements FlowDataListener<D> {

        @Override
        public void onData(D data) {
            // The cast to T is unchecked, so data of the wrong type fails only where innerHandle
            // uses it.
            handle((T) data);
        }

    }
}
