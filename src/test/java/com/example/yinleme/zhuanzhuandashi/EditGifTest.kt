/*
 * Robolectric tests for EditGifActivity. It is opened with a "data" extra, which holds a GIF path,
 * a JSON list of pictures, or nothing when frames come from App.bitmapList, and a "tag" of "gif",
 * "" or "video". Each test waits for the activity's frame loop to go round, then checks frame
 * sizing, text dragging, font downloads, the hint for undecodable input, or saving. Saving writes
 * a GIF, records it, toasts and starts SaveGifActivity. Some tests set the activity's fields and
 * feed its handler messages directly to isolate one step, and the loop is stopped after every
 * test.
 */
package com.example.yinleme.zhuanzhuandashi

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Message
import android.os.SystemClock
import android.view.MotionEvent
import backend.BackendServer
import com.blankj.utilcode.util.SPUtils
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.EditGifActivity
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.SaveGifActivity
import com.example.yinleme.zhuanzhuandashi.bean.ImageSelectBean
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_edit_gif.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class EditGifTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * Kept in a field so stopLoop can reach the activity even when a test fails early.
     */
    private var editor: EditGifActivity? = null

    @Before
    fun setUp() = TestUtil.reset()

    @After
    fun stopLoop() {
        // Setting isLoopExit ends the playback loop, which would otherwise keep running into later
        // tests.
        editor?.isLoopExit = true
    }

    private fun open(data: String, tag: String, sulu: Int = 24): EditGifActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), EditGifActivity::class.java)
            .putExtra("data", data).putExtra("tag", tag).putExtra("sulu", sulu)
        val a = Robolectric.buildActivity(EditGifActivity::class.java, intent).setup().get()
        editor = a
        return a
    }

    /** Waits until the loop has shown more frames than there are, so it went round; gives the frame area's sizes. */
    private fun waitForPlay(a: EditGifActivity): Set<Pair<Int, Int>> {
        val seen = HashSet<Int>()
        val sizes = HashSet<Pair<Int, Int>>()
        TestUtil.waitUntil {
            a.activity_edit_gif_gif_image.drawable?.let { seen.add(System.identityHashCode(it)) }
            // Sizes are sampled on every poll, so a caller can check that the frame area kept one
            // size through playback.
            sizes.add(a.activity_edit_gif_gif_bg.let { it.width to it.height })
            a.imageList.isNotEmpty() && seen.size > a.imageList.size
        }
        return sizes
    }

    private fun saveAndWait(a: EditGifActivity): File {
        a.activity_edit_gif_save.performClick()
        var next: Intent? = null
        // Saving can take a while, so this wait is given 60 instead of the default limit.
        TestUtil.waitUntil(60) { next = shadowOf(a).nextStartedActivity; next != null }
        assertEquals(SaveGifActivity::class.java.name, next!!.component!!.className)
        val gif = File(next!!.getStringExtra("path")!!)
        // The output path is savePath and saveName joined as they are, so savePath has to end with
        // a separator.
        assertEquals(a.savePath + a.saveName, gif.path)
        assertTrue(SPUtils.getInstance().getString("saveFileList").contains(a.saveName))
        assertEquals("已保存至" + gif.path, ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
        return gif
    }

    @Test
    fun aGifPlaysTakesTextAndSavesAsItIsWithTheLoopCount() {
        val a = open(TestUtil.gif(File(tmp.root, "in.gif"), 60, 40, 3).path, "gif")
        waitForPlay(a)
        assertEquals(3, a.imageList.size)
        // A 60 by 40 source keeps its size, being under the 960 limit tested below.
        assertEquals(60 to 40, a.oldImageWidht to a.oldImageHeight)
        a.activity_edit_gif_text_edit.setText("你好")
        assertEquals("你好", a.myTextTuoDongView!!.textView.text.toString())
        val t = SystemClock.uptimeMillis()
        // A down at (5, 5) and then a move to (15, 25) must shift the view by (10, 20).
        a.myTextTuoDongView!!.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        a.myTextTuoDongView!!.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 15f, 25f, 0))
        assertEquals(10f to 20f, a.myTextTuoDongView!!.translationX to a.myTextTuoDongView!!.translationY)

        a.activity_edit_gif_cishu_edit.setText("2")
        val gif = saveAndWait(a)
        // readGif gives the frame count and the loop count: all 3 frames are kept, and the loop
        // count typed above is 2.
        assertEquals(3 to 2, TestUtil.readGif(gif))
        val bg = a.activity_edit_gif_gif_bg
        // The saved GIF has the size of the on-screen frame area.
        assertEquals(bg.width to bg.height, ImageIO.read(gif).let { it.width to it.height })
    }

    @Test
    fun framesAreSizedByThe960Rule() {
        val a = open(TestUtil.gif(File(tmp.root, "in.gif"), 20, 20, 2).path, "gif")
        waitForPlay(a)
        // The expected sizes as this test fixes them: a long side over 960 becomes 960 and the
        // other side 480 unless the image is square, so 2000 by 1200 gives 960 by 480 and 2000 by
        // 2000 gives 960 by 960, while 800 by 600 is left alone.
        for ((size, expected) in listOf((2000 to 1200) to (960 to 480), (1200 to 2000) to (480 to 960),
                (2000 to 2000) to (960 to 960), (800 to 600) to (800 to 600))) {
            // Each round stops the loop and empties both lists, so message 2 works on exactly the
            // one bitmap added.
            a.isLoopExit = true
            a.imageList.clear()
            a.gifList.clear()
            a.gifList.add(TestUtil.bitmap(size.first, size.second, 0))
            a.handler.handleMessage(Message.obtain(a.handler, 2))
            assertEquals(expected, a.oldImageWidht to a.oldImageHeight)
        }
    }

    @Test
    fun nothingDecodedShowsTheHintAndCloses() {
        val a = open(File(tmp.root, "not.gif").apply { writeText("plain text") }.path, "gif")
        // The hint is any showing dialog other than dlg, the activity's own dialog; confirming it
        // closes the activity.
        TestUtil.waitUntil { ShadowAlertDialog.getLatestAlertDialog().let { it !== a.dlg && it.isShowing } }
        assertTrue(a.imageList.isEmpty())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestUtil.waitUntil { a.isFinishing }
    }

    @Test
    fun aFontIsDownloadedThenChosen() {
        val fonts = tmp.newFolder("fonts")
        // A system TrueType font is served under the name that row 1 is expected to download; this
        // file must exist on the machine running the tests.
        File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf").copyTo(File(fonts, "粗黑体.ttf"))
        val server = BackendServer.start(8090, fonts)
        try {
            val a = open(TestUtil.gif(File(tmp.root, "in.gif"), 20, 20, 2).path, "gif")
            waitForPlay(a)
            val rv = a.activity_edit_gif_wz_zt_rv
            TestUtil.waitUntil { rv.childCount == a.ztBeanList.size }
            assertEquals("默认", a.ztBeanList[0].name)
            val row = { i: Int ->
                TestUtil.waitUntil { rv.findViewHolderForAdapterPosition(i) != null }
                rv.findViewHolderForAdapterPosition(i)!!.itemView
            }
            // The default entry needs no download, so its download icon is hidden, while row 1
            // starts undownloaded.
            assertEquals(android.view.View.GONE, row(0).findViewById<android.view.View>(R.id.item_zt_list_down_image).visibility)
            assertEquals(android.view.View.VISIBLE, row(1).findViewById<android.view.View>(R.id.item_zt_list_down_image).visibility)

            row(1).performClick()
            val prompt: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
            // Tapping an undownloaded font only asks first; the selection stays on the default.
            assertTrue(a.ztBeanList[0].isSelect && !a.ztBeanList[1].isSelect)
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The download counts as done once the entry is marked downloaded and dlg is no longer
            // showing; the file must then match the served one byte for byte.
            TestUtil.waitUntil { a.ztBeanList[1].isDown && !a.dlg.isShowing }
            val file = File(App.ZT_DOWN_PATH + "粗黑体.ttf")
            assertArrayEquals(File(fonts, "粗黑体.ttf").readBytes(), file.readBytes())

            row(1).performClick()
            // Tapping a downloaded font chooses it: its file path is stored and its typeface is
            // applied to the text.
            assertEquals(file.path, a.selectZtFilePath)
            assertTrue(a.ztBeanList[1].isSelect && !a.ztBeanList[0].isSelect)
            assertNotEquals(Typeface.DEFAULT, a.myTextTuoDongView!!.textView.typeface)
            row(0).performClick()
            // The default entry clears the path and returns the text to Typeface.DEFAULT.
            assertEquals("", a.selectZtFilePath)
            assertEquals(Typeface.DEFAULT, a.myTextTuoDongView!!.textView.typeface)

            // The served folder holds only the one font, and row 2's download is expected to fail
            // with a toast that leaves it undownloaded.
            row(2).performClick()
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            TestUtil.waitUntil { ShadowToast.getTextOfLatestToast() == "字体下载失败!" }
            assertFalse(a.ztBeanList[2].isDown)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun picturesPlayAndSaveRoundCompressedUnderTheSize() {
        val pictures = listOf(100 to 80, 80 to 100).map { TestUtil.picture(File(tmp.root, "p${it.first}.jpg"), it.first, it.second).path }
        // Pictures arrive as a JSON list of ImageSelectBean with an empty tag; one is 5:4 and the
        // other 4:5.
        val a = open(Gson().toJson(pictures.map { ImageSelectBean().apply { path = it } }), "")
        // A single size in the set means the frame area kept its size while frames of both shapes
        // played.
        assertEquals(1, waitForPlay(a).size)
        val shown = (a.activity_edit_gif_gif_image.drawable as android.graphics.drawable.BitmapDrawable).bitmap
        // The shown frame keeps its own picture's proportions, whichever of the two it is.
        assertTrue(shown.width * 4 == shown.height * 5 || shown.width * 5 == shown.height * 4)
        a.activity_edit_gif_yuan.isChecked = true
        // A limit of 1 must bring the file to 1024 bytes or less, so the field is read in
        // kilobytes.
        a.activity_edit_gif_size_edit.setText("1")
        val gif = saveAndWait(a)
        assertTrue(gif.length() <= 1024)
        assertEquals(2, TestUtil.readGif(gif).first)
        val side = minOf(a.activity_edit_gif_gif_bg.width, a.activity_edit_gif_gif_bg.height)
        val image = ImageIO.read(gif)
        // With activity_edit_gif_yuan checked, the output is square and no wider than 0.8 of the
        // frame area's shorter side.
        assertTrue(image.width == image.height && image.width <= side * 0.8)
        assertEquals(image.width to image.height, a.saveWidth to a.saveHeight)
        // No file is left under newsaveName after saving.
        assertFalse(File(a.savePath + a.newsaveName).exists())
    }

    @Test
    fun compressionStopsOnceAPassChangesLessThan200Bytes() {
        val a = open(TestUtil.gif(File(tmp.root, "in.gif"), 20, 20, 2).path, "gif")
        waitForPlay(a)
        // The loop is stopped and the save state is set by hand, so only the compression step
        // runs.
        a.isLoopExit = true
        val random = java.util.Random(1)
        // Random pixel noise barely compresses, so no pass can reach the 10-byte target, and the
        // stopping rule has to end the passes.
        repeat(2) { App.bitmapList2.add(android.graphics.Bitmap.createBitmap(IntArray(120 * 120) { random.nextInt() }, 120, 120, android.graphics.Bitmap.Config.ARGB_8888)) }
        a.savePath = tmp.root.path + "/"
        a.saveName = "out.gif"
        a.selectSize = 10
        a.isHeChengSuccess = true
        a.type = 1
        // Writes the starting GIF from App.bitmapList2 to the path that the compression step
        // reads.
        com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.writeGif(App.bitmapList2, 0, 100, a.savePath + a.saveName)
        // Feeding message 4 straight to the handler runs the compression passes on the file just
        // written.
        a.handler.handleMessage(Message.obtain(a.handler, 4))
        var next: Intent? = null
        TestUtil.waitUntil(60) { next = shadowOf(a).nextStartedActivity; next != null }
        val gif = File(a.savePath + a.saveName)
        // The file stays above selectSize, which shows that the passes stopped on the change rule
        // rather than on reaching the target.
        assertTrue(gif.length() > a.selectSize)
        // oldSize holds the previous pass's length, and the last pass changed the file by less
        // than 200 bytes; both frames are still there.
        assertTrue(Math.abs(a.oldSize - gif.length()) < 200)
        assertEquals(2, TestUtil.readGif(gif).first)
    }

    @Test
    fun videoFramesPlayAndSaveStraightAtTheirRate() {
        // Three 40 by 30 frames in different reds go into App.bitmapList; in video mode the frames
        // are taken from here, because the data extra is empty.
        repeat(3) { App.bitmapList.add(TestUtil.bitmap(40, 30, android.graphics.Color.rgb(80 * it, 0, 0))) }
        val a = open("", "video", 10)
        waitForPlay(a)
        assertEquals(40 to 30, a.oldImageWidht to a.oldImageHeight)
        assertTrue(File(a.imageList[0].path).exists())
        a.activity_edit_gif_cishu_edit.setText("1")
        val gif = saveAndWait(a)
        // All 3 frames are saved with loop count 1, at their own 40 by 30 size.
        assertEquals(3 to 1, TestUtil.readGif(gif))
        assertEquals(40 to 30, ImageIO.read(gif).let { it.width to it.height })
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        ImageIO.createImageInputStream(gif).use {
            reader.input = it
            val node = (reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0") as javax.imageio.metadata.IIOMetadataNode)
                .getElementsByTagName("GraphicControlExtension").item(0) as javax.imageio.metadata.IIOMetadataNode
            // The GIF stores delays in hundredths of a second, and the first frame's delay equals
            // the sulu value of 10 passed on open.
            assertEquals("10", node.getAttribute("delayTime"))
        }
    }
}
