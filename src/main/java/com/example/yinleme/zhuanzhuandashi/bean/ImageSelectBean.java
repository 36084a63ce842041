/*
 * Selectable media item passed between screens as JSON through Gson. It carries a path, a
 * selection flag, a duration, a size and a list position, plus an optional in-memory bitmap that
 * is never written to the JSON.
 */
package com.example.yinleme.zhuanzhuandashi.bean;

import android.graphics.Bitmap;

public class ImageSelectBean {
    private String path;
    private boolean isSelect;
    // 视频时长 毫秒
    private long duration;
    /**
     * Boxed Long, so a size missing from the JSON stays null.
     */
    private Long size;
    // 在列表中的位置
    private int pos;
    // 不写进传给下个界面的json
    private transient Bitmap bitmap;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
