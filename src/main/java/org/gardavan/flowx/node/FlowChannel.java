/*
 * Named outlet that spreads written data over its registered connections.
 */
package org.gardavan.flowx.node;

public interface FlowChannel<T> {
    String getName();

    void write(T data);

    boolean addToConnection(FlowConnection<T> flowConnection);

}
