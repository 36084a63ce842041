/*
 * Holds process-wide state in static fields: frame lists passed between screens, storage folders
 * and free-save counters. onCreate initializes the blankj Utils helper and builds the three folder
 * paths, so those paths stay null until the Application has been created.
 */
package com.example.yinleme.zhuanzhuandashi;

import android.app.Application;
import android.graphics.Bitmap;

import com.blankj.utilcode.util.Utils;

import java.util.ArrayList;

public class App extends Application {
    // 视频取出的帧
    public static ArrayList<Bitmap> bitmapList = new ArrayList<>();
    // 要合成gif的帧
    public static ArrayList<Bitmap> bitmapList2 = new ArrayList<>();
    public static ArrayList<String> bitmapList3 = new ArrayList<>();
    // 下载的字体
    public static String ZT_DOWN_PATH;
    public static String APP_DOWN_PATH;
    // 压缩的图片和帧
    public static String APP_Image_CaChe;
    // "1"为会员; 会员来自购买和登录, 这里不重建, 只有测试自己的调用会改
    public static String isVip = "0";
    public static int vip_times = 0;
    // 非会员免费保存的次数
    public static int youkecishu = 3;
    // MyUtils.modifyViewDrawable 的右边位置
    public static final int DrawableRight = 2;
    public static final int MY_PERMISSION_REQUEST_CODE = 10000;

    public String token = "";

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
        // getExternalFilesDir(null) is the app's own external folder, and each path ends with a
        // slash so callers can append a file name directly.
        String root = getExternalFilesDir(null).getAbsolutePath();
        ZT_DOWN_PATH = root + "/ziti/";
        APP_DOWN_PATH = root + "/down/";
        APP_Image_CaChe = root + "/imageCache/";
    }
}
