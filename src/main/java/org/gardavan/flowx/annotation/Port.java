package org.gardavan.flowx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.gardavan.flowx.metadata.PortType;

/**
 * <p>
 * 流程节点端口注解。
 * </p>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Port {
    /**
     * 获取端口名称，在单端口为默认端口。
     *
     * <p>
     * 端口名称作为流程逻辑连接的标识符，同一个流程的不同节点的端口可根据需要允许同名。但为了便于建模及追踪，建议不同端口尽量名称不同。
     * </p>
     *
     * @return 端口名称
     */
    String name();

    /**
     * 获取端口类型。
     *
     * @return 端口类型
     */
    PortType type() default PortType.THROUGH;

    /**
     * 获取端口吞吐的流程数据类型。
     *
     * @return 流程数据类型
     */
    String flowDataType();

    /**
     * 获取流程元数据标识。用于描述流程端口传递的数据的内容结构信息，主要便于外界可以通过结构信息直接对访问流程数据进行访问。比如 xml,json,yaml以及表格数据
     * csv等。框架内部定义了 {@code text/plain} 表示简单文本数据，{@code mix/undetermined}
     * 表示未确定的传递数据。也可以使用标准的媒体类型定义，
     * 并可以附上数据编码集类型参数， 比如 {@code text/xml;charset=UTF-8}，{@code text/plain;charset=UTF-8}，{@code
     * text/csv;header=present;charset=UTF-8}， {@code application/json;charset=UTF-8}等，附加参数
     * {@code charset} 用于指明数据编码集类型，{@code header=present} 表示首行为字段名。
     *
     * @return 流程元数据标识
     */
    String flowMeta() default "";

    /**
     * 连接数量限制。
     *
     * @return -1 为同结构可连接多个，其余正数不可超出该连接数目。
     */
    int connectionLimit() default -1;

    /**
     * 获取节点使用的格序，注意必须是框架容器管理，且可复用，一般为类型级绑定，实例绑定参考另行处理。
     *
     * @return 格序
     */
    String lattice() default "";

    /**
     * 是否可选。
     *
     * @return true 为可选
     */
    boolean option() default false;

    /**
     * 是否可扩展。
     *
     * @return true 为可扩展
     */
    boolean extendable() default false;

    /**
     * 是否可见，设计出这个端口主要用于某些情况需要手工设置才可见，比如变参收集型，未满足一定数量前部可见，而满足数量要求后部可见。
     *
     * @return 可见性设置
     */
    String visiable() default "";

    /**
     * 端口标签，可用于描述端口说明。
     *
     * @return 端口标签
     */
    TagPair[] tags() default {};
}
