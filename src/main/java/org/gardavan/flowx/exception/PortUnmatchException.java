/*
 * A subclass of FlowxRuntimeException that holds no state of its own. Each constructor just
 * forwards message and cause.
 */
package org.gardavan.flowx.exception;

/**
 * <p>
 * 流程图端口不匹配异常
 * </p>
 * 
 *
 */
public class PortUnmatchException extends FlowxRuntimeException {

    public PortUnmatchException(String message, Throwable cause) {
        super(message, cause);
    }

    public PortUnmatchException(String message) {
        super(message);
    }

    public PortUnmatchException(Throwable cause) {
        super(cause);
    }

}
