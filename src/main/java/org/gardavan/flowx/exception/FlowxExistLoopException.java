/*
 * A distinct failure type under FlowxRuntimeException. It adds no state, so callers can tell it
 * apart only by its class and message.
 */
package org.gardavan.flowx.exception;

/**
 * <p>
 * 流程编排图存在环路逻辑的异常
 * </p>
 * 
 *
 */
public class FlowxExistLoopException extends FlowxRuntimeException {

    public FlowxExistLoopException(String message, Throwable cause) {
        super(message, cause);
    }

    public FlowxExistLoopException(String message) {
        super(message);
    }

    public FlowxExistLoopException(Throwable cause) {
        super(cause);
    }

}
