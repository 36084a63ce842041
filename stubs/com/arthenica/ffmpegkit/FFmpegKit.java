// Stand-in for the FFmpegKit library's FFmpegKit: runs the system ffmpeg binary from PATH instead of the bundled native code.
package com.arthenica.ffmpegkit;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpegKit {
    private static final String TAG = "FFmpegKit";
    private static volatile Process current;

    // Blocks until ffmpeg exits; the session carries its exit code (-1 if it could not start).
    public static FFmpegSession executeWithArguments(String[] arguments) {
        List<String> cmd = new ArrayList<>();
        cmd.add("ffmpeg");
        cmd.addAll(Arrays.asList(arguments));
        ProcessBuilder pb = new ProcessBuilder(cmd)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                .redirectErrorStream(true);
        Process process = null;
        try {
            process = pb.start();
            current = process;
            // ffmpeg's log is drained so the pipe never fills; it is not kept.
            byte[] buf = new byte[8192];
            try (InputStream in = process.getInputStream()) {
                while (in.read(buf) != -1) { }
            } catch (IOException closedByCancel) {
                // cancel() closes the pipe; the exit code below tells the outcome.
            }
            int code = process.waitFor();
            Log.d(TAG, "ffmpeg exited with " + code);
            return new FFmpegSession(new ReturnCode(code));
        } catch (Exception e) {
            Log.w(TAG, "ffmpeg failed", e);
            if (process != null) process.destroy();
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            return new FFmpegSession(new ReturnCode(-1));
        } finally {
            if (current == process) current = null;
        }
    }

    // Kills the running ffmpeg, if any; its session then reports a non-zero code.
    public static void cancel() {
        Process p = current;
        if (p != null) p.destroy();
    }
}
