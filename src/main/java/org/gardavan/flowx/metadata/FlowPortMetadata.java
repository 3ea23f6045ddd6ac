/*
 * Describes one port of a flow node: a fixed, non-empty name plus settable alias, data type, meta
 * identifier, connection limit, lattice, option flag and PortType. Identity rests on the name
 * alone, because equals and hashCode read only it. duplicate copies every other setting from
 * another port.
 */
package org.gardavan.flowx.metadata;

import org.apache.commons.lang3.Validate;
import org.gardavan.base.lang.TaggerUnit;

/**
 * <p>
 * 流程端口元数据。
 * </p>
 * 
 *
 */
public class FlowPortMetadata extends TaggerUnit<String> {
    /**
     * 名称。
     */
    private String name;

    /**
     * 别名。
     */
    private String alias;

    /**
     * 流程数据类型。
     */
    private String flowDataType;

    /**
     * 流程元数据标识。
     * <p>
     * 比如 text/xml，text/plain，text/csv;header=present;charset=UTF-8， mix/undetermined 等。
     * </p>
     */
    private String flowMeta;

    /**
     * 流程输入端口可连接数目限制。
     */
    private int connectionLimit = -1;

    /**
     * 格序，注意必须是框架容器管理，且可复用，一般为类型级绑定，实例绑定参考另行处理。
     */
    protected String lattice = "";

    /**
     * 是否可选。
     */
    private boolean option = true;

    /**
     * 端口类型
     */
    private PortType type = PortType.THROUGH;

    /**
     * The name has no setter, so it cannot change after construction. Validate.notEmpty rejects
     * null with NullPointerException and the empty string with IllegalArgumentException.
     */
    public FlowPortMetadata(String name) {
        Validate.notEmpty(name, "name is empty!");
        this.name = name;
        this.alias = name;
    }

    /**
     * 获取名称。参看 {@link FlowPortMetadata#name}。
     *
     * @return 名称
     */
    public String getName() {
        return name;
    }

    /**
     * 获取别名。参看 {@link FlowPortMetadata#alias}。
     *
     * @return 别名
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Unlike the other setters, this one refuses null and the empty string, the same rule the
     * constructor applies to the name.
     */
    public void setAlias(String alias) {
        Validate.notEmpty(alias, "alias is empty!");
        this.alias = alias;
    }

    /**
     * 获取端口类型。
     *
     * @return 端口类型
     */
    public PortType getType() {
        return type;
    }

    /**
     * 设置端口类型
     *
     * @param type 端口类型
     */
    public void setType(PortType type) {
        this.type = type;
    }

    /**
     * 获取流程数据类型。
     *
     * @return 流程数据类型
     */
    public String getFlowDataType() {
        return flowDataType;
    }

    /**
     * 设置流程数据类型。
     *
     * @param flowDataType 流程数据类型
     */
    public void setFlowDataType(String flowDataType) {
        this.flowDataType = flowDataType;
    }

    /**
     * 获取流程元数据标识。
     *
     * @return 流程元数据标识
     */
    public String getFlowMeta() {
        return flowMeta;
    }

    /**
     * 设置流程元数据标识。
     *
     * @param flowMeta 流程元数据标识
     */
    public void setFlowMeta(String flowMeta) {
        this.flowMeta = flowMeta;
    }

    /**
     * Starts at -1, the same default that Port.connectionLimit uses. No range is checked, so any
     * int is stored as given.
     */
    public int getConnectionLimit() {
        return connectionLimit;
    }

    public void setConnectionLimit(int connectionLimit) {
        this.connectionLimit = connectionLimit;
    }

    /**
     * 是否可选。
     *
     * @return true 为可选的
     */
    public boolean isOption() {
        return option;
    }

    /**
     * 设置是否可选。
     *
     * @param option true 为可选的
     */
    public void setOption(boolean option) {
        this.option = option;
    }

    /**
     * 获取格序，注意必须是框架容器管理，且可复用，一般为类型级绑定，实例绑定参考另行处理。
     *
     * @return 格序
     */
    public String getLattice() {
        return lattice;
    }

    /**
     * 设置格序，注意必须是框架容器管理，且可复用，一般为类型级绑定，实例绑定参考另行处理。
     *
     * @param lattice 格序
     */
    public void setLattice(String lattice) {
        // A null lattice is stored as the empty string, matching the field's initial value, so
        // this setter never leaves the field null.
        if (lattice == null) {
            lattice = "";
        }
        this.lattice = lattice;
    }

    /**
     * Copies every setting except the name, which stays as it was. For example, duplicating port
     * in onto port out gives a port named out that still equals no port named in.
     */
    public void duplicate(FlowPortMetadata flowPortMetadata) {
        Validate.notNull(flowPortMetadata, "flowPortMetadata is null!");
        this.alias = flowPortMetadata.getAlias();
        this.flowDataType = flowPortMetadata.getFlowDataType();
        this.connectionLimit = flowPortMetadata.getConnectionLimit();
        this.option = flowPortMetadata.isOption();
        this.type = flowPortMetadata.getType();
        this.lattice = flowPortMetadata.getLattice();
        this.flowMeta = flowPortMetadata.getFlowMeta();
    }

    /**
     * Only names are compared, so two ports named out with different types or limits count as
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if ((obj == null) || !(obj instanceof FlowPortMetadata)) {
            return false;
        }
        FlowPortMetadata meta = (FlowPortMetadata) obj;
        return name.equals(meta.name);
    }

    @Override
    public int hashCode() {
        // Hashes the name alone, which agrees with equals, so hash-based collections treat
        // same-named ports as one.
        return name.hashCode();
    }

}
