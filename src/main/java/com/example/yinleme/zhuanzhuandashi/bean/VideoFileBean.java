/*
 * Read-only data for a video found by MyUtils.getVideoFile: its path, its duration in milliseconds
 * and its size in bytes.
 */
package com.example.yinleme.zhuanzhuandashi.bean;

public class VideoFileBean {
    private String path;
    // 时长 毫秒
    private long duration;
    private Long size;

    public VideoFileBean(String path, long duration, Long size) {
        this.path = path;
        this.duration = duration;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }

    public Long getSize() {
        return size;
    }
}
