package org.gardavan.flowx.exception;

/**
 * <p>
 * 流程端口连接异常
 * </p>
 *
 */
public class PortConnectionException extends FlowxRuntimeException {

    /**
     * Extends FlowxRuntimeException; thrown when required ports are only partly connected or a
     * port's connection limit is exceeded.
     */
    public PortConnectionException(String message) {
        super(message);
    }

}
