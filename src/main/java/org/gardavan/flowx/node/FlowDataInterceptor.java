/*
 * Link in a chain that may replace a port's data when it is read or written.
 */
package org.gardavan.flowx.node;

import org.gardavan.base.lang.ResponsibilityChain;

public interface FlowDataInterceptor<T> extends ResponsibilityChain.ChainNode {

    T interceptOnRead(FlowPort<T> port, T data);

    T interceptOnWrite(FlowPort<T> port, T data);

}
