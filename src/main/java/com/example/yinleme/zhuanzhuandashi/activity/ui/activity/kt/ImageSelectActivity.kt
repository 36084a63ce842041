/*
 * Lets the user pick images, GIFs or videos from device storage, one at a time or as an ordered
 * multi-selection, and then either returns the choice to the caller or opens the next screen
 * chosen by the "tag" extra. onCreate sets up the views and checks read-storage permission.
 * startCheck hands the storage scan to ThreadManager, which fills the lists and posts message 1 to
 * the handler, and the handler then builds the grid adapter. In multi-select mode, grid taps
 * append beans to selectList, the same list object that backs the bottom strip adapter and the
 * drag callback, so dragging in the strip changes the order the confirm button sends on. Each bean
 * object is shared between allList and at most one filter list, so its selection flag stays in
 * place when the filter changes.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.ConvertUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.R
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.NinePictureActivity
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.PictureCompressionActivity
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.PictureSplicingActivity
import com.example.yinleme.zhuanzhuandashi.base.BaseActivity
import com.example.yinleme.zhuanzhuandashi.base.BasePresent
import com.example.yinleme.zhuanzhuandashi.bean.ImageSelectBean
import com.example.yinleme.zhuanzhuandashi.bean.VideoFileBean
import com.example.yinleme.zhuanzhuandashi.manager.ThreadManager
import com.example.yinleme.zhuanzhuandashi.utils.ImageLoadUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyLogUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyToastUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyUtils
import com.example.yinleme.zhuanzhuandashi.widget.MyPopupWindow
import com.example.yinleme.zhuanzhuandashi.widget.MyRecyclerViewDivider
import com.example.yinleme.zhuanzhuandashi.widget.RecycleGridDivider
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_image_select.*
import java.io.File
import java.util.ArrayList
import java.util.Collections
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

/**
 * The tag extra decides what is scanned, how grid cells look, and where a pick is sent. isBackData
 * decides whether a pick goes back to the caller as a result or opens another activity.
 */
class ImageSelectActivity : BaseActivity<BasePresent>() {

    /**
     * When true, picks are returned with setResult under the "data" extra instead of starting
     * another activity.
     */
    var isBackData = false
    /**
     * Turns on the per-cell select markers and the bottom strip. When false, tapping a cell
     * finishes the pick at once.
     */
    var isMultiSelect = false
    /**
     * Arrow shown on the title while the filter popup is closed. It is restored by the popup's
     * dismiss listener.
     */
    var drawableRightSelectdown: Drawable? = null
    /**
     * Arrow shown on the title while the filter popup is open. It is set by the title click
     * listener.
     */
    var drawableRightSelectup: Drawable? = null
    /**
     * Grid adapter, created only by the handler after the scan completes, so it stays null until
     * then and every use is null-guarded.
     */
    var mAdapter: BaseQuickAdapter<ImageSelectBean, BaseViewHolder>? = null
    /**
     * Strip adapter for the current selection, created lazily on the first "add" in
     * modifySelectList.
     */
    var mAdapter2: BaseQuickAdapter<ImageSelectBean, BaseViewHolder>? = null
    /**
     * Drag helper for the strip. It is created in onCreate before the scan starts, because the
     * handler later passes the grid adapter to it with !!.
     */
    var itemCallback: MyItemTouchHelperCallBack? = null
    /**
     * Every scanned item. xiangceList and jietuList hold the same bean objects, so they are
     * subsets of it.
     */
    var allList: MutableList<ImageSelectBean> = ArrayList()
    var xiangceList: MutableList<ImageSelectBean> = ArrayList()
    var jietuList: MutableList<ImageSelectBean> = ArrayList()
    /**
     * Ordered selection. This one list object is shared by mAdapter2, itemCallback and the confirm
     * button, so its order is the output order.
     */
    var selectList: MutableList<ImageSelectBean> = ArrayList()
    /**
     * Filter labels shown in the popup. Each must equal a branch label in modifyData, or choosing
     * it changes nothing.
     */
    var typeList = mutableListOf("全部", "相册", "截图")
    internal var typePop: MyPopupWindow? = null
    var imageDialog: AlertDialog? = null
    /**
     * Routing key read from the intent. The empty string sends a multi-selection through yasuo
     * compression before it is passed on.
     */
    var tag = ""
    var permissions: Array<String>? = arrayOf(
        READ_EXTERNAL_STORAGE,
        WRITE_EXTERNAL_STORAGE
    )
    var maxSize = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_select)

        // Sizes the placeholder view to the status bar height so the content starts below it.
        val mParams = layout_status_height.layoutParams
        mParams.height = MyUtils.getStatusBarHeight(this)

        isBackData = intent.getBooleanExtra("isBackData", false)
        isMultiSelect = intent.getBooleanExtra("isMultiSelect", false)

        drawableRightSelectdown = ContextCompat.getDrawable(this, R.drawable.arrows_down_hei)
        drawableRightSelectup = ContextCompat.getDrawable(this, R.drawable.arrows_up_hei)

        // For "Splicing", the hint text above the strip is changed to ask for at least one
        // picture.
        tag = intent.getStringExtra("tag")
        if (tag == "Splicing") {
            activity_image_select_small_text!!.setText("请选择1张以上图片")
        }

        activity_image_select_back!!.setOnClickListener { finish() }

        if (isBackData) activity_image_select_small_image_ok!!.text = "完成"

        // Confirm handler for multi-select. It needs two or more items: zero and one each show
        // their own toast. With tag "" the items are compressed first. Otherwise selectList, in
        // its current strip order, is serialized with Gson and either returned or sent to the
        // splicing or GIF editor screen.
        activity_image_select_small_image_ok!!.setOnClickListener(View.OnClickListener {
            if (selectList.size > 0) {
                if (selectList.size > 1) {
                    if (tag == "") {
                        yasuo()
                    } else {
                        val mListJson = Gson().toJson(selectList)
                        if (isBackData) {
                            val intent = Intent()
                            intent.putExtra("data", mListJson)
                            setResult(Activity.RESULT_OK, intent)

                        } else {
                            if (tag == "Splicing") {
                                val intent = Intent(this, PictureSplicingActivity::class.java)
                                intent.putExtra("data", mListJson)
                                startActivity(intent)
                            } else {
                                val intent = Intent(this, EditGifActivity::class.java)
                                intent.putExtra("data", mListJson)
                                intent.putExtra("tag", tag)
                                startActivity(intent)
                            }
                        }
                        // Finish runs in both the result and launch branches, so the picker closes
                        // after handing the data on.
                        finish()
                    }
                } else {
                    MyToastUtils.showToast("图片不能少于两张!")
                }
            } else {
                MyToastUtils.showToast("请先选择图片!")
            }

        })


        // Three-column grid with a 3dp gap for the scanned items.
        val mLayoutManager = GridLayoutManager(this, 3)
        activity_image_select_rv.layoutManager = mLayoutManager
        activity_image_select_rv.addItemDecoration(RecycleGridDivider(ConvertUtils.dp2px(3f)))

        // Horizontal strip of selected items. Dragging is attached to this strip only, not to the
        // grid.
        val mLayoutManager2 = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        activity_image_select_small_image_rv.layoutManager = mLayoutManager2
        activity_image_select_small_image_rv.addItemDecoration(
            MyRecyclerViewDivider(
                this,
                1,
                ConvertUtils.dp2px(5f),
                ContextCompat.getColor(this, R.color.white)
            )
        )

        // The callback holds the same selectList reference, so its swaps reorder the real
        // selection.
        itemCallback = MyItemTouchHelperCallBack(selectList)
        val mItemTouchHelper = ItemTouchHelper(itemCallback)
        mItemTouchHelper.attachToRecyclerView(activity_image_select_small_image_rv)

        // Opens the filter popup just under the title bar and flips the arrow up. The popup's
        // dismiss listener flips it back.
        activity_image_select_title.setOnClickListener {
            typePop?.showAsDropDown(
                activity_image_select_title_layout,
                0,
                ConvertUtils.dp2px(1f)
            )
            MyUtils.modifyViewDrawable(
                activity_image_select_title,
                drawableRightSelectup,
                App.DrawableRight
            )
        }

        // The popup must exist before the title can be tapped, because the title listener only
        // reaches it through a null-safe call.
        initLeiXingPop()

        //如果有权限
        if (ContextCompat.checkSelfPermission(
                this,
                READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // The loading dialog is shown here and dismissed by the handler once the grid adapter
            // is installed.
            showDialog()
            startCheck()
        } else {
            // Below M no request is made. Above it, the scan starts from
            // onRequestPermissionsResult once access is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //申请权限
                MyUtils.requestPermissions(this, permissions)
            }
        }


    }

    /**
     * Scans storage for the kind of file the tag asks for. GIF tags look only for .gif/.GIF,
     * "video" uses MyUtils.getVideoFile and keeps duration and size, and every other tag looks for
     * jpg, png and jpeg in either case. Each found item becomes an unselected bean in allList. A
     * path that contains "Camera" also goes into xiangceList, and otherwise one that contains
     * "Screenshots" goes into jietuList. The lists are appended to, not cleared, so the scan is
     * meant to run once per activity.
     */
    fun startCheck() {
        val mRun = Runnable {
            if (tag == "gif" || tag == "gif_compress" || tag == "gifsize") {
                var mEndNames = arrayOf(".gif", ".GIF")
                var mList: List<String> = MyUtils.getImageFile2(this, mEndNames)
                for (i in mList) {
                    val bean = ImageSelectBean()
                    bean.path = i
                    bean.isSelect = false
                    allList.add(bean)

                    if (i.contains("Camera")) xiangceList.add(bean)
                    else if (i.contains("Screenshots")) jietuList.add(bean)
                }

            } else if (tag == "video") {
                var mList: List<VideoFileBean> = MyUtils.getVideoFile()
                for (i in mList) {
                    val bean = ImageSelectBean()
                    bean.path = i.path
                    bean.isSelect = false
                    bean.duration = i.duration
                    bean.size = i.size
                    allList.add(bean)

                    if (i.path.contains("Camera")) xiangceList.add(bean)
                    else if (i.path.contains("Screenshots")) jietuList.add(bean)
                }
            } else {
                var mEndNames = arrayOf(".jpg", ".JPG", ".png", ".PNG", ".jpeg", ".JPEG")
                var mList: List<String> = MyUtils.getImageFile3(this, mEndNames)
                for (i in mList) {
                    val bean = ImageSelectBean()
                    bean.path = i
                    bean.isSelect = false
                    allList.add(bean)

                    if (i.contains("Camera")) xiangceList.add(bean)
                    else if (i.contains("Screenshots")) jietuList.add(bean)
                }

            }

            // what = 1 is the only value the handler acts on. The UI work is done there rather
            // than inside the runnable.
            val message = Message()
            message.what = 1
            handler.sendMessage(message)
        }
        // ThreadManager runs the scan, and the adapter is only built once the handler receives the
        // message.
        ThreadManager.getInstance().run(mRun)
    }

    //刷新界面
    @SuppressLint("HandlerLeak")
    val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            if (msg?.what == 1) {

                mAdapter = object :
                    BaseQuickAdapter<ImageSelectBean, BaseViewHolder>(R.layout.item_image_selet_list, allList) {
                    // Binds one grid cell: the selection marker state, the click handling and a
                    // thumbnail that depends on the tag.
                    override fun convert(helper: BaseViewHolder?, item: ImageSelectBean?) {

                        val mImage = helper?.getView<ImageView>(R.id.item_image_select_list_image)
                        val mImageYuLan = helper?.getView<ImageView>(R.id.item_image_select_list_yulan)
                        val mLinearBottom = helper?.getView<LinearLayout>(R.id.item_image_select_list_bottom_layout)
                        val mTextTime = helper?.getView<TextView>(R.id.item_find_video_list_time)
                        val mTextSize = helper?.getView<TextView>(R.id.item_find_video_list_size)
                        val mSelect = helper?.getView<TextView>(R.id.item_image_select_list_select)
                        val mSelectBlue = helper?.getView<TextView>(R.id.item_image_select_list_select2)
                        val mViewZhezhao = helper?.getView<View>(R.id.item_image_select_list_zhezhao)

                        // The bound position is stored on the bean.
                        item?.pos = helper!!.layoutPosition

                        // In single-select mode only the plain marker is hidden here. In
                        // multi-select mode a selected cell shows the blue badge with its 1-based
                        // order and the overlay, and an unselected cell shows the plain marker.
                        if (!isMultiSelect) mSelect!!.visibility = View.GONE
                        else {
                            if (item!!.isSelect) {
                                mSelect!!.visibility = View.GONE
                                mSelectBlue!!.visibility = View.VISIBLE
                                mViewZhezhao!!.visibility = View.VISIBLE
                                mSelectBlue.text = getSelectNumer(item)
                            } else {
                                mSelect!!.visibility = View.VISIBLE
                                mSelectBlue!!.visibility = View.GONE
                                mViewZhezhao!!.visibility = View.GONE
                                mSelectBlue.text = ""
                            }
                        }

                        // Tapping the overlay of a selected cell flips its flag back and removes
                        // the bean from selectList. When that empties the list,
                        // modifySelectList("clear") also hides the strip. Both adapters are then
                        // refreshed so the remaining badge numbers are recomputed.
                        mViewZhezhao!!.setOnClickListener {
                            item!!.isSelect = !item.isSelect
                            selectList.remove(item)
                            if (selectList.isEmpty()) modifySelectList("clear", null)
                            activity_image_select_small_image_ok!!.text = "制作(${selectList.size})"
                            if (mAdapter != null) {
                                mAdapter!!.notifyDataSetChanged()
                            }
                            if (mAdapter2 != null) {
                                mAdapter2!!.notifyDataSetChanged()
                            }

                        }

                        // The blue badge does the same as the overlay, so tapping either one
                        // deselects the cell.
                        mSelectBlue!!.setOnClickListener {
                            item!!.isSelect = !item.isSelect
                            selectList.remove(item)
                            if (selectList.isEmpty()) modifySelectList("clear", null)
                            activity_image_select_small_image_ok!!.text = "制作(${selectList.size})"
                            if (mAdapter != null) {
                                mAdapter!!.notifyDataSetChanged()
                            }
                            if (mAdapter2 != null) {
                                mAdapter2!!.notifyDataSetChanged()
                            }
                        }

                        // The plain marker is shown only on unselected cells, so the flip sets the
                        // flag to true. modifySelectList then appends the bean and refreshes the
                        // strip itself, so only the grid is refreshed here.
                        mSelect.setOnClickListener {
                            item!!.isSelect = !item.isSelect
                            modifySelectList("add", item)
                            if (mAdapter != null) {
                                mAdapter!!.notifyDataSetChanged()
                            }
                        }


                        // Video cells show duration and file size, with the thumbnail taken by
                        // Glide from a video frame at frame time 1000. "gif_compress" cells show
                        // the size on disk, and File.length gives 0 for a missing file. Every
                        // other tag shows a preview button instead of the bottom row.
                        if (tag == "video") {
                            mImageYuLan!!.visibility = View.GONE
                            mLinearBottom!!.visibility = View.VISIBLE
                            mTextTime!!.text = MyUtils.stringForTime(item!!.duration)
                            mTextSize!!.text = MyUtils.FormetFileSize(item.size.toLong())

                            val options =
                                RequestOptions().frame(1000).centerCrop().placeholder(R.drawable.image_default)
                                    .error(R.drawable.image_default)
                            Glide.with(this@ImageSelectActivity).load(item.path).apply(options).into(mImage!!)

                        } else if (tag == "gif_compress") {
                            mImageYuLan!!.visibility = View.GONE
                            mLinearBottom!!.visibility = View.VISIBLE
                            var file = File(item!!.path)
                            mTextSize!!.text = MyUtils.FormetFileSize(file.length())
                            ImageLoadUtils.loadImage(item.path, mImage, R.drawable.image_default)

                        } else {
                            mImageYuLan!!.visibility = View.VISIBLE
                            mLinearBottom!!.visibility = View.GONE
                            ImageLoadUtils.loadImage(item?.path, mImage, R.drawable.image_default)
                        }


                        // Opens the shared full-size dialog for this cell's path.
                        mImageYuLan.setOnClickListener {
                            showImageDialog(item?.path)
                        }

                        // In multi-select mode a tap on the image flips the flag and passes the
                        // bean to modifySelectList("add"). Otherwise the single path is either
                        // returned under "data" or routed by the tag. Most targets get it as
                        // "data", NinePicture and CompressionPicture as "selectPic", video as
                        // "path", and any tag not listed opens EditGifActivity.
                        mImage!!.setOnClickListener {
                            if (isMultiSelect) {
                                item!!.isSelect = !item.isSelect
                                modifySelectList("add", item)
                                if (mAdapter != null) {
                                    mAdapter!!.notifyDataSetChanged()
                                }
                            } else {
                                var path = item?.path
                                if (isBackData) {
                                    val intent = Intent()
                                    intent.putExtra("data", path)
                                    setResult(Activity.RESULT_OK, intent)

                                } else {
                                    if (tag == "NinePicture") {
                                        val intent = Intent(this@ImageSelectActivity, NinePictureActivity::class.java)
                                        intent.putExtra("selectPic", path)
                                        startActivity(intent)
                                    } else if (tag == "CompressionPicture") {
                                        val intent =
                                            Intent(this@ImageSelectActivity, PictureCompressionActivity::class.java)
                                        intent.putExtra("selectPic", path)
                                        startActivity(intent)
                                    } else if (tag == "video") {
                                        val intent = Intent(this@ImageSelectActivity, TestViewActivity::class.java)
                                        intent.putExtra("path", path)
                                        intent.putExtra("tag", tag)
                                        startActivity(intent)

                                    } else if (tag == "sign" || tag == "emoji") {
                                        val intent = Intent(this@ImageSelectActivity, ImageSignActivity::class.java)
                                        intent.putExtra("data", path)
                                        intent.putExtra("tag", tag)
                                        startActivity(intent)

                                    } else if (tag == "SplicingChange") {

                                        val intent =
                                            Intent(this@ImageSelectActivity, PictureCompressionActivity::class.java)
                                        intent.putExtra("selectPic", path)
                                        setResult(Activity.RESULT_OK, intent)

                                    } else if (tag == "gif_compress") {
                                        val intent = Intent(this@ImageSelectActivity, GifCompressionActivity::class.java)
                                        intent.putExtra("data", path)
                                        intent.putExtra("tag", tag)
                                        startActivity(intent)

                                    } else if (tag == "gifsize") {
                                        val intent = Intent(this@ImageSelectActivity, GifSizeActivity::class.java)
                                        intent.putExtra("data", path)
                                        intent.putExtra("tag", tag)
                                        startActivity(intent)

                                    } else {
                                        val intent = Intent(this@ImageSelectActivity, EditGifActivity::class.java)
                                        intent.putExtra("data", path)
                                        intent.putExtra("tag", tag)
                                        startActivity(intent)
                                    }
                                }

                                // Runs for every single-select outcome, so the picker always
                                // closes after one pick.
                                finish()
                            }

                        }

                    }

                }

                mAdapter?.setHasStableIds(true)
                activity_image_select_rv.adapter = mAdapter

                itemCallback!!.setMAdapter(mAdapter!!)

                dismissDialog()
            }
        }
    }

    /**
     * A second chance to start the scan after the permission request made in onCreate. Only a
     * grant for this app's request code triggers the scan.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == App.MY_PERMISSION_REQUEST_CODE) {
            //获取权限
            if (packageManager.checkPermission(READ_EXTERNAL_STORAGE, packageName)
                == PackageManager.PERMISSION_GRANTED
            ) {
                showDialog()
                startCheck()
            }
        }
    }

    /**
     * Compresses each selected file with Luban into App.APP_Image_CaChe, creating that directory
     * first. Each callback adds a new bean holding the output path and size. list fills in the
     * order the callbacks arrive, and it is sent on once it is as long as selectList.
     * ignoreBy(100) sets Luban's size threshold below which a file is not compressed.
     */
    fun yasuo() {
        showDialog()
        val list = ArrayList<ImageSelectBean>()

        var file = File(App.APP_Image_CaChe)
        if (!file.exists()) {
            file.mkdirs()
        }
        for (item in selectList) {
            Luban.with(this)
                .load(File(item.path))
                .ignoreBy(100)
                .setTargetDir(App.APP_Image_CaChe)
                .setCompressListener(object : OnCompressListener {
                    // The new bean carries only path and size. The original's flag, duration and
                    // position are not copied.
                    override fun onSuccess(file: File?) {
                        //压缩完成的
                        var bean = ImageSelectBean()
                        bean.path = file!!.absolutePath
                        bean.size = file.length()
                        list.add(bean)
                        MyLogUtils.testLog("压缩成功${bean.path}")

                        // Results are delivered only when every selected file has produced a
                        // callback. For example, with three selected, this runs on the third one.
                        // onError hands on the uncompressed file.
                        if (list.size == selectList.size) {
                            val mListJson = Gson().toJson(list)
                            if (isBackData) {
                                val intent = Intent()
                                intent.putExtra("data", mListJson)
                                setResult(Activity.RESULT_OK, intent)

                            } else {
                                if (tag == "Splicing") {
                                    val intent = Intent(this@ImageSelectActivity, PictureSplicingActivity::class.java)
                                    intent.putExtra("data", mListJson)
                                    startActivity(intent)
                                } else {
                                    val intent = Intent(this@ImageSelectActivity, EditGifActivity::class.java)
                                    intent.putExtra("data", mListJson)
                                    intent.putExtra("tag", tag)
                                    startActivity(intent)
                                }
                            }


                            dismissDialog()
                            finish()
                        }
                    }

                    // Because it calls onSuccess, a failed file still counts, so the count check
                    // can reach selectList.size even when some files fail.
                    override fun onError(e: Throwable?) {
                        MyLogUtils.testLog("压缩onError")
                        // The picture goes on as it is, so it still counts towards the selection.
                        onSuccess(File(item.path))
                    }

                    override fun onStart() {
                        MyLogUtils.testLog("压缩onStart")
                    }
                }).launch()
        }
    }


    override fun createPresenter(): BasePresent {
        return BasePresent()
    }

    /**
     * Drops a pending scan message, so an adapter is not built for views that have already been
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Returns the 1-based place of the first selected bean with the same path. For example, with
     * selected paths [a, b, c], the bean for c gives "3". If no path matches, pos stays 0 and the
     * result is "1".
     */
    fun getSelectNumer(bean: ImageSelectBean): String {
        var pos = 0
        for ((index, selected) in selectList.withIndex()) {
            if (selected.path == bean.path) {
                pos = index
                break
            }
        }
        return "${pos + 1}"
    }

    /**
     * One dialog is created lazily and reused for every preview. show() is called before
     * setContentView, so the custom big-image layout replaces the dialog's own content each time.
     */
    fun showImageDialog(path: String?) {
        if (imageDialog == null) {
            imageDialog = AlertDialog.Builder(this).create()
        }
        imageDialog?.show()
        imageDialog?.setCanceledOnTouchOutside(true)
        imageDialog?.setCancelable(true)
        // The window is read after show(), and the !! there throws if the dialog has no window.
        val window = imageDialog?.window!!

        window.setContentView(R.layout.dialog_big_image)
        window.setBackgroundDrawableResource(R.color.transparency)
        // 允许弹窗获取焦点并弹出输入法
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        )

        val image = window.findViewById<ImageView>(R.id.dialog_big_image_image)
        ImageLoadUtils.loadImage(path, image, R.drawable.image_default)

    }

    /**
     * 初始化类型选择框
     */
    private fun initLeiXingPop() {

        val mContentView = LayoutInflater.from(this).inflate(R.layout.view_paixu_pop, null)
        val layoutManager2 = LinearLayoutManager(this)
        val mRv = mContentView.findViewById<RecyclerView>(R.id.view_paixu_rv)
        val mLayout = mContentView.findViewById<LinearLayout>(R.id.view_paixu_layout)
        mRv.layoutManager = layoutManager2
        val divider = MyRecyclerViewDivider(
            this,
            0,
            ConvertUtils.dp2px(1f),
            ContextCompat.getColor(this, R.color.theme_bg)
        )
        mRv.addItemDecoration(divider)
        val adapter = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_files_type_list, typeList) {
            override fun convert(helper: BaseViewHolder?, item: String?) {
                helper?.setText(R.id.item_files_type_list_text, item)
                helper?.itemView?.setOnClickListener {
                    typePop?.dismiss()
                    activity_image_select_title.text = item
                    modifyData(item!!)
                }
            }
        }
        mRv.adapter = adapter
        // Full-width popup. Being focusable and touchable outside lets a tap outside it or the
        // back key close it, which also runs the dismiss listener.
        typePop = MyPopupWindow(mContentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        typePop?.setBackgroundDrawable(resources.getDrawable(R.drawable.btn_transparency_bg))
        typePop?.isFocusable = true
        typePop?.isOutsideTouchable = true

        typePop?.setOnDismissListener {
            MyUtils.modifyViewDrawable(
                activity_image_select_title,
                drawableRightSelectdown,
                App.DrawableRight
            )
        }
        mLayout.setOnClickListener {
            typePop?.dismiss()
        }

    }

    /**
     * Points the grid at the list for the chosen label. Because the lists share bean objects,
     * selected flags and badge numbers carry across filters. A label that matches no branch leaves
     * the grid unchanged, and before the scan completes mAdapter is null, so nothing happens.
     */
    fun modifyData(type: String) {
        when (type) {

            "全部" -> {
                mAdapter?.setNewData(allList)
                mAdapter?.notifyLoadMoreToLoading()
            }

            "相册" -> {
                mAdapter?.setNewData(xiangceList)
                mAdapter?.notifyLoadMoreToLoading()
            }

            "截图" -> {
                mAdapter?.setNewData(jietuList)
                mAdapter?.notifyLoadMoreToLoading()
            }
        }

    }

    /**
     * "add" appends the bean, shows the strip and its separator, creates the strip adapter over
     * selectList on the first call, and on later calls refreshes it and scrolls to the new last
     * item. Any other type empties selectList, refreshes the strip and hides it. Both paths set
     * the confirm text to "制作(n)" with the current count.
     */
    fun modifySelectList(type: String, bean: ImageSelectBean?) {
        if (type == "add") {
            selectList.add(bean!!)
            if (activity_image_select_small_image_layout.visibility == View.GONE) {
                activity_image_select_small_image_layout.visibility = View.VISIBLE
                activity_image_select_jiange.visibility = View.VISIBLE
            }


            // The strip adapter is bound to the selectList object itself, so later changes to that
            // list show up after a refresh.
            if (mAdapter2 == null) {
                mAdapter2 = object : BaseQuickAdapter<ImageSelectBean, BaseViewHolder>(
                    R.layout.item_image_selet_list2,
                    selectList
                ) {
                    override fun convert(helper: BaseViewHolder?, item: ImageSelectBean?) {
                        val mImage = helper?.getView<ImageView>(R.id.item_image_select_list2_image)
                        var mDel = helper?.getView<ImageView>(R.id.item_image_select_list2_del)

                        ImageLoadUtils.loadRoundedCornersImage(item?.path, mImage, R.drawable.image_default, 5)

                        mDel!!.setOnClickListener {
                            // The strip holds the grid's own bean, so its flag is cleared
                            // directly, then the item is removed by its current strip position.
                            // That position reflects any drag reordering.
                            item!!.isSelect = false
                            // removeAt uses the holder's current layout position, so after a drag
                            // it still removes the item shown under the tapped button.
                            selectList.removeAt(helper!!.layoutPosition)

                            // An empty selection hides the strip and separator. They are shown
                            // again by the next "add".
                            if (selectList.size == 0) {
                                activity_image_select_small_image_layout.visibility = View.GONE
                                activity_image_select_jiange.visibility = View.GONE
                            }

                            activity_image_select_small_image_ok!!.text = "制作(${selectList.size})"
                            // Points the drag callback at selectList again. It is the same object,
                            // so the callback keeps seeing every removal.
                            itemCallback!!.upDataList(selectList)

                            // Refreshes the strip, then the grid, so the remaining badge numbers
                            // shift down.
                            notifyDataSetChanged()

                            if (mAdapter != null) {
                                mAdapter!!.notifyDataSetChanged()
                            }
                        }
                    }

                }
                activity_image_select_small_image_rv.adapter = mAdapter2
                activity_image_select_small_image_ok!!.text = "制作(${selectList.size})"

            } else {

                mAdapter2!!.setNewData(selectList)
                itemCallback!!.upDataList(selectList)
                mAdapter2!!.notifyLoadMoreToLoading()
                // Scroll target is the last index. For example, with 4 selected it scrolls to
                // position 3.
                activity_image_select_small_image_rv.smoothScrollToPosition(selectList.size - 1)
                activity_image_select_small_image_ok!!.text = "制作(${selectList.size})"
            }

        } else {
            // clear() empties the shared list in place, so the strip adapter and drag callback see
            // it empty without needing a new reference.
            selectList.clear()
            mAdapter2?.setNewData(selectList)
            itemCallback!!.upDataList(selectList)
            activity_image_select_small_image_ok!!.text = "制作(${selectList.size})"

            mAdapter2?.notifyLoadMoreToLoading()

            if (activity_image_select_small_image_layout.visibility == View.VISIBLE) {
                activity_image_select_small_image_layout.visibility = View.GONE
                activity_image_select_jiange.visibility = View.GONE
            }
        }
    }

    /**
     * RecyclerView拖动排序的辅助类
     */
    class MyItemTouchHelperCallBack(list: List<ImageSelectBean>) : ItemTouchHelper.Callback() {

        /**
         * Grid adapter, refreshed in clearView so the order badges in the grid follow the new
         * strip order after a drag.
         */
        var tAdapter: BaseQuickAdapter<ImageSelectBean, BaseViewHolder>? = null

        /**
         * The list being reordered. It is the same object as the activity's selectList, so swaps
         * here change the order the confirm button sends.
         */
        var mList: List<ImageSelectBean> = list

        /**
         * Called after each change to the selection. It stores the given list reference without
         * copying it.
         */
        fun upDataList(list: List<ImageSelectBean>) {
            this.mList = list
        }

        fun setMAdapter(adapter: BaseQuickAdapter<ImageSelectBean, BaseViewHolder>) {
            this.tAdapter = adapter
        }


        /**
         * Dragging is allowed in all four directions only when two or more items are selected.
         * Swipe flags are always 0, so items cannot be swiped away.
         */
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            if (mList.size < 2){
                return makeMovementFlags(0, 0)
            }
            return makeMovementFlags(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
                0
            )
        }

        /**
         * Moves the dragged item one neighbour swap at a time, so every item in between shifts by
         * one. For example, from 0 to 2 it swaps (0,1) then (1,2), and [a,b,c] becomes [b,c,a].
         * Returning true tells ItemTouchHelper the move was applied. An exception from the swaps,
         * an empty list or a missing adapter returns false.
         */
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {

            val fromPosition = viewHolder.adapterPosition//得到拖动ViewHolder的position
            val toPosition = target.adapterPosition//得到目标ViewHolder的position
            if (recyclerView.adapter != null) {
                try {
                    if (mList.size > 0) {
                        if (fromPosition < toPosition) {
                            for (i in fromPosition until toPosition) {
                                Collections.swap(mList, i, i + 1)
                            }
                        } else {
                            for (i in fromPosition downTo toPosition + 1) {
                                Collections.swap(mList, i, i - 1)
                            }
                        }
                        // Only the strip is told about the move here. The grid is refreshed once
                        // in clearView, when the drag ends.
                        recyclerView.adapter!!.notifyItemMoved(fromPosition, toPosition)
                        return true
                    }
                } catch (e: Exception) {
                    return false
                }

            }
            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

        }


        /**
         * Runs when the drag is released, so the grid is redrawn once per drag rather than on
         * every swap.
         */
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            MyLogUtils.testLog("拖拽结束")
            if (tAdapter != null) tAdapter!!.notifyDataSetChanged()

        }

    }

}
