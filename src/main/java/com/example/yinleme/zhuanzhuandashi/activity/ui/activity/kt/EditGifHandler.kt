/*
 * Runs the GIF editor's frame loop and save pipeline by reacting to numbered messages and reading
 * and writing state held in EditGifActivity. Message 2 wraps the bitmaps in gifList into the
 * activity's image list and picks the preview size. Message 1 then shows one frame per message
 * and, while saving, snapshots the composed layout into the activity's bitmap list until every
 * frame is captured. The captured frames then move to App.bitmapList2 and GifMergeTask builds the
 * file on another thread; message 3 instead starts GifPrepareTask for frames already in that list.
 * Message 4 handles the build result, message 5 each compression pass, and message 6 only closes
 * the progress dialog.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout

import com.blankj.utilcode.util.FileUtils
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.R
import com.example.yinleme.zhuanzhuandashi.bean.ImageSelectBean
import com.example.yinleme.zhuanzhuandashi.bean.ZiTiBean
import com.example.yinleme.zhuanzhuandashi.utils.BitMapUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyLogUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyToastUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyUtils

import java.io.File

/**
 * The no-argument Handler constructor binds to the looper of the thread that creates it, and every
 * branch below touches the activity's views, so messages must be handled on that thread.
 */
class EditGifHandler(val activity: EditGifActivity) :Handler() {
    override fun handleMessage(msg: Message?) {
        super.handleMessage(msg)
        when (msg?.what) {
            1// 展示用的帧布局
            -> {
                // A frame message carries its loop's tag in obj as a number. A tag that differs
                // from activity.threadTag, or any message after isLoopExit is set, is dropped, so
                // a stale or finished loop cannot redraw.
                if (!activity.isLoopExit && msg.obj.toString().toLong() == activity.threadTag) {
                    var bitmapRet: Bitmap
                    try {
                        // A GIF source already holds each frame bitmap in memory, while other
                        // sources read the frame from its file path. Any exception here, such as
                        // an index outside imageList, ends handling of this message.
                        bitmapRet = if (activity.tag == "gif") {
                            activity.imageList[msg.arg1].bitmap
                        } else {
                            BitmapFactory.decodeFile(activity.imageList[msg.arg1].path)
                        }
                    } catch (e: Exception) {
                        return
                    }

                    // 等比例放大bitmapRet的大小类似拉伸
                    if (bitmapRet.width <= 400 && bitmapRet.height <= 400) {
                        if (activity.tag == "gif" || activity.tag == "video") {
                            bitmapRet = BitMapUtils.imageScale(bitmapRet,
                                    activity.oldImageWidht, activity.oldImageHeight)
                        } else {
                            val w = bitmapRet.height * 960 / bitmapRet.width
                            bitmapRet = BitMapUtils.imageScale(bitmapRet, 960, w)
                        }
                    }
                    (activity.findViewById(R.id.activity_edit_gif_gif_image) as ImageView).setImageBitmap(bitmapRet)
                    // Outside a save this message only updates the preview; the capture below runs
                    // only while isSave is set.
                    if (!activity.isSave) {
                        return
                    }
                    val dataJinDu = MyUtils.getDataJinDu(activity.bitmapList.size, activity.imageList.size)
                    activity.setDialogProgressBar(dataJinDu)
                    // && binds tighter than ||, so this is true when every frame has been
                    // captured, or, for video only, when bitmapSize has reached the frame count.
                    if (activity.bitmapList.size == activity.imageList.size || activity.bitmapSize == activity.imageList.size && activity.tag == "video") {// 已经取完了
                        if (!activity.isLoopExit) {
                            // Setting isLoopExit first makes later frame messages fail the check
                            // at the top, so this finish step runs once.
                            activity.isLoopExit = true
                            if (activity.selectYuan) {// 如果要圆角
                                activity.modifyImageBg()
                            } else {
                                // 直接保存到static静态变量中
                                for (i in 0 until activity.bitmapList.size) {
                                    App.bitmapList2.add(activity.bitmapList[i])
                                }
                                activity.bitmapList.clear()
                                val viewById = activity.findViewById(R.id.activity_edit_gif_cishu_edit) as EditText
                                // The repeat count is read only when the field has text; otherwise
                                // activity.num keeps its current value.
                                if (viewById.text.isNotEmpty()) {
                                    activity.num = viewById.text.toString().toInt()
                                }
                                // The output size is the first frame's size, so at least one frame
                                // must be in App.bitmapList2.
                                activity.saveWidth = App.bitmapList2[0].width
                                activity.saveHeight = App.bitmapList2[0].height
                                // The GIF is built off this handler's thread by GifMergeTask,
                                // which is given this handler.
                                Thread(GifMergeTask(this)).start()
                            }
                        }
                    } else {// 缓冲保存
                        // Not finished yet: snapshot the preview layout after this frame was set
                        // into its image view, and store the snapshot under the frame index
                        // msg.arg1. With rounded corners on, the snapshot goes through
                        // createCircleImage first.
                        if (activity.selectYuan) {// 如果要圆角
                            val ll = activity.findViewById(R.id.activity_edit_gif_gif_bg) as RelativeLayout
                            var bitmap = activity.getViewToBitmap(ll)
                            bitmap = MyUtils.createCircleImage(bitmap)
                            activity.bitmapList.put(msg.arg1, bitmap)
                        } else {
                            val ll = activity.findViewById(R.id.activity_edit_gif_gif_bg) as RelativeLayout
                            val bitmapRet1 = activity.getViewToBitmap(ll)
                            MyLogUtils.testLog("bitmapRet.width=" + bitmapRet1.width + "/bitmapRet.height=" + bitmapRet1.height)
                            activity.bitmapList.put(msg.arg1, bitmapRet1)

                        }
                    }
                }
            }
            2// 解析完成
            -> {
                // Each bitmap in gifList becomes an ImageSelectBean appended to imageList, which
                // message 1 indexes by msg.arg1.
                for (bitmap in activity.gifList) {
                    val bean = ImageSelectBean()
                    bean.bitmap = bitmap
                    activity.imageList.add(bean)
                }
                activity.dismissDialog()
                // The preview size comes from the first frame only and is capped at 960. When both
                // sides exceed 960, a fixed 2:1 or 1:1 box is used whatever the real ratio, so
                // 1200x1000 gives 960x480.
                if (activity.imageList.size > 0) {
                    val h = activity.imageList[0].bitmap.height
                    val w = activity.imageList[0].bitmap.width
                    // 默认拉伸960的比例
                    if (w <= 960 && h <= 960) {// 如果都小于默认设置
                        activity.oldImageHeight = h
                        activity.oldImageWidht = w
                    } else if (w > 960 && h > 960) {// 如果都大于默认设置
                        if (w > h) {// 宽大于高
                            activity.oldImageHeight = 960 / 2
                            activity.oldImageWidht = 960
                        } else if (w < h) {// 宽小于高
                            activity.oldImageHeight = 960
                            activity.oldImageWidht = 960 / 2
                        } else {// 宽等于高
                            activity.oldImageHeight = 960
                            activity.oldImageWidht = 960
                        }
                    } else if (w > 960) {
                        activity.oldImageWidht = 960
                    } else if (h > 960) {
                        activity.oldImageHeight = 960
                    }

                    // The frame loop starts only when at least one frame exists.
                    activity.startGifTime(System.currentTimeMillis())
                } else {
                    // 提示没有解析到
                    val ziTiBean = ZiTiBean()
                    // With no frames, the hint dialog is shown with position -1 and a new
                    // ZiTiBean.
                    activity.showhintDialog(-1, ziTiBean)
                }
            }
            3// 接受数据 进行视频合成gif
            -> {
                // This repeats the count and size setup from the finish step of message 1, for
                // frames already in App.bitmapList2, which must not be empty.
                val viewById = activity.findViewById(R.id.activity_edit_gif_cishu_edit) as EditText
                if (viewById.text.isNotEmpty()) {
                    activity.num = viewById.text.toString().toInt()
                }
                activity.saveWidth = App.bitmapList2[0].width
                activity.saveHeight = App.bitmapList2[0].height
                Thread(GifPrepareTask(this)).start()
            }
            4// 合成结束
            -> if (activity.isHeChengSuccess) {
                // With type 2 the built file is final. It is recorded with its size text,
                // announced to the media scanner and the gallery, and SaveGifActivity opens with
                // request code 10023 before this activity finishes. Any other type goes to
                // startYaSuo.
                if (activity.type == 2) {
                    // 保存数据到数据库
                    MyUtils.saveData(activity.saveName, System.currentTimeMillis(), activity.saveWidth.toString() + " x " + activity.saveHeight + "px")
                    MyToastUtils.showToast("已保存至" + activity.savePath + activity.saveName)
                    // 用intent发出广播 加快刷新
                    activity.sendBroadcast(Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                            .fromFile(File(activity.savePath
                                    + activity.saveName))))
                    // 加入系统平台保存
                    MyUtils.updateGallery(activity, activity.savePath + activity.saveName)
                    // The result screen receives the source tag, the full path and the output
                    // size.
                    val intent1 = Intent(activity, SaveGifActivity::class.java)
                    intent1.putExtra("tag", activity.tag)
                    intent1.putExtra("path", activity.savePath + activity.saveName)
                    intent1.putExtra("saveWidth", activity.saveWidth)
                    intent1.putExtra("saveHeight", activity.saveHeight)
                    activity.startActivityForResult(intent1, 10023)
                    activity.finish()
                    activity.dismissDialog()
                } else {
                    // 开始压缩
                    activity.startYaSuo()
                }
            } else {
                activity.dismissDialog()
                MyToastUtils.showToast("保存失败!")
            }
            5// 压缩结束
            -> if (activity.isYaSuoSuccess) {
                val f = File(activity.savePath + activity.newsaveName)
                MyLogUtils.testLog("oldSize==" + activity.oldSize)
                // Another pass runs only while the file is still over selectSize (compared with
                // File.length, in bytes) and its size moved by at least 200 from oldSize. Once a
                // pass changes the size by less than 200, or the file fits, the current result is
                // kept.
                if (f.length() > activity.selectSize) {// 如果还是大于设置大小
                    if (Math.abs(activity.oldSize - f.length()) >= 200) {
                        activity.oldSize = f.length()
                        // The next factor is the wanted share of the current size, rounded to one
                        // of two steps. With selectSize 500000, a 1200000 file gives 0.42, so 0.5;
                        // a 600000 file gives 0.83, so 0.8. Any ratio of 0.5 or more becomes 0.8.
                        activity.sizebili = activity.selectSize.toDouble() / activity.oldSize
                        // 压缩比例取0.5或0.8
                        if (activity.sizebili < 0.5) {
                            activity.sizebili = 0.5
                        } else {
                            activity.sizebili = 0.8
                        }
                        // The next pass runs on its own thread, and handling of this message stops
                        // here.
                        Thread(GifCompressTask(this)).start()
                        return
                    }
                }

                // 先判断 newsaveName和saveName的关系
                MyLogUtils.testLog("newsaveName=" + activity.newsaveName + "/saveName=" + activity.saveName)
                // When the compressed output has its own name, the uncompressed file is deleted
                // and the output is renamed to saveName in the same folder, so the steps below use
                // savePath + saveName.
                if (activity.newsaveName != activity.saveName) {
                    val f1 = File(activity.savePath + activity.saveName)
                    if (f1.exists()) {
                        f1.delete()
                    }
                    FileUtils.rename(activity.savePath + activity.newsaveName,
                            activity.saveName)
                }
                MyLogUtils.testLog("newsaveName=" + activity.newsaveName + "/saveName=" + activity.saveName)

                // 保存数据到数据库
                MyUtils.saveData(activity.saveName, System.currentTimeMillis(), activity.saveWidth.toString() + " x " + activity.saveHeight + "px")
                // The remaining save steps match the type 2 branch of message 4.
                MyToastUtils.showToast("已保存至" + activity.savePath + activity.saveName)
                // 用intent发出广播 加快刷新
                activity.sendBroadcast(Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                        .fromFile(File(activity.savePath
                                + activity.saveName))))
                //  加入系统平台保存
                MyUtils.updateGallery(activity, activity.savePath + activity.saveName)
                val intent1 = Intent(activity, SaveGifActivity::class.java)
                intent1.putExtra("tag", activity.tag)
                intent1.putExtra("path", activity.savePath + activity.saveName)
                intent1.putExtra("saveWidth", activity.saveWidth)
                intent1.putExtra("saveHeight", activity.saveHeight)
                activity.startActivityForResult(intent1, 10023)
                activity.finish()
                activity.dismissDialog()
            } else {
                MyToastUtils.showToast("处理失败!请更换画质")
                activity.dismissDialog()
            }
            // Only closes the progress dialog.
            6
            -> activity.dismissDialog()
        }
    }
}
