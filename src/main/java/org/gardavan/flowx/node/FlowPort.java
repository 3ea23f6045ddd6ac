/*
 * Contract of a port owned by one node. It records incoming and outgoing connections and derives
 * the ports and nodes at their other ends. It moves data by write, read and flush, offers a
 * readiness check, and takes interceptors either appended or inserted at an index.
 */
package org.gardavan.flowx.node;

import java.util.Set;

public interface FlowPort<T> extends PortKnown {

    void initialize(FlowContext flowContext);

    void destroy();

    boolean isExistLoop();

    void setExistLoop(boolean existLoop);

    FlowNode getOwner();

    boolean addFromConnection(FlowConnection<T> flowConnection);

    boolean hasFromConnections();

    Set<FlowConnection> getFromConnections();

    Set<FlowPort> getFromPorts();

    Set<FlowNode> getFroms();

    boolean addToConnection(FlowConnection<T> flowConnection);

    boolean hasToConnections();

    Set<FlowConnection> getToConnections();

    Set<FlowPort> getToPorts();

    Set<FlowNode> getTos();

    boolean isReady();

    T read();

    void write(T data);

    void flush();

    void addInterceptor(int index, FlowDataInterceptor<T> interceptor);

    void addInterceptor(FlowDataInterceptor<T> interceptor);

    void removeInterceptor(FlowDataInterceptor<T> interceptor);

}
