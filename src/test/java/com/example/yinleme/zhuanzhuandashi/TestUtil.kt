package com.example.yinleme.zhuanzhuandashi

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import com.blankj.utilcode.util.SPUtils
import com.squareup.gifencoder.GifEncoder
import com.squareup.gifencoder.ImageOptions
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadataNode

/** Host-side helpers: time passing on the main looper, and input files made in code. */
object TestUtil {
    /** Lets the main looper run (as the device would) until cond holds. */
    fun waitUntil(seconds: Long = 30, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Clears what outlives one test in the sandbox: saved settings and the static frame lists. */
    fun reset() {
        SPUtils.getInstance().clear()
        App.bitmapList.clear()
        App.bitmapList2.clear()
        App.isVip = "0"
        App.vip_times = 0
    }

    fun storage(path: String): File = File(Environment.getExternalStorageDirectory(), path).also { it.parentFile!!.mkdirs() }

    fun bitmap(w: Int, h: Int, color: Int): Bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { it.eraseColor(color) }

    /** A JPEG of random pixels, so that it does not compress away. */
    fun picture(file: File, w: Int, h: Int): File {
        val random = java.util.Random(w * 31L + h)
        val bitmap = Bitmap.createBitmap(IntArray(w * h) { random.nextInt() or -0x1000000 }, w, h, Bitmap.Config.ARGB_8888)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return file
    }

    fun gif(file: File, w: Int, h: Int, frames: Int): File {
        FileOutputStream(file).use { out ->
            val encoder = GifEncoder(out, w, h, 0)
            for (i in 0 until frames) {
                encoder.addImage(IntArray(w * h) { Color.rgb(60 * i, 255 - 60 * i, (it * 7) % 256) }, w,
                    ImageOptions().setDelay(100, TimeUnit.MILLISECONDS))
            }
            encoder.finishEncoding()
        }
        return file
    }

    /** Frame count and NETSCAPE loop count of a GIF, read with the JDK's own reader. */
    fun readGif(file: File): Pair<Int, Int> {
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        ImageIO.createImageInputStream(file).use { input ->
            reader.input = input
            val frames = reader.getNumImages(true)
            val root = reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0") as IIOMetadataNode
            val ext = root.getElementsByTagName("ApplicationExtension")
            var loops = -1
            for (i in 0 until ext.length) {
                val node = ext.item(i) as IIOMetadataNode
                if (node.getAttribute("applicationID") == "NETSCAPE") {
                    val b = node.userObject as ByteArray
                    loops = (b[1].toInt() and 0xff) or ((b[2].toInt() and 0xff) shl 8)
                }
            }
            return Pair(frames, loops)
        }
    }
}
