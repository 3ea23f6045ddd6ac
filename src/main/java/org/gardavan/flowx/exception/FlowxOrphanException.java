/*
 * A FlowxRuntimeException subtype that carries nothing beyond message and cause. Both are
 * forwarded unchanged by every constructor.
 */
package org.gardavan.flowx.exception;

/**
 * <p>
 * 流程编排中孤立的处理器异常
 * </p>
 * 
 *
 */
public class FlowxOrphanException extends FlowxRuntimeException {

    public FlowxOrphanException(String message, Throwable cause) {
        super(message, cause);
    }

    public FlowxOrphanException(String message) {
        super(message);
    }

    public FlowxOrphanException(Throwable cause) {
        super(cause);
    }

}
