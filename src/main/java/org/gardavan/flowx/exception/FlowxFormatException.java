/*
 * A subclass of FlowxRuntimeException with no fields of its own. Its three constructors only
 * forward message and cause.
 */
package org.gardavan.flowx.exception;

/**
 * <p>
 * 流程图格式异常。
 * </p>
 * 
 *
 */
public class FlowxFormatException extends FlowxRuntimeException {

    public FlowxFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public FlowxFormatException(String message) {
        super(message);
    }

    public FlowxFormatException(Throwable cause) {
        super(cause);
    }

}
