/*
 * Encodes App.bitmapList2 into a GIF file. GifMergeTask runs writeGif on a worker thread, stores
 * the result on the activity and posts message 4. writeGif takes the GIF's size from the first
 * frame and gives every frame the same delay and loop count.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.graphics.Bitmap
import com.example.yinleme.zhuanzhuandashi.App
import com.squareup.gifencoder.GifEncoder
import com.squareup.gifencoder.ImageOptions
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * 把App.bitmapList2合成gif, 循环次数num, 每帧frameTime毫秒, 结束发4
 */
class GifMergeTask(private val handler: EditGifHandler) : Runnable {
    override fun run() {
        val activity = handler.activity
        activity.isHeChengSuccess = writeGif(App.bitmapList2, activity.num, activity.frameTime,
                activity.savePath + activity.saveName)
        handler.sendEmptyMessage(4)
    }
}

/**
 * 写gif文件, 成功返回true
 */
fun writeGif(frames: List<Bitmap>, loopCount: Int, frameTime: Long, path: String): Boolean {
    return try {
        FileOutputStream(path).use { out ->
            val encoder = GifEncoder(out, frames[0].width, frames[0].height, loopCount)
            val options = ImageOptions().setDelay(frameTime, TimeUnit.MILLISECONDS)
            for (frame in frames) {
                val pixels = IntArray(frame.width * frame.height)
                // Reads packed ARGB ints row by row, with the stride equal to the frame width.
                frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
                encoder.addImage(pixels, frame.width, options)
            }
            encoder.finishEncoding()
        }
        // Returns true only after finishEncoding and the stream close have both succeeded.
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
