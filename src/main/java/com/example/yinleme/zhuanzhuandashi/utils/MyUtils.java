/*
 * Static helpers shared across screens: storage paths, a recursive file search, video metadata
 * through MediaMetadataRetriever and FFprobeKit, bitmap and view changes, size and time
 * formatting, and a record of saved files in SPUtils. saveData reads and rewrites the saveFileList
 * JSON and adds one to the youkecishu counter for non-members.
 */
package com.example.yinleme.zhuanzhuandashi.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.MediaInformation;
import com.blankj.utilcode.util.SPUtils;
import com.example.yinleme.zhuanzhuandashi.App;
import com.example.yinleme.zhuanzhuandashi.bean.SaveFilesBean;
import com.example.yinleme.zhuanzhuandashi.bean.VideoFileBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyUtils {
    /**
     * Suffix matching is case-sensitive and only .mp4 has an uppercase form, so a file named
     * clip.MOV is not found.
     */
    private static final String[] VIDEO_ENDS = {".mp4", ".MP4", ".3gp", ".mkv", ".mov", ".webm"};

    public static int getStatusBarHeight(Activity activity) {
        // Looks up the platform dimen by name and returns 0 when the resource does not exist.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * 保存gif的目录
     */
    public static String getSaveImagePath() {
        // The shared external storage root plus a fixed folder, created if missing; the path ends
        // with a slash.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zhuanzhuandashi/gif/";
        creatDirectory(path);
        return path;
    }

    public static List<String> getImageFile2(Context context, String[] endNames) {
        return getImageFile3(context, endNames);
    }

    /**
     * 存储上名字以endNames之一结尾的文件
     */
    public static List<String> getImageFile3(Context context, String[] endNames) {
        List<String> list = new ArrayList<>();
        // Scans the whole external storage tree, starting from its root.
        findFiles(Environment.getExternalStorageDirectory(), endNames, list);
        return list;
    }

    private static void findFiles(File dir, String[] endNames, List<String> list) {
        File[] files = dir.listFiles();
        // listFiles returns null for a folder it cannot read, and that folder is skipped.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                findFiles(file, endNames, list);
            } else {
                for (String end : endNames) {
                    // The break after the first matching suffix means a file that matches several
                    // suffixes is listed only once.
                    if (file.getName().endsWith(end)) {
                        list.add(file.getAbsolutePath());
                        break;
                    }
                }
            }
        }
    }

    /**
     * 存储上的视频, 带时长和大小
     */
    public static List<VideoFileBean> getVideoFile() {
        List<String> paths = new ArrayList<>();
        findFiles(Environment.getExternalStorageDirectory(), VIDEO_ENDS, paths);
        List<VideoFileBean> list = new ArrayList<>();
        for (String path : paths) {
            // One retriever per file, released in finally even when reading fails.
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(path);
                String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A file with no duration metadata is kept with a duration of 0 rather than
                // dropped.
                list.add(new VideoFileBean(path, duration == null ? 0 : Long.parseLong(duration), new File(path).length()));
            } catch (Exception e) {
                // Files that cannot be read are logged and left out of the result.
                MyLogUtils.testLog("读取视频失败 " + path);
            } finally {
                // Errors from release are ignored, so one file cannot stop the scan.
                try {
                    mmr.release();
                } catch (Exception ignored) {
                }
            }
        }
        return list;
    }

    /**
     * 进度百分比
     */
    public static int getDataJinDu(int now, int all) {
        // Multiplies before dividing so integer math keeps precision, e.g. 3 of 8 gives 300 / 8 =
        // 37; all must not be 0.
        return now * 100 / all;
    }

    /**
     * 把图片裁成圆形
     */
    public static Bitmap createCircleImage(Bitmap source) {
        // The side is the shorter edge, e.g. 400x300 gives a 300x300 target.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps source pixels only where the circle was drawn, so everything outside it is
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The offsets center the source, e.g. 400x300 is drawn at x = -50, y = 0, which crops 50
        // px from each side.
        canvas.drawBitmap(source, (size - source.getWidth()) / 2f, (size - source.getHeight()) / 2f, paint);
        return target;
    }

    /**
     * 记录保存的文件, 非会员记一次使用
     */
    public static void saveData(String name, long time, String size) {
        SPUtils spUtils = SPUtils.getInstance();
        String json = spUtils.getString("saveFileList");
        List<SaveFilesBean> list = null;
        if (!json.isEmpty()) {
            list = new Gson().fromJson(json, new TypeToken<List<SaveFilesBean>>() {
            }.getType());
        }
        // A parse that gives no list starts a new list.
        if (list == null) {
            list = new ArrayList<>();
        }
        // The stored path assumes the file is in getSaveImagePath, the same folder EditGifActivity
        // saves into.
        list.add(new SaveFilesBean(name, getSaveImagePath() + name, time, size));
        spUtils.put("saveFileList", new Gson().toJson(list));
        if (!"1".equals(App.isVip)) {
            // The counter starts from 0 when it has never been stored.
            spUtils.put("youkecishu", spUtils.getInt("youkecishu", 0) + 1);
        }
    }

    public static void updateGallery(Context context, String path) {
        // Asks the media scanner to index the file so it appears in gallery apps; no callback is
        // registered.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * Thresholds are 1024 and 1048576 bytes with two decimals, e.g. 1536 gives 1.50KB and 500
     * gives 500B.
     */
    public static String FormetFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1048576) {
            return df.format(size / 1024.0) + "KB";
        }
        return df.format(size / 1048576.0) + "MB";
    }

    /**
     * 别的应用可读的uri, 用于分享
     */
    public static Uri getUriForFile(Context context, File file) {
        // The authority is the package name plus .fileprovider, and it must match the provider
        // declared in the manifest.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * 视频每秒的帧数
     */
    public static int getSuLu(String path) {
        MediaInformation information = FFprobeKit.getMediaInformation(path).getMediaInformation();
        // The streams array comes from the JSON properties that ffprobe reported for the file.
        JSONArray streams = information.getAllProperties().optJSONArray("streams");
        for (int i = 0; i < streams.length(); i++) {
            JSONObject stream = streams.optJSONObject(i);
            // Uses the first stream whose codec_type is video.
            if ("video".equals(stream.optString("codec_type"))) {
                // r_frame_rate is a fraction such as 30000/1001, which is rounded to the nearest
                // integer, so 30.
                String[] rate = stream.optString("r_frame_rate").split("/");
                return (int) Math.round(Double.parseDouble(rate[0]) / Double.parseDouble(rate[1]));
            }
        }
        // 没有视频流时用TestViewActivity的默认速率
        return 24;
    }

    /**
     * 毫秒转 mm:ss
     */
    public static String stringForTime(long ms) {
        // Counts whole seconds only and does not cap minutes at 60, e.g. 3725000 ms gives 62:05.
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static void creatDirectory(String path) {
        File file = new File(path);
        if (!file.exists()) {
            // mkdirs also creates any missing parent folders.
            file.mkdirs();
        }
    }

    /**
     * position: 0左 1上 2右 3下
     */
    public static void modifyViewDrawable(TextView view, Drawable drawable, int position) {
        // setCompoundDrawables uses the bounds exactly as set, so they are set here to the
        // drawable's minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        Drawable[] drawables = new Drawable[4];
        // Only the chosen side gets the drawable and the other three are cleared; position must be
        // 0 to 3, e.g. App.DrawableRight puts it on the right.
        drawables[position] = drawable;
        view.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    public static void requestPermissions(Activity activity, String[] permissions) {
        // Every request uses App.MY_PERMISSION_REQUEST_CODE, so the result callback has to check
        // for that code.
        ActivityCompat.requestPermissions(activity, permissions, App.MY_PERMISSION_REQUEST_CODE);
    }
}
