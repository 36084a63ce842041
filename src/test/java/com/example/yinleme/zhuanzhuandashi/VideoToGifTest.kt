/*
 * Tests the video-to-GIF screen on the host. setUp makes a real 2-second 320x240 clip with ffmpeg
 * and gives Robolectric's media shadows a frame from it and the duration ffprobe reads, so the
 * activity's retriever and player see that clip. open() starts the screen, fires the surface
 * callbacks by hand and waits for the loading dialog to close. Each test then works the screen by
 * touch and click, and saveAndWait runs the main looper until an activity is started.
 * TestUtil.reset runs first because App statics and saved settings outlive a test.
 */
package com.example.yinleme.zhuanzhuandashi

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceView
import android.widget.LinearLayout
import com.blankj.utilcode.util.SPUtils
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.CompressSuccessActivity
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.EditGifActivity
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.TestViewActivity
import com.example.yinleme.zhuanzhuandashi.utils.MyUtils
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class VideoToGifTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var clip: File
    /**
     * Kept so a test can move the same activity on through its lifecycle, as destroy() does in the
     * second test.
     */
    private lateinit var screen: org.robolectric.android.controller.ActivityController<TestViewActivity>

    /**
     * Needs ffmpeg and ffprobe on PATH. On a non-zero exit the assertion fails with the merged
     * stdout and stderr as its message.
     */
    private fun run(vararg cmd: String): String {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        val out = p.inputStream.bufferedReader().readText()
        assertEquals(out, 0, p.waitFor())
        return out
    }

    /** The host's part: a real clip, and the media shadows told what ffprobe/ffmpeg read from it. */
    @Before
    fun setUp() {
        TestUtil.reset()
        clip = File(tmp.root, "clip.mp4")
        // The synthetic testsrc pattern at 10 frames a second for 2 seconds gives 20 frames at
        // 320x240.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-t", "2", "-pix_fmt", "yuv420p", clip.path)
        val frame = File(tmp.root, "frame.png")
        // The frame at the 1 s mark is registered below at 1000000, because MediaMetadataRetriever
        // frame times are in microseconds.
        run("ffmpeg", "-v", "error", "-ss", "1", "-i", clip.path, "-frames:v", "1", frame.path)
        val probe = JSONObject(run("ffprobe", "-v", "quiet", "-print_format", "json", "-show_format", clip.path))
        // ffprobe reports the duration in seconds as text, for example "2.000000", which becomes
        // 2000 ms.
        val durationMs = (probe.getJSONObject("format").getString("duration").toDouble() * 1000).toInt()
        // Any file-descriptor source maps to the clip path, so the shadows find the data
        // registered under that path even when the video is opened by descriptor.
        DataSource.setFileDescriptorTransform { _, _ -> clip.path }
        ShadowMediaMetadataRetriever.addFrame(clip.path, 1000000, BitmapFactory.decodeFile(frame.path))
        ShadowMediaMetadataRetriever.addMetadata(clip.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "$durationMs")
        // MediaInfo(durationMs, 0) makes the shadow player report this duration with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.path), ShadowMediaPlayer.MediaInfo(durationMs, 0))
    }

    private fun open(): TestViewActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), TestViewActivity::class.java)
            .putExtra("path", clip.path).putExtra("tag", "video")
        screen = Robolectric.buildActivity(TestViewActivity::class.java, intent).setup()
        val a = screen.get()
        // Robolectric creates no real surface, so nothing the screen starts from surfaceCreated
        // would run without this.
        surfaceCreated(a)
        // Fails after the default 30 s if the loading dialog never closes.
        TestUtil.waitUntil { !a.dlg.isShowing }
        return a
    }

    private fun surfaceCreated(a: TestViewActivity) {
        val holder = shadowOf(a.findViewById<SurfaceView>(R.id.surface)).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
    }

    private fun drag(a: TestViewActivity, from: Float, to: Float) {
        // Touch x is a fraction of this child's width. In the first test a drag from 0 to 0.5 on
        // the 2_000_000 span moves startTime to 1_000_000.
        val bar = a.findViewById<LinearLayout>(R.id.activity_test_view_layout).getChildAt(0)
        val t = SystemClock.uptimeMillis()
        // Down, move and up share one timestamp and are all placed at half the height.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x * bar.width, bar.height / 2f, 0))
        }
    }

    private fun saveAndWait(a: TestViewActivity): Intent {
        a.findViewById<android.view.View>(R.id.activity_test_view_save).performClick()
        var next: Intent? = null
        // Uses a 60 s limit instead of the 30 s default. Idling the looper lets results posted
        // back to the main thread arrive.
        TestUtil.waitUntil(60) { next = shadowOf(a).nextStartedActivity; next != null }
        // nextStartedActivity removes the intent it returns, so each started activity can be read
        // only once.
        return next!!
    }

    @Test
    fun theRangeIsCutIntoAHalfSizeGifAndTheResultOpens() {
        val a = open()
        val params = a.findViewById<SurfaceView>(R.id.surface).layoutParams
        assertEquals(320 to 240, params.width to params.height)
        // 2_000_000 for a 2 s clip, so allTime counts microseconds.
        assertEquals(2_000_000L, a.allTime)

        drag(a, 0f, 0.5f)
        assertEquals(1_000_000L, a.startTime)
        // Playback is already running after the drag, and the play button toggles it off.
        assertTrue(a.player!!.isPlaying)
        a.findViewById<android.view.View>(R.id.activity_test_view_play_btn).performClick()
        assertFalse(a.player!!.isPlaying)

        val next = saveAndWait(a)
        assertEquals(CompressSuccessActivity::class.java.name, next.component!!.className)
        assertEquals("video", next.getStringExtra("type"))
        val gif = File(next.getStringExtra("path")!!)
        val image = ImageIO.read(gif)
        // 160x120 is half of 320x240 on each side.
        assertEquals(160 to 120, image.width to image.height)
        // 10 frames is one second at the clip's 10 fps, which matches the range from the 1 s start
        // to the 2 s end.
        assertEquals(10, TestUtil.readGif(gif).first)
        assertEquals(160 to 120, a.saveWidth to a.saveHeight)
        assertTrue(SPUtils.getInstance().getString("saveFileList").contains(gif.name))
        // reset cleared the counter, so one save raises it from 0 to 1.
        assertEquals(1, SPUtils.getInstance().getInt("youkecishu"))
        assertEquals("已保存至${MyUtils.getSaveImagePath()}${gif.name}", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
    }

    @Test
    fun aNewSurfaceFreesTheOldPlayerAndClosingStopsTheRangeCheck() {
        val a = open()
        val first = a.player!!
        // A second surfaceCreated must release the first player, which the shadow reports as END.
        surfaceCreated(a)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        drag(a, 0f, 0.5f)
        // destroy() runs onDestroy, and the range check started by the drag must be disposed by
        // then.
        screen.destroy()
        assertTrue(a.checkDisposable!!.isDisposed)
    }

    @Test
    fun pastTheFreeSavesOnlyVipConverts() {
        // Setting the counter to App.youkecishu itself puts a non-VIP user at the limit.
        SPUtils.getInstance().put("youkecishu", App.youkecishu)
        val a = open()
        a.findViewById<android.view.View>(R.id.activity_test_view_save).performClick()
        // Instead of converting, the screen shows a hint dialog, keeps the loading dialog closed
        // and starts nothing.
        val hint: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(hint.isShowing)
        assertFalse(a.dlg.isShowing)
        assertNull(shadowOf(a).nextStartedActivity)
        hint.dismiss()

        // With App.isVip set to "1" the same save goes through and leaves the counter unchanged.
        App.isVip = "1"
        assertEquals(CompressSuccessActivity::class.java.name, saveAndWait(a).component!!.className)
        assertEquals(App.youkecishu, SPUtils.getInstance().getInt("youkecishu"))
    }

    @Test
    fun aFailedConversionToasts() {
        val a = open()
        val folder = File(MyUtils.getSaveImagePath())
        folder.deleteRecursively()
        // A plain file with the save folder's name makes writing the GIF there fail.
        folder.writeText("not a folder")
        a.findViewById<android.view.View>(R.id.activity_test_view_save).performClick()
        TestUtil.waitUntil(60) { ShadowToast.getTextOfLatestToast() == "转换失败!" }
        assertFalse(a.dlg.isShowing)
        assertNull(shadowOf(a).nextStartedActivity)
        // Removed so that later code can create the folder again.
        folder.delete()
    }

    @Test
    fun videoFramesOpenTheEditorFromTwoOn() {
        val a = open()
        // After a single delivered frame, onFinish toasts and starts nothing.
        a.onBitMap(TestUtil.bitmap(40, 30, 0), 1, 2)
        a.onFinish()
        assertEquals("视频帧数小于2!", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
        // The list ends with 2 entries from three calls, one of them null.
        a.onBitMap(null, 2, 3)
        a.onBitMap(TestUtil.bitmap(40, 30, 0), 3, 3)
        a.onFinish()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(EditGifActivity::class.java.name, next.component!!.className)
        // The editor gets tag "video" and sulu 24.
        assertEquals("video" to 24, next.getStringExtra("tag") to next.getIntExtra("sulu", 0))
        assertEquals(2, App.bitmapList.size)
    }
}
