// Stand-in for the FFmpegKit library's MediaInformation: wraps ffprobe's JSON ("streams" array, "format" object).
package com.arthenica.ffmpegkit;

import org.json.JSONObject;

public class MediaInformation {
    private final JSONObject properties;

    MediaInformation(JSONObject properties) {
        this.properties = properties;
    }

    public JSONObject getAllProperties() {
        return properties;
    }
}
