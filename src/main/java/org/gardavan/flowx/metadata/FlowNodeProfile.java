package org.gardavan.flowx.metadata;

import java.util.LinkedList;
import java.util.List;

import org.gardavan.base.lang.TaggerUnit;
import org.gardavan.configx.parameter.GroupParameter;

/**
 * <P>
 * 流程节点概要。
 * </p>
 * 
 *
 */
public class FlowNodeProfile extends TaggerUnit<String> {

    /**
     * 名称。
     * <p>
     * 建议为其类全名。方便通过配置反处理器实例。
     * </p>
     */
    private String name;

    /**
     * 别名。
     * <p>
     * 用于更具体形象表示该处理器。
     * </p>
     */
    private String alias;

    /**
     * 节点的类型。
     * <p>
     * 全局唯一，当前节点为上位容器，参考边框图（BorderLayout），属于容器的南，西，北，东，以及中间位置，因而有
     * {@code H_MIDDLE}，{@code V_MIDDLE}，{@code N_BORDER}，{@code S_BORDER}，{@code
     * E_BORDER}，{@code W_BORDER}。
     * </p>
     */
    private String type;

    /**
     * 节点的类名。
     */
    private String clazz;

    /**
     * 版本号。
     * <p>
     * 流程图统一的版本。
     * </p>
     */
    private String version;

    /**
     * 原子性。
     * <p>
     * 若为 {@code true} true，即不可分。即无论内置多少子处理器，整体看仅仅是一个处理器。 若为 {@code false}，会处理子处理器。
     * </p>
     */
    private boolean atom = true;

    /**
     * 栈处理模式。
     */
    private boolean stackMode = false;

    /**
     * 熔断。
     * <p>
     * 若为 {@code true}，若处于无效或不可用环境下时仅拒绝执行。可用于控制流程跳转，错误处理等场合，确保这些流程不会被忽略。
     * </p>
     */
    private boolean breaker = false;

    /**
     * 是否为模板节点。
     * <p>
     * 被模板节点仅仅表示其可以被当作模板被激活流程继续使用（从外部涵拷贝而来的），不能直接作为当前激活流程的处理器， 否则抛出异常。
     * </p>
     */
    private boolean templatable = false;

    /**
     * 副本数量。
     */
    private int replica = 0;

    /**
     * 默认参数。
     */
    private GroupParameter parameters;

    /**
     * 使用的格序，注意必须是框架容器管理，且可复用，一般为类型级绑定，实例绑定参考另行处理。
     */
    private String[] lattices = new String[0];

    /**
     * 输入端口。
     */
    private List<FlowPortProfile> inputPorts = new LinkedList<FlowPortProfile>();

    /**
     * 输出端口。
     */
    private List<FlowPortProfile> outputPorts = new LinkedList<FlowPortProfile>();

    /**
     * Leaves parameters null and the port lists and lattices empty.
     */
    public FlowNodeProfile() {
    }

    /**
     * A null argument throws NullPointerException on the first field read.
     */
    public FlowNodeProfile(FlowNodeProfile flowNodeProfile) {
        this.name = flowNodeProfile.name;
        this.alias = flowNodeProfile.alias;
        this.type = flowNodeProfile.type;
        this.clazz = flowNodeProfile.clazz;
        this.version = flowNodeProfile.version;
        this.atom = flowNodeProfile.atom;
        this.stackMode = flowNodeProfile.stackMode;
        this.breaker = flowNodeProfile.breaker;
        this.templatable = flowNodeProfile.templatable;
        this.replica = flowNodeProfile.replica;
        this.lattices = flowNodeProfile.lattices.clone();
        // The same GroupParameter object is shared with the source, so changing it through either
        // profile affects both.
        this.parameters = flowNodeProfile.parameters;
        // Ports go into this profile's own lists, so later adds or removals do not reach the
        // source, though the port objects are shared.
        inputPorts.addAll(flowNodeProfile.inputPorts);
        outputPorts.addAll(flowNodeProfile.outputPorts);
    }

    /**
     * 获取名称。参看 {@link FlowNodeProfile#name}。
     *
     * @return 名称
     */
    public String getName() {
        return name;
    }

    /**
     * 设置名称。
     *
     * @param name 名称
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 获取别名。参看 {@link FlowNodeProfile#alias}。
     *
     * @return 别名
     */
    public String getAlias() {
        return alias;
    }

    /**
     * 设置别名。参看 {@link #getAlias()}。
     *
     * @param alias 别名
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * 获取类型。
     *
     * @return 类型
     */
    public String getType() {
        return type;
    }

    /**
     * 设置类型。
     *
     * @param type 类型
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * 获取类名。
     *
     * @return 类名
     */
    public String getClazz() {
        return clazz;
    }

    /**
     * 设置类名。
     *
     * @param clazz 类名
     */
    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    /**
     * 获取版本号。
     *
     * @return 版本号
     */
    public String getVersion() {
        return version;
    }

    /**
     * 设置版本号。
     *
     * @param version 版本号
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * 是否为原子性的处理器。
     *
     * @return true 为原子性的处理器，其余为 false
     */
    public boolean isAtom() {
        return atom;
    }

    /**
     * 设置原子性。参看 {@link #isAtom()}。
     *
     * @param atom true 为原子性的处理器，其余为 false
     */
    public void setAtom(boolean atom) {
        this.atom = atom;
    }

    /**
     * 获取栈模式。
     *
     * @return 栈模式
     */
    public boolean isStackMode() {
        return stackMode;
    }

    /**
     * 设置栈模式。
     *
     * @param stackMode 栈模式
     */
    public void setStackMode(boolean stackMode) {
        this.stackMode = stackMode;
    }

    /**
     * 是否熔断。参看 {@link FlowNodeProfile#breaker}。
     *
     * @return true 为熔断，其余为 false
     */
    public boolean isBreaker() {
        return this.breaker;
    }

    /**
     * 设置是否熔断。参看 {@link #isBreaker()}。
     *
     * @param breaker true 为熔断，其余为 false
     */
    public void setBreaker(boolean breaker) {
        this.breaker = breaker;
    }

    /**
     * 是否为模板节点。
     *
     * @return 若 true 则表示模板节点，其余为 false
     */
    public boolean isTemplatable() {
        return templatable;
    }

    /**
     * 设置是否为模板节点。参考 {@link #isTemplatable()} 。
     *
     * @param templatable 若 true 则表示模板节点，其余为 false
     */
    public void setTemplatable(boolean templatable) {
        this.templatable = templatable;
    }

    /**
     * 获取副本数量。
     *
     * @return 副本数量
     */
    public int getReplica() {
        return replica;
    }

    /**
     * 设置副本数量。
     *
     * @param replica 副本数量
     */
    public void setReplica(int replica) {
        this.replica = replica;
    }

    /**
     * 获取默认参数。
     *
     * @return 默认参数
     */
    public GroupParameter getParameters() {
        return parameters;
    }

    /**
     * 设置默认参数。参看 {@link #getParameters()}。
     *
     * @param parameters 默认参数
     */
    public void setParameters(GroupParameter parameters) {
        this.parameters = parameters;
    }

    /**
     * 获取使用的格序，注意必须是框架容器管理，且可复用，一般为类型级绑定，实例绑定参考另行处理。
     *
     * @return 格序
     */
    public String[] getLattices() {
        return lattices;
    }

    /**
     * 设置使用的格序，注意必须是框架容器管理，且可复用，一般为类型级绑定，实例绑定参考另行处理。参看 {@link #getLattices()}。
     *
     * @param lattices 格序
     */
    public void setLattices(String[] lattices) {
        // Null becomes an empty array, so getLattices never returns null.
        if (lattices == null) {
            lattices = new String[0];
        }
        this.lattices = lattices;
    }

    public List<FlowPortProfile> getInputPorts() {
        return inputPorts;
    }

    /**
     * Null is stored as is here and in setOutputPorts, so the port getters can then return null.
     */
    public void setInputPorts(List<FlowPortProfile> inputPorts) {
        this.inputPorts = inputPorts;
    }

    public List<FlowPortProfile> getOutputPorts() {
        return outputPorts;
    }

    public void setOutputPorts(List<FlowPortProfile> outputPorts) {
        this.outputPorts = outputPorts;
    }
}
