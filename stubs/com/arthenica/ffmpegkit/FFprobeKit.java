// Stand-in for the FFmpegKit library's FFprobeKit: runs the system ffprobe binary from PATH and parses its JSON.
package com.arthenica.ffmpegkit;

import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class FFprobeKit {
    private static final String TAG = "FFprobeKit";

    public static MediaInformationSession getMediaInformation(String path) {
        File devNull = new File("/dev/null");
        ProcessBuilder pb = new ProcessBuilder("ffprobe", "-v", "quiet", "-print_format", "json",
                "-show_format", "-show_streams", path)
                .redirectInput(ProcessBuilder.Redirect.from(devNull))
                .redirectError(ProcessBuilder.Redirect.to(devNull));
        MediaInformation info = null;
        try {
            Process process = pb.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            try (InputStream in = process.getInputStream()) {
                for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            }
            int code = process.waitFor();
            String text = new String(out.toByteArray(), "UTF-8").trim();
            if (code == 0 && !text.isEmpty()) info = new MediaInformation(new JSONObject(text));
            else Log.w(TAG, "ffprobe exited with " + code + " for " + path);
        } catch (Exception e) {
            Log.w(TAG, "ffprobe failed for " + path, e);
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        }
        // Only the parsed JSON reaches the session; ffprobe's exit code and its output are dropped
        // here, whereas the library's session also carries a return code and logs.
        return new MediaInformationSession(info);
    }
}
