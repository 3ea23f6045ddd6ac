/*
 * Base for the runtime flow exceptions, built on DydkRuntimeException. The loop, format,
 * endless-loop, orphan and port-mismatch types all extend it without adding anything.
 */
package org.gardavan.flowx.exception;

import org.gardavan.base.exceptions.DydkRuntimeException;

/**
 * <p>
 * 流程编排的运行时异常基类。
 * </p>
 *
 */
public class FlowxRuntimeException extends DydkRuntimeException {

    public FlowxRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public FlowxRuntimeException(String message) {
        super(message);
    }

    public FlowxRuntimeException(Throwable cause) {
        super(cause);
    }

}
