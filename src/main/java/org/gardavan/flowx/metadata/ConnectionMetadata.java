package org.gardavan.flowx.metadata;

import org.apache.commons.lang3.Validate;
import org.gardavan.base.lang.TaggerUnit;

/**
 * <p>
 * 连接元数据。
 * 主要用于跟连接端口的处理器的某个端口对应，并且在连接的源、目的处理器的对应端口的类型，流程元数据类型相一致。
 * </p>
 * 
 *
 */
public class ConnectionMetadata extends TaggerUnit<String> {
    /**
     * 缺省分组
     */
    public static final String DEFAULT_GROUP = "default";

    /**
     * 点号。
     */
    public static final char DOT_SEPARATOR = '.';

    /**
     * 类型
     */
    private String type = null;

    /**
     * 分组
     */
    private String group = DEFAULT_GROUP;

    /**
     * 激活。
     */
    private boolean enabled = true;

    /**
     * 连接的输入节点与端口。
     * <p>
     * 格式：nodeId.port
     * </p>
     */
    private String from;

    /**
     * 连接的输入节点与端口分隔符位置。
     */
    private int fromSeparatorIndex = 0;

    /**
     * 连接的输出节点与端口。
     * <p>
     * 格式：nodeId.port
     * </p>
     */
    private String to;

    /**
     * 连接的输出节点与端口分隔符位置。
     */
    private int toSeparatorIndex = 0;

    /**
     * 连接的通道类型。
     */
    private String channelType;

    /**
     * 是否已检查。若为 false 表示未检查，为 true 表示已检查。
     */
    private boolean checked = false;

    /**
     * 共享状态的范围，如果为空，则为父流程全局，否则为局部共享状态，可以是节点id，也可以是节点的rid。
     */
    private String scope;

    /**
     * Goes through setFrom and setTo so the separator indexes get computed; assigning the fields
     * directly would leave both at 0 and the node and port getters would split wrongly.
     */
    public ConnectionMetadata(String type, String from, String to) {
        this.type = type;
        setFrom(from);
        setTo(to);
    }

    /**
     * 获取类型
     *
     * @return 类型
     */
    public String getType() {
        return type;
    }

    /**
     * 获取分组
     *
     * @return 分组
     */
    public String getGroup() {
        return group;
    }

    /**
     * 设置分组
     *
     * @param group 分组
     */
    public void setGroup(String group) {
        // The group can be changed but never set to null or empty, so getGroup always returns a
        // non-empty value, DEFAULT_GROUP unless changed.
        Validate.notEmpty(group, "group is empty!");
        this.group = group;
    }

    /**
     * 获取连接的输入节点与端口。
     * <p>
     * 格式：nodeId.port
     * </p>
     *
     * @return 连接的输入节点与端口
     */
    public String getFrom() {
        return from;
    }

    /**
     * 获取连接的输入节点。
     *
     * @return 节点id
     */
    public String getFromNode() {
        // Splits at the first dot only: "a.b.c" gives node "a" and port "b.c".
        return from.substring(0, fromSeparatorIndex);
    }

    /**
     * 获取连接的输入端口。
     *
     * @return 端口
     */
    public String getFromPort() {
        return from.substring(fromSeparatorIndex + 1);
    }

    /**
     * 获取连接的输出节点与端口。
     * <p>
     * 格式：nodeId.port
     * </p>
     *
     * @return 连接的输出节点与端口
     */
    public String getTo() {
        return to;
    }

    /**
     * 获取连接的输出节点。
     *
     * @return 节点id
     */
    public String getToNode() {
        return to.substring(0, toSeparatorIndex);
    }

    /**
     * 获取连接的输出端口。
     *
     * @return 端口
     */
    public String getToPort() {
        return to.substring(toSeparatorIndex + 1);
    }

    /**
     * 获取输入分隔符的位置。
     *
     * @return 输入分隔符的位置
     */
    public int getFromSeparatorIndex() {
        return fromSeparatorIndex;
    }

    /**
     * 获取输出分隔符的位置。
     *
     * @return 输出分隔符的位置
     */
    public int getToSeparatorIndex() {
        return toSeparatorIndex;
    }

    /**
     * 设置连接的输入节点与端口。
     * <p>
     * 格式：nodeId.port
     * </p>
     *
     * @param from 连接的输入节点与端口
     */
    public void setFrom(String from) {
        Validate.notEmpty(from, "from is empty!");
        // indexOf finds the first dot, so everything after it, further dots included, belongs to
        // the port.
        this.fromSeparatorIndex = from.indexOf(DOT_SEPARATOR);
        if (fromSeparatorIndex == -1)
            throw new IllegalArgumentException(String.format("The from parameter '%s' has no '.' separator", from));
        this.from = from;
    }

    /**
     * 设置连接的输出节点与端口。
     * <p>
     * 格式：nodeId.port
     * </p>
     *
     * @param to 连接的输出节点与端口
     */
    public void setTo(String to) {
        Validate.notEmpty(to, "to is empty!");
        this.toSeparatorIndex = to.indexOf(DOT_SEPARATOR);
        if (toSeparatorIndex == -1)
            throw new IllegalArgumentException(String.format("The to parameter '%s' has no '.' separator", to));
        this.to = to;
    }

    /**
     * 获取连接是否激活。
     *
     * @return true 为激活，其它为 false
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 设置连接是否激活。
     * <p>
     * 参看 {@link ConnectionMetadata#isEnabled()} 。
     * </p>
     *
     * @param enabled 为激活则为 true，否则为 false
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 获取连接的通道类型。
     *
     * @return 连接的通道类型
     */
    public String getChannelType() {
        return channelType;
    }

    /**
     * 设置连接的通道类型。
     * <p>
     * 参看 {@link ConnectionMetadata#getChannelType()} 。
     *
     * @param channelType 连接的通道类型
     */
    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    /**
     * 获取连接是否已检查。
     *
     * @return true 为已检查，其它为 false
     */
    public boolean isChecked() {
        return checked;
    }

    /**
     * 设置连接是否已检查。
     *
     * @param checked 已检查为 true，否则为 false
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * 获取作用范围。
     *
     * @return 作用范围
     */
    public String getScope() {
        return scope;
    }

    /**
     * 设置作用范围。
     *
     * @param scope 作用范围
     */
    public void setScope(String scope) {
        this.scope = scope;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Only from and to take part; type, group, scope, channel type and the flags do not affect
        // equality.
        if ((obj == null) || !(obj instanceof ConnectionMetadata)) {
            return false;
        }
        ConnectionMetadata meta = (ConnectionMetadata) obj;
        if (!from.equals(meta.from)) {
            return false;
        }
        return to.equals(meta.to);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // The sum keeps hashCode consistent with equals on from and to; swapping from and to gives
        // the same hash but not an equal connection.
        return from.hashCode() + to.hashCode();
    }

}
