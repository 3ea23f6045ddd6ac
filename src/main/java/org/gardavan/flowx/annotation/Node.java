package org.gardavan.flowx.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * 流程图节点元数据注解，可用于修饰处理器派生类，主要用于注册到资源管理器。
 * </p>
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Node {
    /**
     * 获取节点名称，全局唯一，建议采用反写全类名。
     *
     * @return 节点名称
     */
    String name();

    /**
     * 节点别名，用于在界面呈现或自动生成的模型结构中标识节点。
     *
     * @return 节点别名，默认为空，为空的则使用节点名称替代
     */
    String alias() default "";

    /**
     * 节点类型，全局唯一，当前节点是容器，参考边框图（BorderLayout），属于容器的南，西，北，东，以及中间位置，因而有 {@code H_MIDDLE}，{@code
     * V_MIDDLE}，{@code N_BORDER}，{@code S_BORDER}，{@code E_BORDER}，{@code W_BORDER}。
     *
     * @return 节点类型
     */
    String type();

    /**
     * 获取版本号。
     *
     * @return 节点版本号
     */
    String version();

    /**
     * 是否原子节点。
     * <p>
     * 在复合结构中，当 {@code atom} 为 {@code true} 时，仅当前节点在执行过程中，其输入节点无法获得执行指令。 否则，输入节点也无法获得执行指令。
     * </p>
     *
     * @return true 为原子节点，否则为 false
     */
    boolean atom() default true;

    /**
     * 节点标签，可用于描述节点说明，节点定义者及当前版本修订内容。
     *
     * @return 节点标签
     */
    TagPair[] tags() default {};

    /**
     * 是否必须保留。
     * <p>
     * 若为 {@code true}，若处于无效或不可用环境下时仅拒绝执行。可用于控制流程跳转，错误处理等场合，确保这些流程不会被忽略。
     * </p>
     *
     * @return true 为必须保留，否则为 false
     */
    boolean breaker() default false;

    /**
     * 是否节点模板。
     * <p>
     * 相互独立的模板节点一起获取到节点定义库绑定的资源管理器时，会将每个模板节点同时装载。 但模板节点只能作为 {@code *.fnd}
     * 流程定义文件的模板被应用，不会被作为可被执行的流程逻辑节点。
     * </p>
     *
     * @return true 为可作为模板节点的，否则为 false
     */
    boolean templatable() default false;

    /**
     * 节点的执行副本数量。
     *
     * @return 副本数量
     */
    int replica() default 0;

    /**
     * 获取节点的输入端口。
     *
     * @return 输入端口元数据集合
     */
    Port[] inputPorts();

    /**
     * 获取节点的输出端口。
     *
     * @return 输出端口元数据集合
     */
    Port[] outputPorts();

    /**
     * 获取节点的默认参数定义。
     *
     * @return 参数元数据集合
     */
    String parameters() default "";

    /**
     * 获取节点使用的格序，注意必须是框架容器管理，且可复用，一般为类型级绑定，实例绑定参考另行处理。
     *
     * @return 格序
     */
    String[] lattices() default {};
}
