package org.gardavan.flowx.metadata;

/**
 * <p>
 * 定义的可视化信息接口。
 * </p>
 * 
 *
 */
public interface VizDefinable {
    /**
     * 获取位置坐标的 x 坐标值。
     *
     * @return 位置坐标的 x 坐标值
     */
    public int getX();

    /**
     * 设置位置的宽度。
     *
     * @param width 位置的宽度
     */
    public void setWidth(int width);

    /**
     * 获取位置的高度。
     *
     * @return 位置的高度
     */
    public int getHeight();

    /**
     * 设置位置的高度。
     *
     * @param height 位置的高度
     */
    public void setHeight(int height);

    /**
     * 获取备注。
     *
     * @return 备注
     */
    public String getNote();

    /**
     * 设置备注。
     *
     * @param note 备注
     */
    public void setNote(String note);

    /**
     * 设置位置坐标的 y 坐标值。
     *
     * @param y 位置坐标的 y 坐标值
     */
    public void setY(int y);

    /**
     * 获取位置的宽度。
     *
     * @return 位置的宽度
     */
    public int getWidth();

    /**
     * 获取位置坐标的 y 坐标值。
     *
     * @return 位置坐标的 y 坐标值
     */
    public int getY();

    /**
     * 设置位置坐标的 x 坐标值。
     *
     * @param x 位置坐标的 x 坐标值
     */
    public void setX(int x);

}
