/*
 * Bitmap helper; imageScale gives a filtered bitmap of exactly the given size, ignoring the aspect
 * ratio.
 */
package com.example.yinleme.zhuanzhuandashi.utils;

import android.graphics.Bitmap;

public class BitMapUtils {
    /**
     * 把图片缩放到 newWidth x newHeight
     */
    public static Bitmap imageScale(Bitmap bitmap, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
}
