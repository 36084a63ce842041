/*
 * Runs the GIF editing screen: it loads frames from a GIF file, from video frames left in
 * App.bitmapList, or from image paths, then plays them on a background loop under draggable
 * overlay text with a chosen font, and saves the result as a GIF. Playback runs on a plain thread
 * that posts message 1 for each frame to EditGifHandler, and a loop ends when isLoopExit is set or
 * threadTag changes. modifyImageBg copies the frames in bitmapList onto white backgrounds in
 * App.bitmapList2 and starts GifMergeTask. When a size limit is set, startYaSuo starts
 * GifCompressTask. Worker threads and the handler share the activity's mutable fields.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import com.bumptech.glide.load.resource.gif.GifBitmapProvider
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.R
import com.example.yinleme.zhuanzhuandashi.base.BaseActivity
import com.example.yinleme.zhuanzhuandashi.base.BasePresent
import com.example.yinleme.zhuanzhuandashi.bean.ImageSelectBean
import com.example.yinleme.zhuanzhuandashi.bean.ZiTiBean
import com.example.yinleme.zhuanzhuandashi.manager.ThreadManager
import com.example.yinleme.zhuanzhuandashi.retrofitService.ApiManage
import com.example.yinleme.zhuanzhuandashi.utils.MyLogUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyToastUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyUtils
import com.example.yinleme.zhuanzhuandashi.widget.MyTextTuoDongView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_edit_gif.*
import java.io.File
import java.io.FileOutputStream

/**
 * GIF编辑: 播放gif/图片/视频帧, 加文字和字体, 保存成gif(原图或压缩到指定大小)
 */
class EditGifActivity : BaseActivity<BasePresent>() {
    /**
     * Mode from the intent: "gif", "video", or any other value, which means the data extra holds
     * image paths.
     */
    var tag = ""
    var sulu = 24
    // 每帧的时间 毫秒
    var frameTime = 300L
    var imageList: MutableList<ImageSelectBean> = ArrayList()
    /**
     * Filled by readGif; each frame is copied into its own immutable ARGB_8888 bitmap.
     */
    var gifList: MutableList<Bitmap> = ArrayList()
    // 保存时按帧序号截取的帧
    var bitmapList = HashMap<Int, Bitmap>()
    // 已截取的帧数
    val bitmapSize: Int
        get() = bitmapList.size
    /**
     * Volatile because the playback thread reads it while the UI thread sets it in save and
     * onDestroy.
     */
    @Volatile
    var isLoopExit = false
    /**
     * startGifTime stores a new timestamp here, and an older loop sees the mismatch and ends at
     * its next check.
     */
    @Volatile
    var threadTag = 0L
    var isSave = false
    var oldImageWidht = 0
    var oldImageHeight = 0
    var selectYuan = false
    // 循环次数 0为一直循环
    var num = 0
    var saveWidth = 0
    var saveHeight = 0
    // 2为原图保存, 其他压缩到selectSize以内
    var type = 2
    /**
     * Size limit in bytes, read from the size field as kilobytes, e.g. 500 gives 512000.
     */
    var selectSize = 0L
    var savePath = ""
    var saveName = ""
    var newsaveName = ""
    var oldSize = 0L
    /**
     * Scale for both sides of every frame in one compression pass; it stays 1.0 until startYaSuo
     * sets it.
     */
    var sizebili = 1.0
    var isHeChengSuccess = false
    var isYaSuoSuccess = false
    var ztBeanList: MutableList<ZiTiBean> = ArrayList()
    var selectZtFilePath = ""
    var myTextTuoDongView: MyTextTuoDongView? = null
    var ztAdapter: EditGifZiTiAdapter? = null
    /**
     * Wraps this activity so that worker tasks reach its fields through handler.activity.
     */
    val handler = EditGifHandler(this)

    override fun createPresenter(): BasePresent {
        return BasePresent()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_gif)
        tag = intent.getStringExtra("tag")
        sulu = intent.getIntExtra("sulu", 24)
        // In gif mode this is a GIF path and in video mode it is unused; otherwise it is a JSON
        // array of ImageSelectBean or a single path.
        val data = intent.getStringExtra("data")

        myTextTuoDongView = MyTextTuoDongView(this)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        activity_edit_gif_gif_bg.addView(myTextTuoDongView, params)
        activity_edit_gif_gif_bg.setOnClickListener(EditGifEmptyClickListener)
        activity_edit_gif_text_edit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                myTextTuoDongView?.textView?.text = s
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // 默认字体在第一个, 其余需要下载
        ztBeanList.add(ZiTiBean(R.drawable.zt_moren, "默认", true))
        ztBeanList.add(ZiTiBean(R.drawable.zt_cuhei, "粗黑体", false))
        ztBeanList.add(ZiTiBean(R.drawable.zt_chenxian, "衬线体", false))
        ztBeanList.add(ZiTiBean(R.drawable.zt_dengkuan, "等宽体", false))
        ztBeanList[0].isSelect = true
        for (bean in ztBeanList) {
            // A font counts as downloaded when ZT_DOWN_PATH + name + endName exists, which is the
            // path that downZiTi writes.
            if (File(App.ZT_DOWN_PATH + bean.name + bean.endName).exists()) bean.isDown = true
        }
        activity_edit_gif_wz_zt_rv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        ztAdapter = EditGifZiTiAdapter(this, R.layout.item_zt_list, ztBeanList)
        activity_edit_gif_wz_zt_rv.adapter = ztAdapter

        activity_edit_gif_save.setOnClickListener { save() }

        when (tag) {
            "gif" -> {
                showDialog()
                // Message 2 is sent after readGif returns whether decoding worked or not, because
                // readGif catches its own errors.
                ThreadManager.getInstance().run {
                    readGif(data)
                    handler.sendEmptyMessage(2)
                }
            }
            "video" -> {
                // Integer division of the frame rate, e.g. a sulu of 24 gives 1000 / 24 = 41 ms
                // per frame.
                frameTime = 1000L / sulu
                showDialog()
                // 帧存成文件, 播放时按路径读取
                ThreadManager.getInstance().run {
                    MyUtils.creatDirectory(App.APP_Image_CaChe)
                    // Each frame is written as a JPEG at quality 90 and also kept in memory on its
                    // bean; the index in the name keeps names distinct within one run.
                    for ((i, bitmap) in App.bitmapList.withIndex()) {
                        val bean = ImageSelectBean()
                        bean.path = App.APP_Image_CaChe + "frame_" + System.currentTimeMillis() + "_" + i + ".jpg"
                        FileOutputStream(bean.path).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                        bean.bitmap = bitmap
                        imageList.add(bean)
                    }
                    handler.sendEmptyMessage(2)
                }
            }
            else -> {
                // A leading [ marks a JSON list; anything else is a single path wrapped in a
                // one-item list.
                if (data.startsWith("[")) {
                    // Gson fills path and the other fields but never bitmap, because that field is
                    // transient.
                    imageList = Gson().fromJson(data, object : TypeToken<MutableList<ImageSelectBean>>() {}.type)
                } else {
                    val bean = ImageSelectBean()
                    bean.path = data
                    imageList.add(bean)
                }
                startGifTime(System.currentTimeMillis())
            }
        }
    }

    /**
     * 用glide的gif解码器把gif拆成帧
     */
    private fun readGif(path: String) {
        try {
            val decoder = StandardGifDecoder(GifBitmapProvider(Glide.get(this).bitmapPool, Glide.get(this).arrayPool))
            decoder.read(File(path).readBytes())
            // advance moves to the next frame before nextFrame renders it, and the copy gives each
            // entry its own bitmap.
            for (i in 0 until decoder.frameCount) {
                decoder.advance()
                gifList.add(decoder.nextFrame!!.copy(Bitmap.Config.ARGB_8888, false))
            }
            // The first frame's delay is used for the whole GIF with a floor of 20 ms, e.g. a
            // delay of 10 becomes 20.
            if (decoder.frameCount > 0) frameTime = Math.max(decoder.getDelay(0), 20).toLong()
        } catch (e: Exception) {
            MyLogUtils.testLog("gif解析失败 " + e.message)
        }
    }

    /**
     * 播放循环: 每帧发一次1, 直到isLoopExit或threadTag换了
     */
    fun startGifTime(tag: Long) {
        threadTag = tag
        isLoopExit = false
        Thread(Runnable {
            var i = 0
            while (!isLoopExit && threadTag == tag) {
                // Each message carries the frame index in arg1 and the loop's tag in obj, so
                // messages from a replaced loop can be told apart.
                handler.sendMessage(Message.obtain(handler, 1, i, 0, tag))
                // Wraps after the last frame, e.g. with 5 frames the order is 0,1,2,3,4,0;
                // imageList must not be empty because the modulo divides by its size.
                i = (i + 1) % imageList.size
                Thread.sleep(frameTime)
            }
        }).start()
    }

    fun save() {
        // Both frame stores are emptied first so that a repeated save does not append to the
        // frames of the previous one.
        bitmapList.clear()
        App.bitmapList2.clear()
        savePath = MyUtils.getSaveImagePath()
        saveName = "${System.currentTimeMillis()}.gif"
        selectYuan = activity_edit_gif_yuan.isChecked
        val size = activity_edit_gif_size_edit.text.toString()
        if (size.isEmpty()) {
            type = 2
        } else {
            type = 1
            selectSize = size.toLong() * 1024
        }
        isSave = true
        showDialog()
        setDialogProgressText("正在生成…")
        // Raw video frames are reused only when the checkbox is off and there is no overlay text.
        if (tag == "video" && !selectYuan && activity_edit_gif_text_edit.text.isEmpty()) {
            // 没有文字和圆形, 直接用视频帧合成
            isLoopExit = true
            App.bitmapList2.addAll(App.bitmapList)
            handler.sendEmptyMessage(3)
        } else {
            // 换新的threadTag重新播放一轮, 由handler逐帧截取
            startGifTime(System.currentTimeMillis())
        }
    }

    /**
     * 把帧布局连同文字画成bitmap
     */
    fun getViewToBitmap(view: View): Bitmap {
        // The view must already be laid out, because a width or height of 0 makes createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * 圆形帧放到纯色背景上(gif没有透明), 再合成
     */
    fun modifyImageBg() {
        // Keys are looked up as 0 until size with !!, so bitmapList must hold keys from 0 with no
        // gaps.
        for (i in 0 until bitmapList.size) {
            val circle = bitmapList[i]!!
            val bitmap = Bitmap.createBitmap(circle.width, circle.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // The white fill goes down first, so transparent pixels such as circle corners come
            // out white in the GIF.
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(circle, 0f, 0f, null)
            App.bitmapList2.add(bitmap)
        }
        bitmapList.clear()
        if (activity_edit_gif_cishu_edit.text.isNotEmpty()) {
            num = activity_edit_gif_cishu_edit.text.toString().toInt()
        }
        saveWidth = App.bitmapList2[0].width
        saveHeight = App.bitmapList2[0].height
        Thread(GifMergeTask(handler)).start()
    }

    /**
     * 开始压缩: 第一次的比例和同handler的规则
     */
    fun startYaSuo() {
        oldSize = File(savePath + saveName).length()
        // A target below half the current size starts at 0.5, otherwise 0.8; e.g. 300 KB wanted
        // from 1000 KB gives 0.3, so 0.5 per side.
        sizebili = if (selectSize.toDouble() / oldSize < 0.5) 0.5 else 0.8
        newsaveName = "yasuo_$saveName"
        setDialogProgressText("正在压缩…")
        // GifCompressTask rescales App.bitmapList2 in place, so each later pass starts from frames
        // that are already smaller.
        Thread(GifCompressTask(handler)).start()
    }

    fun modifyZiTi(path: String) {
        myTextTuoDongView?.textView?.typeface = Typeface.createFromFile(path)
    }

    /**
     * pos为-1: 没有解析到, 关闭编辑; 否则提示下载字体
     */
    fun showhintDialog(pos: Int, item: ZiTiBean) {
        if (pos == -1) {
            AlertDialog.Builder(this).setMessage("没有解析到图片!").setCancelable(false)
                .setPositiveButton("确定") { _, _ -> finish() }.show()
            return
        }
        AlertDialog.Builder(this).setMessage("下载字体" + item.name + "?")
            .setNegativeButton("取消", null)
            .setPositiveButton("下载") { _, _ -> downZiTi(item) }.show()
    }

    private fun downZiTi(item: ZiTiBean) {
        showDialog()
        ThreadManager.getInstance().run {
            try {
                // blockingFirst waits on the pool thread for the font file, requested as name +
                // endName, e.g. 粗黑体.ttf.
                val body = ApiManage.getApi().downZiTi(item.name + item.endName).blockingFirst()
                MyUtils.creatDirectory(App.ZT_DOWN_PATH)
                File(App.ZT_DOWN_PATH + item.name + item.endName).writeBytes(body.bytes())
                // isDown changes only after the bytes are written, so a failed download leaves the
                // font marked as missing.
                item.isDown = true
            } catch (e: Exception) {
                MyLogUtils.testLog("字体下载失败 " + e.message)
            }
            runOnUiThread {
                if (item.isDown) ztAdapter?.notifyDataSetChanged() else MyToastUtils.showToast("字体下载失败!")
            }
            // Message 6 is sent after a success and after a failure.
            handler.sendEmptyMessage(6)
        }
    }

    override fun onDestroy() {
        // Stopping the loop and dropping queued messages keeps frames from reaching a destroyed
        // activity.
        isLoopExit = true
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
