/*
 * Callback for frame extraction: onBitMap reports each frame with its position out of the total,
 * then onFinish follows.
 */
package com.example.yinleme.zhuanzhuandashi.inface;

import android.graphics.Bitmap;

/**
 * 视频取帧的回调
 */
public interface VideoImageCallBack {
    void onBitMap(Bitmap bitmap, int nowNumber, int allNumber);

    void onFinish();
}
