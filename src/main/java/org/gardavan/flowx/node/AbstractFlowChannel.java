/*
 * Holds a channel's name and rejects a null or empty name at construction.
 */
package org.gardavan.flowx.node;

import org.apache.commons.lang3.Validate;

public abstract class AbstractFlowChannel<T> implements FlowChannel<T> {

    protected String name;

    public AbstractFlowChannel(String name) {
	Validate.notEmpty(name, "name is empty!");
	this.name = name;
    }

    @Override
    public String getName() {
	return name;
    }
}
