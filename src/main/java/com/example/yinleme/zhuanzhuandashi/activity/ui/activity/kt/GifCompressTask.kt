/*
 * Runs one compression pass on a worker thread. Every frame in App.bitmapList2 is scaled to the
 * first frame's size times sizebili and replaced in place, then written to newsaveName with
 * writeGif. Results go back through the activity's fields, followed by message 5.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.utils.BitMapUtils

/**
 * 压缩一次: 上次结果的帧按sizebili缩小后写到newsaveName, 结束发5
 */
class GifCompressTask(private val handler: EditGifHandler) : Runnable {
    override fun run() {
        val activity = handler.activity
        try {
            // The size comes from frame 0 and is never below 1 px, e.g. 400x300 at 0.8 gives
            // 320x240.
            val width = Math.max(1, (App.bitmapList2[0].width * activity.sizebili).toInt())
            val height = Math.max(1, (App.bitmapList2[0].height * activity.sizebili).toInt())
            for (i in 0 until App.bitmapList2.size) {
                App.bitmapList2[i] = BitMapUtils.imageScale(App.bitmapList2[i], width, height)
            }
            activity.saveWidth = width
            activity.saveHeight = height
            activity.isYaSuoSuccess = writeGif(App.bitmapList2, activity.num, activity.frameTime,
                    activity.savePath + activity.newsaveName)
        } catch (e: Exception) {
            e.printStackTrace()
            activity.isYaSuoSuccess = false
        }
        // Sent after a success and after a failure.
        handler.sendEmptyMessage(5)
    }
}
