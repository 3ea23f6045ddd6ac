/*
 * Port that only holds a name, metadata and an owner: initialize, destroy, isReady, read and write
 * each throw UnsupportedOperationException, so it describes a port without moving data.
 */
package org.gardavan.flowx.node;

import org.gardavan.flowx.metadata.FlowPortMetadata;

public class DefinitionPort extends AbstractFlowPort {

    public DefinitionPort(FlowPortMetadata flowPortMetadata, FlowNode owner) {
        super(flowPortMetadata, owner);
    }

    public DefinitionPort(String name, FlowNode owner) {
        super(name, owner);
    }

    @Override
    public void initialize(FlowContext flowContext) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void destroy() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isReady() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object read() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(Object data) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void innerWrite(Object data) {
    }

}
