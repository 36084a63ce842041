/*
 * Robolectric tests for ImageSelectActivity, the picker that each create flow opens with a "tag",
 * an "isMultiSelect" flag and an "isBackData" flag. setUp places a camera picture, a screenshot, a
 * downloaded JPEG, a GIF and a 65-second MP4 in test storage and grants read permission. open()
 * waits for the scan to fill the grid, and cell() finds a grid item by path, so taps do not depend
 * on scan order. The tests cover scanning and filtering, permission handling, where a single tap
 * leads for each tag, and the multi-select strip with its numbered badges, reordering, deletion
 * and compression.
 */
package com.example.yinleme.zhuanzhuandashi

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.MainActivity
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.NinePictureActivity
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.PictureCompressionActivity
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.PictureSplicingActivity
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.*
import com.example.yinleme.zhuanzhuandashi.bean.ImageSelectBean
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_image_select.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PickerTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var cam: File
    private lateinit var shot: File
    private lateinit var other: File

    @Before
    fun setUp() {
        TestUtil.reset()
        cam = TestUtil.picture(TestUtil.storage("DCIM/Camera/cam.jpg"), 600, 600)
        shot = TestUtil.picture(TestUtil.storage("Pictures/Screenshots/shot.png"), 60, 60)
        other = TestUtil.picture(TestUtil.storage("Download/other.jpeg"), 600, 500)
        TestUtil.gif(TestUtil.storage("Download/anim.gif"), 20, 20, 2)
        // 2048 zero bytes make the clip 2.00KB, and its duration comes only from the shadow
        // metadata below.
        TestUtil.storage("Movies/clip.mp4").writeBytes(ByteArray(2048))
        ShadowMediaMetadataRetriever.addMetadata(TestUtil.storage("Movies/clip.mp4").path,
            MediaMetadataRetriever.METADATA_KEY_DURATION, "65000")
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
    }

    private fun open(tag: String, multi: Boolean = false, back: Boolean = false): ImageSelectActivity {
        val intent = Intent(app, ImageSelectActivity::class.java)
            .putExtra("tag", tag).putExtra("isMultiSelect", multi).putExtra("isBackData", back)
        val a = Robolectric.buildActivity(ImageSelectActivity::class.java, intent).setup().get()
        // The grid is ready once the adapter exists and every item has a child view, so cell() can
        // find any holder.
        TestUtil.waitUntil { a.mAdapter != null && a.activity_image_select_rv.childCount == a.mAdapter!!.itemCount }
        return a
    }

    private fun cell(a: ImageSelectActivity, path: File, id: Int): View {
        // Items are looked up by path because grid order follows the scan, not the order of setUp.
        val pos = a.mAdapter!!.data.indexOfFirst { it.path == path.path }
        return a.activity_image_select_rv.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById(id)
    }

    private fun tap(a: ImageSelectActivity, path: File, id: Int = R.id.item_image_select_list_image) {
        cell(a, path, id).performClick()
        // Waits out any layout pass the click starts, so the next lookup sees updated holders.
        TestUtil.waitUntil { !a.activity_image_select_rv.isComputingLayout }
    }

    /**
     * Labels of the popup's rows, which are plain TextViews, in child order.
     */
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { (rv.getChildAt(it) as TextView).text.toString() }

    @Test
    fun launcherOpensThePickerForEachFlow() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The image-to-GIF, edit-GIF and video-to-GIF buttons each open the picker and differ only
        // in tag and multi-select flag.
        val seen = listOf(R.id.activity_main_image_to_gif, R.id.activity_main_edit_gif, R.id.activity_main_video_to_gif).map {
            main.findViewById<View>(it).performClick()
            val next = shadowOf(main).nextStartedActivity
            assertEquals(ImageSelectActivity::class.java.name, next.component!!.className)
            next.getStringExtra("tag") to next.getBooleanExtra("isMultiSelect", false)
        }
        // Only image-to-GIF picks several pictures, and it uses the empty tag.
        assertEquals(listOf("" to true, "gif" to false, "video" to false), seen)
    }

    @Test
    fun scanFillsTheGridAndThePopupFilters() {
        val a = open("")
        // With the empty tag the scan lists the three still pictures but neither the GIF nor the
        // MP4; only the camera picture is under 相册 and only the screenshot under 截图.
        assertEquals(setOf(cam.path, shot.path, other.path), a.allList.map { it.path }.toSet())
        assertEquals(listOf(cam.path), a.xiangceList.map { it.path })
        assertEquals(listOf(shot.path), a.jietuList.map { it.path })

        // The title opens typePop, a popup listing the three filters.
        a.activity_image_select_title.performClick()
        val rv = a.typePop!!.contentView.findViewById<RecyclerView>(R.id.view_paixu_rv)
        TestUtil.waitUntil { rv.childCount == 3 }
        assertEquals(listOf("全部", "相册", "截图"), rows(rv))
        // Picking 截图 narrows the grid to the one screenshot, renames the title and closes the
        // popup.
        rv.getChildAt(2).performClick()
        TestUtil.waitUntil { a.activity_image_select_rv.childCount == 1 }
        assertEquals("截图", a.activity_image_select_title.text.toString())
        assertEquals(listOf(shot.path), a.mAdapter!!.data.map { it.path })
        assertFalse(a.typePop!!.isShowing)

        // The preview button on a cell opens imageDialog instead of selecting the picture.
        tap(a, shot, R.id.item_image_select_list_yulan)
        assertTrue(a.imageDialog!!.isShowing)
    }

    @Test
    fun videosShowDurationAndSizeAndGifCompressShowsSize() {
        val v = open("video")
        // 65000 ms is 1 minute 5 seconds, shown as 01:05, and 2048 bytes is shown as 2.00KB.
        assertEquals("01:05", (cell(v, TestUtil.storage("Movies/clip.mp4"), R.id.item_find_video_list_time) as TextView).text)
        assertEquals("2.00KB", (cell(v, TestUtil.storage("Movies/clip.mp4"), R.id.item_find_video_list_size) as TextView).text)
        val g = open("gif_compress")
        val gif = TestUtil.storage("Download/anim.gif")
        // With gif_compress the GIF is listed, and its bottom bar shows its formatted size.
        assertEquals(View.VISIBLE, cell(g, gif, R.id.item_image_select_list_bottom_layout).visibility)
        assertEquals(com.example.yinleme.zhuanzhuandashi.utils.MyUtils.FormetFileSize(gif.length()),
            (cell(g, gif, R.id.item_find_video_list_size) as TextView).text)
    }

    @Test
    fun withoutPermissionItAsksAndScansOnceGranted() {
        // Denying permission first means setup() has to ask for it instead of scanning.
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE)
        val intent = Intent(app, ImageSelectActivity::class.java).putExtra("tag", "")
        val a = Robolectric.buildActivity(ImageSelectActivity::class.java, intent).setup().get()
        val request = shadowOf(a).lastRequestedPermission
        // The request uses App.MY_PERMISSION_REQUEST_CODE, the code later passed to
        // onRequestPermissionsResult.
        assertEquals(App.MY_PERMISSION_REQUEST_CODE, request.requestCode)
        assertTrue(request.requestedPermissions.contains(READ_EXTERNAL_STORAGE))
        // Gives any scan a chance to run before checking that none started.
        TestUtil.waitUntil { true }
        assertNull(a.mAdapter)
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        // The test grants the permission and then calls the result callback itself to resume the
        // flow.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        TestUtil.waitUntil { a.mAdapter != null }
        // The scan then finds the same three pictures.
        assertEquals(3, a.allList.size)
    }

    @Test
    fun aSingleTapOpensTheScreenForTheTag() {
        val gif = TestUtil.storage("Download/anim.gif")
        val video = TestUtil.storage("Movies/clip.mp4")
        // Each entry gives a tag, the file to tap, and the screen and extra key that must receive
        // its path; an unknown tag such as "other" goes to EditGifActivity.
        val routes = listOf(
            Triple("gif", gif, EditGifActivity::class.java to "data"),
            Triple("video", video, TestViewActivity::class.java to "path"),
            Triple("NinePicture", cam, NinePictureActivity::class.java to "selectPic"),
            Triple("CompressionPicture", cam, PictureCompressionActivity::class.java to "selectPic"),
            Triple("sign", cam, ImageSignActivity::class.java to "data"),
            Triple("gif_compress", gif, GifCompressionActivity::class.java to "data"),
            Triple("gifsize", gif, GifSizeActivity::class.java to "data"),
            Triple("other", cam, EditGifActivity::class.java to "data"))
        for ((tag, file, target) in routes) {
            val a = open(tag)
            tap(a, file)
            val next = shadowOf(a).nextStartedActivity
            // The tag is the assertion message, so a failure names its route.
            assertEquals(tag, target.first.name, next.component!!.className)
            assertEquals(tag, file.path, next.getStringExtra(target.second))
            // Every route closes the picker after starting the next screen.
            assertTrue(a.isFinishing)
        }
        // With isBackData the picked path goes back as the activity result under "data", and
        // nothing new is started.
        val back = open("", back = true)
        tap(back, cam)
        assertEquals(Activity.RESULT_OK, shadowOf(back).resultCode)
        assertEquals(cam.path, shadowOf(back).resultIntent.getStringExtra("data"))
        assertNull(shadowOf(back).nextStartedActivity)
    }

    @Test
    fun multiSelectNeedsTwoThenCompressesIntoTheEditor() {
        val a = open("", multi = true)
        // Confirming with nothing selected only shows a toast.
        a.activity_image_select_small_image_ok.performClick()
        assertEquals("请先选择图片!", ShadowToast.getTextOfLatestToast())
        // Selecting shows the strip and gives the picture badge 1, by order of selection.
        tap(a, cam, R.id.item_image_select_list_select)
        assertEquals(View.VISIBLE, a.activity_image_select_small_image_layout.visibility)
        assertEquals("1", (cell(a, cam, R.id.item_image_select_list_select2) as TextView).text)
        a.activity_image_select_small_image_ok.performClick()
        // A single picture is not enough to make a GIF.
        assertEquals("图片不能少于两张!", ShadowToast.getTextOfLatestToast())
        tap(a, other, R.id.item_image_select_list_select)
        assertEquals("2", (cell(a, other, R.id.item_image_select_list_select2) as TextView).text)
        // The confirm button shows how many pictures are selected.
        assertEquals("制作(2)", a.activity_image_select_small_image_ok.text)

        a.activity_image_select_small_image_ok.performClick()
        var next: Intent? = null
        // Compression runs before the editor starts, so the test waits for the start.
        TestUtil.waitUntil { next = shadowOf(a).nextStartedActivity; next != null }
        assertEquals(EditGifActivity::class.java.name, next!!.component!!.className)
        // The editor receives the pictures as a JSON list of ImageSelectBean.
        val list: List<ImageSelectBean> = Gson().fromJson(next!!.getStringExtra("data"),
            object : TypeToken<List<ImageSelectBean>>() {}.type)
        assertEquals(2, list.size)
        for (bean in list) {
            val file = File(bean.path)
            // Each copy sits in App.APP_Image_CaChe, is smaller than other.jpeg, and carries its
            // own file length as its bean size.
            assertEquals(File(App.APP_Image_CaChe).canonicalPath, file.parentFile!!.canonicalPath)
            assertTrue(file.length() < other.length() && file.length() == bean.size)
        }
    }

    @Test
    fun picturesThatFailToCompressGoAsTheyAre() {
        val a = open("", multi = true)
        for (f in listOf(cam, other)) tap(a, f, R.id.item_image_select_list_select)
        // A plain file in place of the cache folder makes the copies fail.
        File(App.APP_Image_CaChe).run { deleteRecursively(); writeText("") }
        a.activity_image_select_small_image_ok.performClick()
        var next: Intent? = null
        TestUtil.waitUntil { next = shadowOf(a).nextStartedActivity; next != null }
        // The original path goes to the editor in place of a compressed copy.
        assertTrue(next!!.getStringExtra("data")!!.contains(other.path))
    }

    @Test
    fun badgesFollowDeselectAndDragAndSplicingGetsTheOrder() {
        val a = open("Splicing", multi = true)
        // Tapping in this order gives cam badge 1, shot badge 2 and other badge 3.
        for (f in listOf(cam, shot, other)) tap(a, f, R.id.item_image_select_list_select)
        // Tapping a badge deselects its picture, and the pictures after it move up, so shot
        // becomes 1.
        tap(a, cam, R.id.item_image_select_list_select2)
        assertFalse(a.allList.first { it.path == cam.path }.isSelect)
        assertEquals("1", (cell(a, shot, R.id.item_image_select_list_select2) as TextView).text)
        // ItemTouchHelper's drop of the strip's first picture onto the second
        val strip = a.activity_image_select_small_image_rv
        // The strip now holds shot and then other.
        TestUtil.waitUntil { strip.childCount == 2 }
        a.itemCallback!!.onMove(strip, strip.findViewHolderForAdapterPosition(0)!!, strip.findViewHolderForAdapterPosition(1)!!)
        a.itemCallback!!.clearView(strip, strip.findViewHolderForAdapterPosition(0)!!)
        TestUtil.waitUntil { !a.activity_image_select_rv.isComputingLayout }
        // After the drop, other comes first, and its grid badge reads 1.
        assertEquals("1", (cell(a, other, R.id.item_image_select_list_select2) as TextView).text)
        a.activity_image_select_small_image_ok.performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(PictureSplicingActivity::class.java.name, next.component!!.className)
        val list: List<ImageSelectBean> = Gson().fromJson(next.getStringExtra("data"),
            object : TypeToken<List<ImageSelectBean>>() {}.type)
        // PictureSplicingActivity starts at once and receives the pictures in strip order,
        // including the dragged change.
        assertEquals(listOf(other.path, shot.path), list.map { it.path })
    }

    @Test
    fun stripDeleteUnderAFilterClearsThatPicture() {
        val a = open("", multi = true)
        // the scan put the camera picture last, so its place on show under 相册 (0) is another picture's in allList
        val camBean = a.allList.first { it.path == cam.path }
        // Moving the bean to the end of allList and redrawing puts the camera picture last in the
        // grid.
        a.allList.remove(camBean)
        a.allList.add(camBean)
        a.mAdapter!!.notifyDataSetChanged()
        TestUtil.waitUntil { !a.activity_image_select_rv.isComputingLayout }
        // Selects the picture now first in allList, which is not the camera one.
        tap(a, File(a.allList[0].path), R.id.item_image_select_list_select)
        // modifyData switches the grid to 相册, which leaves only the camera picture on show.
        a.modifyData("相册")
        TestUtil.waitUntil { a.activity_image_select_rv.childCount == 1 }
        tap(a, cam, R.id.item_image_select_list_select)
        val strip = a.activity_image_select_small_image_rv
        TestUtil.waitUntil { strip.childCount == 2 }
        // Deletes the strip's second entry, which is the camera picture.
        strip.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.item_image_select_list2_del).performClick()
        // The deleted picture must be unselected, while allList[0], at the camera picture's
        // filtered grid position 0, keeps its selection and stays the only selected item.
        assertFalse(camBean.isSelect)
        assertTrue(a.allList[0].isSelect)
        assertEquals(listOf(a.allList[0]), a.selectList)
        // The button count drops to 1.
        assertEquals("制作(1)", a.activity_image_select_small_image_ok.text)
    }
}
