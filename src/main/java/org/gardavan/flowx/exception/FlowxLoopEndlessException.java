/*
 * A stateless subclass of FlowxRuntimeException. A handler that catches FlowxRuntimeException also
 * receives this type, since it only passes through message and cause.
 */
package org.gardavan.flowx.exception;

/**
 * <p>
 * 流程循环不能结束异常。
 * </p>
 * 
 *
 */
public class FlowxLoopEndlessException extends FlowxRuntimeException {

    public FlowxLoopEndlessException(String message, Throwable cause) {
        super(message, cause);
    }

    public FlowxLoopEndlessException(String message) {
        super(message);
    }

    public FlowxLoopEndlessException(Throwable cause) {
        super(cause);
    }

}
