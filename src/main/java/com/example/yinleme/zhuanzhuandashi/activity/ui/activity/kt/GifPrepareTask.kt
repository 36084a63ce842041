/*
 * Works like GifMergeTask but sets the delay from the video frame rate, e.g. a sulu of 25 gives 40
 * ms, instead of using frameTime.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import com.example.yinleme.zhuanzhuandashi.App

/**
 * 视频帧合成gif: App.bitmapList2已经填好, 每秒sulu帧, 结束发4
 */
class GifPrepareTask(private val handler: EditGifHandler) : Runnable {
    override fun run() {
        val activity = handler.activity
        activity.isHeChengSuccess = writeGif(App.bitmapList2, activity.num, 1000L / activity.sulu,
                activity.savePath + activity.saveName)
        handler.sendEmptyMessage(4)
    }
}
