/*
 * Robolectric tests for CompressSuccessActivity, opened on a saved two-frame GIF with a "type"
 * extra of "gif" or "video". setUp writes the file into MyUtils' save-image folder and stores one
 * matching record through MyUtils.saveData. record() reads that stored list back as JSON so the
 * rename tests can check that a rename reaches both the file and its record. The tests cover
 * inline and dialog renaming, the share, edit, compress and home buttons, and whether the file
 * record is posted to a local BackendServer.
 */
package com.example.yinleme.zhuanzhuandashi

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.blankj.utilcode.util.SPUtils
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.CompressSuccessActivity
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.EditGifActivity
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.GifCompressionActivity
import com.example.yinleme.zhuanzhuandashi.bean.SaveFilesBean
import com.example.yinleme.zhuanzhuandashi.utils.MyUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_compress_success.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CompressSuccessTest {
    private lateinit var gif: File

    @Before
    fun setUp() {
        TestUtil.reset()
        // A 30 by 20 GIF with 2 frames, named a.gif so the rename tests start from a known name.
        gif = TestUtil.gif(File(MyUtils.getSaveImagePath(), "a.gif"), 30, 20, 2)
        MyUtils.saveData("a.gif", 1L, "30 x 20px")
    }

    private fun open(type: String): CompressSuccessActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), CompressSuccessActivity::class.java)
            .putExtra("path", gif.path).putExtra("type", type)
        return Robolectric.buildActivity(CompressSuccessActivity::class.java, intent).setup().get()
    }

    /**
     * single() fails unless the saved list holds exactly one entry, so a rename must update the
     * record rather than add a second one.
     */
    private fun record(): SaveFilesBean = Gson().fromJson<List<SaveFilesBean>>(SPUtils.getInstance().getString("saveFileList"),
        object : TypeToken<List<SaveFilesBean>>() {}.type).single()

    @Test
    fun inlineRenameRefusesEmptyAndExistingNamesAndAddsGif() {
        val a = open("gif")
        // The size label shows the file length as formatted by MyUtils.FormetFileSize.
        assertEquals(MyUtils.FormetFileSize(gif.length()), a.activity_compress_success_daxiao.text.toString())
        // In gif mode the name is edited inline, so the second name label stays hidden.
        assertEquals(View.GONE, a.activity_compress_success_name2.visibility)
        a.activity_compress_success_name.setText("")
        a.activity_compress_success_save.performClick()
        assertEquals("请输入文件名", ShadowToast.getTextOfLatestToast())
        // Another file named b.gif in the same folder makes "b.gif" a taken name.
        File(gif.parent, "b.gif").writeText("x")
        // Both spellings are refused, which shows the extension is added before the existence
        // check when the typed name lacks it.
        for (name in listOf("b.gif", "b")) {
            a.activity_compress_success_name.setText(name)
            a.activity_compress_success_save.performClick()
            // The typed name is the assertion message, so a failure says which input slipped
            // through.
            assertEquals(name, "文件名已经存在,请修改!", ShadowToast.getTextOfLatestToast())
        }
        // Refused names must leave the original file in place and the screen open.
        assertTrue(gif.exists() && !a.isFinishing)

        a.activity_compress_success_name.setText("cat")
        a.activity_compress_success_save.performClick()
        assertFalse(gif.exists())
        assertTrue(File(gif.parent, "cat.gif").exists())
        // The record's name and path both follow the rename to cat.gif.
        assertEquals("cat.gif" to gif.parent + "/cat.gif", record().name to record().path)
        assertTrue(a.isFinishing)
    }

    @Test
    fun aVideoResultIsRenamedThroughTheDialog() {
        // In video mode the inline name field is gone and the video action row is shown, so
        // renaming goes through a dialog.
        val a = open("video")
        assertEquals(View.GONE, a.activity_compress_success_name.visibility)
        assertEquals(View.VISIBLE, a.activity_compress_success_video_caozuo.visibility)
        a.activity_compress_success_edit_name.performClick()
        val window = ShadowAlertDialog.getLatestAlertDialog().window!!
        val edit = window.findViewById<EditText>(R.id.dialog_rename_edit)
        // The dialog's field starts with the current file name, extension included.
        assertEquals("a.gif", edit.text.toString())
        edit.setText("")
        window.findViewById<TextView>(R.id.dialog_rename_ok).performClick()
        assertEquals("请输入新文件名", ShadowToast.getTextOfLatestToast())
        File(gif.parent, "b.gif").writeText("x")
        // Typing "b" without the extension still collides with b.gif.
        edit.setText("b")
        window.findViewById<TextView>(R.id.dialog_rename_ok).performClick()
        assertEquals("文件名已经存在,请修改!", ShadowToast.getTextOfLatestToast())
        edit.setText("dog")
        window.findViewById<TextView>(R.id.dialog_rename_ok).performClick()
        assertEquals("dog.gif", a.activity_compress_success_name2.text.toString())
        assertTrue(File(gif.parent, "dog.gif").exists() && !gif.exists())
        assertEquals("dog.gif", record().name)
        // A successful rename closes the dialog.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun shareEditCompressAndHomeHandTheFileOn() {
        val a = open("gif")
        a.activity_compress_success_fenxiang.performClick()
        val chooser = shadowOf(a).nextStartedActivity
        // Sharing goes through a chooser whose inner intent carries the GIF MIME type and a
        // content URI for the file.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/gif", share.type)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI is the file provider's external root followed by the file's path relative to
        // external storage.
        assertEquals("content://com.example.yinleme.zhuanzhuandashi.fileprovider/external" +
            gif.path.removePrefix(android.os.Environment.getExternalStorageDirectory().path), uri.toString())

        a.activity_compress_success_edit.performClick()
        val edit = shadowOf(a).nextStartedActivity
        assertEquals(EditGifActivity::class.java.name, edit.component!!.className)
        // Edit and compress both pass the path under "data" and tell their target screens apart by
        // "tag": "gif" for EditGifActivity and "gif_compress" for GifCompressionActivity.
        assertEquals(gif.path to "gif", edit.getStringExtra("data") to edit.getStringExtra("tag"))
        a.activity_compress_success_yasuo.performClick()
        val compress = shadowOf(a).nextStartedActivity
        assertEquals(GifCompressionActivity::class.java.name, compress.component!!.className)
        assertEquals(gif.path to "gif_compress", compress.getStringExtra("data") to compress.getStringExtra("tag"))

        val home = open("gif")
        // Home returns RESULT_OK to the caller and finishes.
        home.activity_compress_success_home.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(home).resultCode)
        assertTrue(home.isFinishing)
    }

    @Test
    fun theFileRecordGoesToTheServerOnlyWithVipTimes() {
        BackendServer.records.clear()
        // The server listens on port 8090 and collects each posted record in
        // BackendServer.records, which is cleared first so earlier tests leave nothing behind.
        val server = BackendServer.start(8090, File("."))
        try {
            open("gif")
            // Gives the first open time to post, so the empty check below would catch a record
            // sent without VIP times.
            Thread.sleep(300)
            TestUtil.waitUntil { true }
            assertTrue(BackendServer.records.isEmpty())
            // With App.vip_times set, opening the screen posts exactly one record.
            App.vip_times = 1
            open("gif")
            TestUtil.waitUntil { BackendServer.records.isNotEmpty() }
            val line = BackendServer.records.single()
            // The record carries the file name, its byte length and mode=single.
            assertTrue(line, line.contains("name=a.gif") && line.contains("size=${gif.length()}") && line.contains("mode=single"))
        } finally {
            // Stopped in finally so port 8090 is free for later tests even when an assertion
            // fails.
            server.stop(0)
        }
    }
}
