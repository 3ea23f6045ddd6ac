/*
 * Port metadata with two profile settings, an extendable flag that starts false and a visibility
 * string that starts empty, each read and written through a plain getter and setter with no
 * checks.
 */
package org.gardavan.flowx.metadata;

/**
 * <p>
 * 流程端口概要。
 * </p>
 *
 */
public class FlowPortProfile extends FlowPortMetadata {
    /**
     * 是否可扩展。
     */
    private boolean extendable = false;

    /**
     * 可见性设置。
     */
    private String visiable = "";

    public FlowPortProfile(String name) {
        super(name);
    }

    public boolean isExtendable() {
        return extendable;
    }

    public void setExtendable(boolean extendable) {
        this.extendable = extendable;
    }

    public String getVisiable() {
        return visiable;
    }

    public void setVisiable(String visiable) {
        this.visiable = visiable;
    }
}
