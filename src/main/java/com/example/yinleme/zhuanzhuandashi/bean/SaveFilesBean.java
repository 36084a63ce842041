/*
 * Record of one saved file in the JSON list that MyUtils.saveData keeps in SPUtils. Only name and
 * path have accessors; time and the size text are reached through the fields.
 */
package com.example.yinleme.zhuanzhuandashi.bean;

public class SaveFilesBean {
    private String name;
    private String path;
    private long time;
    // 尺寸文字
    private String size;

    public SaveFilesBean(String name, String path, long time, String size) {
        this.name = name;
        this.path = path;
        this.time = time;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
