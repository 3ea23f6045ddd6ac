/*
 * Base link in a chain of interceptors that may replace data as a port reads or writes it.
 */
package org.gardavan.flowx.node;

import org.gardavan.base.lang.ResponsibilityChain;

public abstract class AbstractFlowDataInterceptor<T> implements
	FlowDataInterceptor<T> {

    protected FlowDataInterceptor<T> next;

    /**
     * A non-null result from this link ends the chain and is returned. On null, the original data
     * goes to the next link. When there is no next link, the data comes back unchanged, so a link
     * can never turn the data into null.
     */
    @Override
    public T interceptOnRead(FlowPort<T> flowPort, T data) {
	T result = innerInterceptOnRead(flowPort, data);
	if (result != null) {
	    return result;
	}
	if (next != null) {
	    return next.interceptOnRead(flowPort, data);
	}
	return data;
    }

    protected abstract T innerInterceptOnRead(FlowPort<T> flowPort, T data);

    @Override
    public T interceptOnWrite(FlowPort<T> flowPort, T data) {
	T result = innerInterceptOnWrite(flowPort, data);
	if (result != null) {
	    return result;
	}
	if (next != null) {
	    return next.interceptOnWrite(flowPort, data);
	}
	return data;
    }

    protected abstract T innerInterceptOnWrite(FlowPort<T> flowPort, T data);

    public ResponsibilityChain.ChainNode getNext() {
	return next;
    }

    @SuppressWarnings("unchecked")
    public ResponsibilityChain.ChainNode setNext(ResponsibilityChain.ChainNode next) {
	ResponsibilityChain.ChainNode old = this.next;
	this.next = (FlowDataInterceptor<T>) next;
	return old;
    }

}
