/*
 * One font choice in the editor list, with a preview drawable, a name, a file suffix and flags for
 * whether it is selected and downloaded.
 */
package com.example.yinleme.zhuanzhuandashi.bean;

public class ZiTiBean {
    private int imageId;
    private String name;
    /**
     * Has no setter, so every font is looked up as name + ".ttf".
     */
    private String endName = ".ttf";
    private boolean isSelect;
    private boolean isDown;

    public ZiTiBean() {
    }

    public ZiTiBean(int imageId, String name, boolean isDown) {
        this.imageId = imageId;
        this.name = name;
        this.isDown = isDown;
    }

    public int getImageId() {
        return imageId;
    }

    public String getName() {
        return name;
    }

    public String getEndName() {
        return endName;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        isDown = down;
    }
}
