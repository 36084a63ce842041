/*
 * Singleton that maps file extensions to MIME types from a fixed table built in the constructor.
 */
package com.example.yinleme.zhuanzhuandashi.manager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 文件名后缀对应的MIME类型
 */
public class FilesImageManager {
    private static final FilesImageManager instance = new FilesImageManager();
    private final Map<String, String> types = new HashMap<>();

    private FilesImageManager() {
        types.put("gif", "image/gif");
        types.put("jpg", "image/jpeg");
        types.put("jpeg", "image/jpeg");
        types.put("png", "image/png");
        types.put("mp4", "video/mp4");
    }

    public static FilesImageManager getInstance() {
        return instance;
    }

    public String getType(String fileName) {
        String type = types.get(fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase(Locale.US));
        return type == null ? "*/*" : type;
    }
}
