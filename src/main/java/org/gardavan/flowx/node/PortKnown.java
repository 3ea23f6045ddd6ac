/*
 * Identity and typing accessors shared by flow ports, each of which can also be tagged with
 * serializable values.
 */
package org.gardavan.flowx.node;

import java.io.Serializable;

import org.gardavan.base.interfaces.Tagable;
import org.gardavan.flowx.metadata.PortType;

public interface PortKnown extends Tagable<Serializable> {

    String ANY_DATA_TYPE = "/";

    String getUniqueId();

    String getName();

    String getAlias();

    PortType getType();

    String getFlowDataType();

    String getFlowMeta();

    boolean isOption();
}
