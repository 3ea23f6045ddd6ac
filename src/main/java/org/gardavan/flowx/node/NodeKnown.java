/*
 * Identity, typing and flag accessors shared by flow nodes.
 */
package org.gardavan.flowx.node;

import java.io.Serializable;

import org.gardavan.base.interfaces.Tagable;

public interface NodeKnown extends Tagable<Serializable> {

    String getId();

    String getName();

    String getAlias();

    String getType();

    String getVersion();

    /**
     * Nodes keeping this default all share the empty lattice, so stacking code puts them in one
     * group.
     */
    default String getLattice() {
        return "";
    }

    boolean isBreaker();

    boolean isTemplatable();

    boolean isEnabled();

}
