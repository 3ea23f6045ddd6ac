package org.gardavan.flowx.metadata;

/**
 * <p>
 * 端口类型。
 * </p>
 * 
 *
 */
public enum PortType {
    /**
     * 穿透端口。
     */
    THROUGH,

    /**
     * 内部端口。
     */
    INTERNAL,

    /**
     * 外部端口。
     */
    EXTERNAL;
}
