/*
 * Callback that receives each value pushed to a port.
 */
package org.gardavan.flowx.node;

public interface FlowDataListener<T> {

    void onData(T data);
}
