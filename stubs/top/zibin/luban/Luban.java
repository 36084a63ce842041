// Stand-in for the Luban image-compression library's Luban builder: downsamples one image to a JPEG in a target dir.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class Luban {
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 60;
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private final Handler main = new Handler(Looper.getMainLooper());
    private File source;
    private int ignoreByKb = 100;
    private String targetDir;
    private OnCompressListener listener;

    private Luban(Context context) {
    }

    public static Luban with(Context context) {
        return new Luban(context);
    }

    public Luban load(File file) {
        this.source = file;
        return this;
    }

    public Luban ignoreBy(int kb) {
        this.ignoreByKb = kb;
        return this;
    }

    public Luban setTargetDir(String dir) {
        this.targetDir = dir;
        return this;
    }

    public Luban setCompressListener(OnCompressListener listener) {
        this.listener = listener;
        return this;
    }

    public void launch() {
        main.post(() -> { if (listener != null) listener.onStart(); });
        new Thread(() -> {
            try {
                File result = compress();
                main.post(() -> { if (listener != null) listener.onSuccess(result); });
            } catch (Throwable e) {
                main.post(() -> { if (listener != null) listener.onError(e); });
            }
        }, "luban-compress").start();
    }

    // Files at or under the threshold are returned as they are. Larger ones are decoded with the
    // smallest power-of-two inSampleSize that brings the longer side to at most 1280 px, then
    // written as a JPEG at quality 60.
    private File compress() throws IOException {
        if (source == null) throw new IOException("no file to compress");
        if (source.length() <= ignoreByKb * 1024L) return source;

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        if (longer <= 0) throw new IOException("cannot decode " + source);
        int sample = 1;
        while (longer / sample > MAX_SIDE) sample *= 2;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), opts);
        if (bitmap == null) throw new IOException("cannot decode " + source);

        // Without a target directory this stub writes beside the source file; real Luban uses a
        // cache directory obtained from the context, which this stub ignores.
        File dir = targetDir != null ? new File(targetDir) : source.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File out = new File(dir, System.currentTimeMillis() + "_" + COUNTER.incrementAndGet() + ".jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, os)) throw new IOException("JPEG encode failed");
        } finally {
            bitmap.recycle();
        }
        return out;
    }
}
