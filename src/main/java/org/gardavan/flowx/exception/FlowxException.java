/*
 * Root of the flow exceptions, built on DydkException. Each constructor hands its message and
 * cause to the parent unchanged.
 */
package org.gardavan.flowx.exception;

import org.gardavan.base.exceptions.DydkException;

/**
 * <p>
 * 流程编排的检查异常基类。
 * </p>
 *
 */
public class FlowxException extends DydkException {
    public FlowxException(String message, Throwable cause) {
        super(message, cause);
    }

    public FlowxException(String message) {
        super(message);
    }

    public FlowxException(Throwable cause) {
        super(cause);
    }

}
