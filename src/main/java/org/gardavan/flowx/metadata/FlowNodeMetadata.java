package org.gardavan.flowx.metadata;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.gardavan.base.lang.TaggerUnit;
import org.gardavan.configx.parameter.GroupParameter;

/**
 * <p>
 * 流程节点元数据。
 * </p>
 * 
 *
 */
public class FlowNodeMetadata extends TaggerUnit<String> implements VizDefinable, Cloneable {
    /**
     * id。
     * <p>
     * 流程内唯一逻辑编码。
     * </p>
     */
    private String id;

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
     * 版本号。
     * <p>
     * 流程图统一的版本。
     * </p>
     */
    private String version;

    /**
     * 执行副本数量。<br>
     */
    private int replica = 0;

    /**
     * 格序，注意必须是框架容器管理，且可复用，一般为类型级绑定，实例绑定参考另行处理。
     */
    private String lattice;

    /**
     * 位置坐标的 x 坐标值。
     */
    private int x = 0;

    /**
     * 位置坐标的 y 坐标值。
     */
    private int y = 0;

    /**
     * 位置的宽度。
     */
    private int width = 0;

    /**
     * 位置的高度。
     */
    private int height = 0;

    /**
     * 备注。
     */
    private String note;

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
     * 处理器组件激活状态。
     * <p>
     * 若为 {@code true} 则激活，否则为未激活。
     * </p>
     */
    private boolean enabled = true;

    /**
     * 默认参数。
     */
    private GroupParameter parameters = new GroupParameter();

    /**
     * 使用的格序，注意必须是框架容器管理，且可复用，一般为类型级绑定，实例绑定参考另行处理。
     */
    private String[] lattices = new String[0];

    /**
     * 父处理器。
     */
    private FlowNodeMetadata parent;

    /**
     * 子处理器。
     */
    private List<FlowNodeMetadata> children = new LinkedList<FlowNodeMetadata>();

    /**
     * 输入端口。
     */
    private List<FlowPortMetadata> inputPorts = new LinkedList<FlowPortMetadata>();

    /**
     * 输出端口。
     */
    private List<FlowPortMetadata> outputPorts = new LinkedList<FlowPortMetadata>();

    /**
     * 连接。
     */
    private List<ConnectionMetadata> connections = new LinkedList<ConnectionMetadata>();

    /**
     * The id is trimmed and the name is not; alias starts out equal to name until setAlias changes
     * it.
     */
    public FlowNodeMetadata(String id, String name) {
        Validate.notEmpty(id, "id is empty!");
        Validate.notEmpty(name, "name is empty!");
        this.id = id.trim();
        this.name = name;
        this.alias = name;
    }

    /**
     * 获取id。
     *
     * @return id
     */
    public String getId() {
        return id;
    }

    /**
     * 获取名称。参看 {@link FlowNodeMetadata#name}。
     *
     * @return 名称
     */
    public String getName() {
        return name;
    }

    /**
     * 获取别名。参看 {@link FlowNodeMetadata#alias}。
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
     * 获取处理器的执行副本数量。
     *
     * @return 副本数量
     */
    public int getReplica() {
        return replica;
    }

    /**
     * 设置处理器的执行副本数量。
     *
     * @param replica 副本数量
     */
    public void setReplica(int replica) {
        this.replica = replica;
    }

    /**
     * 获取格序，注意必须是框架容器管理，且可复用，一般为类型级绑定，实例绑定参考另行处理。
     *
     * @return 格序，注意必须是框架容器管理，且可复用，一般为类型级绑定，实例绑定参考另行处理
     */
    public String getLattice() {
        return lattice;
    }

    /**
     * 设置格序，注意必须是框架容器管理，且可复用，一般为类型级绑定，实例绑定参考另行处理。参看 {@link #getLattice()}。
     *
     * @param lattice 格序
     */
    public void setLattice(String lattice) {
        this.lattice = lattice;
    }

    /**
     * 获取位置坐标的 x 坐标值。
     *
     * @return 位置坐标的 x 坐标值
     */
    public int getX() {
        return x;
    }

    /**
     * 设置位置坐标的 x 坐标值。
     *
     * @param x 位置坐标的 x 坐标值
     */
    public void setX(int x) {
        this.x = x;
    }

    /**
     * 获取位置坐标的 y 坐标值。
     *
     * @return 位置坐标的 y 坐标值
     */
    public int getY() {
        return y;
    }

    /**
     * 设置位置坐标的 y 坐标值。
     *
     * @param y 位置坐标的 y 坐标值
     */
    public void setY(int y) {
        this.y = y;
    }

    /**
     * 获取位置的宽度。
     *
     * @return 位置的宽度
     */
    public int getWidth() {
        return width;
    }

    /**
     * 设置位置的宽度。
     *
     * @param width 位置的宽度
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * 获取位置的高度。
     *
     * @return 位置的高度
     */
    public int getHeight() {
        return height;
    }

    /**
     * 设置位置的高度。
     *
     * @param height 位置的高度
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * 获取备注。
     *
     * @return 备注
     */
    public String getNote() {
        return note;
    }

    /**
     * 设置备注。
     *
     * @param note 备注
     */
    public void setNote(String note) {
        this.note = note;
    }

    /**
     * 是否熔断。参看 {@link FlowNodeMetadata#breaker}。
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
     * 获取处理器组件是否激活。
     *
     * @return 若 true 则激活，其余为 false
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 设置处理器组件是否激活。参考 {@link #isEnabled()} 。
     *
     * @param enabled 若 true 则激活，其余为 false
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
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
        // Unlike the list and array setters, null is stored as is, so getParameters can then
        // return null.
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

    /**
     * 获取父处理器。<br>
     *
     * @return 父处理器
     */
    public FlowNodeMetadata getParent() {
        return parent;
    }

    /**
     * 设置父处理器。<br>
     *
     * @param parent 父处理器
     */
    public void setParent(FlowNodeMetadata parent) {
        this.parent = parent;
    }

    /**
     * 获取子处理器。
     *
     * @return 子处理器
     */
    public List<FlowNodeMetadata> getChildren() {
        return children;
    }

    /**
     * 设置子处理器。参看 {@link #getChildren()}。
     *
     * @param children 子处理器
     */
    public void setChildren(List<FlowNodeMetadata> children) {
        // Null becomes an empty list here and in the other list setters, so loops over children,
        // ports and connections never meet null.
        if (children == null) {
            children = new LinkedList<FlowNodeMetadata>();
        }
        this.children = children;
    }

    /**
     * Returns the stored list itself; adding or removing through it changes this node.
     */
    public List<FlowPortMetadata> getInputPorts() {
        return inputPorts;
    }

    public void setInputPorts(List<FlowPortMetadata> inputPorts) {
        if (inputPorts == null) {
            inputPorts = new LinkedList<FlowPortMetadata>();
        }
        this.inputPorts = inputPorts;
    }

    /**
     * 获取输入端口
     *
     * @param portName 端口名
     * @return 输入端口
     */
    public FlowPortMetadata getInputPort(String portName) {
        // Port names are never null, so a null portName just finds nothing; the first port with
        // the name wins and null means no match.
        for (FlowPortMetadata inputPort : inputPorts) {
            if (inputPort.getName().equals(portName)) {
                return inputPort;
            }
        }
        return null;
    }

    public List<FlowPortMetadata> getOutputPorts() {
        return outputPorts;
    }

    public void setOutputPorts(List<FlowPortMetadata> outputPorts) {
        if (outputPorts == null) {
            outputPorts = new LinkedList<FlowPortMetadata>();
        }
        this.outputPorts = outputPorts;
    }

    /**
     * 获取输出端口
     *
     * @param portName 端口名
     * @return 输出端口
     */
    public FlowPortMetadata getOutputPort(String portName) {
        for (FlowPortMetadata outputPort : outputPorts) {
            if (outputPort.getName().equals(portName)) {
                return outputPort;
            }
        }
        return null;
    }

    /**
     * 根据处理器 id 查找子处理器。
     *
     * @param childId 子处理器 id
     * @return 子处理器流程节点元数据
     */
    public FlowNodeMetadata findChildById(String childId) {
        // Searches direct children only; use findDescendantById to search the whole subtree.
        Validate.notEmpty(childId, "childId is empty!");
        for (FlowNodeMetadata child : children) {
            if (child.getId().equals(childId)) {
                return child;
            }
        }
        return null;
    }

    /**
     * 根据处理器 id 查找描述子处理器，即子处理器下面的处理器。
     *
     * @param id id
     * @return 子处理器流程节点元数据
     */
    public FlowNodeMetadata findDescendantById(String id) {
        Validate.notEmpty(id, "id is empty!");
        // This node's own id is not checked, only those below it.
        return findDescendantById(this, id);
    }

    /**
     * Depth-first in list order: a child is tested before its own children, so the first match in
     * that order wins even if an id repeats deeper down; each level of nesting adds one stack
     * frame.
     */
    protected FlowNodeMetadata findDescendantById(FlowNodeMetadata parent, String id) {
        for (FlowNodeMetadata child : parent.getChildren()) {
            if (child.getId().equals(id)) {
                return child;
            }
            if (child.getChildren() != null && child.getChildren().size() > 0) {
                FlowNodeMetadata nodeMetadata = findDescendantById(child, id);
                if (nodeMetadata != null) {
                    return nodeMetadata;
                }
            }
        }
        return null;
    }

    /**
     * 获取连接。
     *
     * @return 连接
     */
    public List<ConnectionMetadata> getConnections() {
        return connections;
    }

    /**
     * 设置连接。参看 {@link #getConnections()}。
     *
     * @param connections 连接
     */
    public void setConnections(List<ConnectionMetadata> connections) {
        if (connections == null) {
            connections = new LinkedList<ConnectionMetadata>();
        }
        this.connections = connections;
    }

    /**
     * 获取指定节点从前的所有连接。
     * <p>
     * 这里从该点出发，连接的起始端为该点。
     * </p>
     * <p>
     * 如果没有与指定节点相关的连接，则返回空的列表。
     * </p>
     *
     * @param nodeId 节点编码
     * @return 所有从指定节点连接
     */
    public List<ConnectionMetadata> getConnectionsFrom(String nodeId) {
        // Always returns a new list, empty when nothing matches, in the order of the connections
        // list; a null nodeId matches nothing.
        List<ConnectionMetadata> fromConnections = new LinkedList<ConnectionMetadata>();
        for (ConnectionMetadata connectionMetadata : connections) {
            if (connectionMetadata.getFromNode().equals(nodeId)) {
                fromConnections.add(connectionMetadata);
            }
        }
        return fromConnections;
    }

    /**
     * 获取指定节点的特定端口的所有连接。
     * <p>
     * 这里从该点出发，连接的起始端为该点。
     * </p>
     * <p>
     * 如果没有与指定节点相关的连接，则返回空的列表。
     * </p>
     *
     * @param nodeId 节点编码
     * @param port   特定端口
     * @return 所有从指定节点的特定端口的连接
     */
    public List<ConnectionMetadata> getConnectionsFrom(String nodeId, String port) {
        List<ConnectionMetadata> fromConnections = new LinkedList<ConnectionMetadata>();
        // Builds the whole endpoint to compare, e.g. node "n1" and port "out" give "n1.out"; a
        // null argument is formatted as "null".
        String source = String.format("%s.%s", nodeId, port);
        for (ConnectionMetadata connectionMetadata : connections) {
            if (connectionMetadata.getFrom().equals(source)) {
                fromConnections.add(connectionMetadata);
            }
        }
        return fromConnections;
    }

    /**
     * 获取指定节点到达的所有连接。
     * <p>
     * 这里到达该点，并且最终到达该点，连接的末端为该点。
     * </p>
     * <p>
     * 如果没有与指定节点相关的连接，则返回空的列表。
     * </p>
     *
     * @param nodeId 节点编码
     * @return 所有到达该点的连接
     */
    public List<ConnectionMetadata> getConnectionsTo(String nodeId) {
        List<ConnectionMetadata> toConnections = new LinkedList<ConnectionMetadata>();
        for (ConnectionMetadata connectionMetadata : connections) {
            if (connectionMetadata.getToNode().equals(nodeId)) {
                toConnections.add(connectionMetadata);
            }
        }
        return toConnections;
    }

    /**
     * 获取指定节点到达的特定端口的所有连接。
     * <p>
     * 这里到达该点，并且最终到达该点，连接的末端为该点。
     * </p>
     * <p>
     * 如果没有与指定节点相关的连接，则返回空的列表。
     * </p>
     *
     * @param nodeId 节点编码
     * @param port   特定端口
     * @return 所有到指定节点的特定端口的连接
     */
    public List<ConnectionMetadata> getConnectionsTo(String nodeId, String port) {
        List<ConnectionMetadata> toConnections = new LinkedList<ConnectionMetadata>();
        String dest = String.format("%s.%s", nodeId, port);
        for (ConnectionMetadata connectionMetadata : connections) {
            if (connectionMetadata.getTo().equals(dest)) {
                toConnections.add(connectionMetadata);
            }
        }
        return toConnections;
    }

    /**
     * 获取指定节点的连接。
     * <p>
     * 这里从 {@code fromNode.fromPort} 出发，并且最终到达 {@code toNode.toPort} 。
     * </p>
     * <p>
     * 如果没有与指定节点相关的连接，则返回空的列表。
     * </p>
     *
     * @param fromNode 从节点编码
     * @param fromPort 从端口
     * @param toNode   目标节点编码
     * @param toPort   目标端口
     * @return 所有到指定节点的特定端口的连接
     */
    public List<ConnectionMetadata> getConnectionsTo(String fromNode, String fromPort, String toNode, String toPort) {
        // A list is returned because the connections list does not stop repeated from-to pairs; it
        // is empty when none match.
        List<ConnectionMetadata> toConnections = new LinkedList<ConnectionMetadata>();
        String from = String.format("%s.%s", fromNode, fromPort);
        String to = String.format("%s.%s", toNode, toPort);
        for (ConnectionMetadata connectionMetadata : connections) {
            if (connectionMetadata.getFrom().equals(from) && connectionMetadata.getTo().equals(to)) {
                toConnections.add(connectionMetadata);
            }
        }
        return toConnections;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Nodes with the same id are equal whatever their name, ports or children.
        if ((obj == null) || !(obj instanceof FlowNodeMetadata)) {
            return false;
        }
        FlowNodeMetadata meta = (FlowNodeMetadata) obj;
        return id.equals(meta.id);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {
        // The four lists are new lists holding the same element objects, so adding or removing on
        // the copy leaves this node's lists alone; parameters, lattices and parent are not copied
        // here and stay shared.
        FlowNodeMetadata flowNodeMetadata = null;
        try {
            flowNodeMetadata = (FlowNodeMetadata) super.clone();
            flowNodeMetadata.setInputPorts(new LinkedList<FlowPortMetadata>(inputPorts));
            flowNodeMetadata.setOutputPorts(new LinkedList<FlowPortMetadata>(outputPorts));
            flowNodeMetadata.setChildren(new LinkedList<FlowNodeMetadata>(children));
            flowNodeMetadata.setConnections(new LinkedList<ConnectionMetadata>(connections));
            return flowNodeMetadata;
        } catch (CloneNotSupportedException e) {
            // Turned into an unchecked exception so clone() needs no throws clause.
            throw new UnsupportedOperationException();
        }
    }

}
