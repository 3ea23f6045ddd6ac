/*
 * Link from a source port to a destination port, with type, group, channel type, scope and tags.
 */
package org.gardavan.flowx.node;

import java.io.Serializable;

import org.gardavan.base.interfaces.Tagable;

public interface FlowConnection<T> extends Tagable<Serializable> {

    String getType();

    String getGroup();

    FlowPort<T> getSourcePort();

    FlowPort<T> getDestinationPort();

    String getChannelType();

    String getScope();

}
