/*
 * Binds font choices for the GIF editor's text into list rows and applies the tapped one. Each row
 * shows the item's icon and name, a highlighted background when isSelect is set, and a download
 * mark unless it is row 0 or already downloaded. A tap on an item that is not downloaded opens the
 * activity's hint dialog. Otherwise the selection in activity.ztBeanList moves to the tapped row,
 * the font is applied to the activity's text, and the list is redrawn.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.graphics.Typeface
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.R
import com.example.yinleme.zhuanzhuandashi.bean.ZiTiBean

class EditGifZiTiAdapter(private val activity: EditGifActivity, layoutResId: Int, data: List<ZiTiBean>?)
    : BaseQuickAdapter<ZiTiBean, BaseViewHolder>(layoutResId, data) {
    override fun convert(helper: BaseViewHolder?, item: ZiTiBean?) {

        val ll = helper!!.getView(R.id.item_zt_list_image_bg) as RelativeLayout
        val downImage = helper.getView(R.id.item_zt_list_down_image) as ImageView
        val imageView = helper.getView(R.id.item_zt_list_image) as ImageView
        val textView = helper.getView(R.id.item_zt_list_text) as TextView
        imageView.setImageDrawable(ActivityCompat.getDrawable(activity, item!!.imageId))
        textView.text = item.name

        if (item.isSelect) {
            ll.background = ActivityCompat.getDrawable(activity, R.drawable.btn_ff305c_bk_5)
        } else {
            ll.background = ActivityCompat.getDrawable(activity, R.drawable.btn_f5f5f5_bg_5)
        }

        // Row 0 is the default font and never shows the download mark.
        if (helper.layoutPosition == 0 || item.isDown) {
            downImage.visibility = View.GONE
        } else {
            downImage.visibility = View.VISIBLE
        }

        // The position is read when the tap happens, not when the row was bound.
        helper.itemView.setOnClickListener {

            if (!item.isDown) {// 弹窗提示下载安装
                // 弹窗提示下载
                activity.showhintDialog(helper.layoutPosition, item)
                return@setOnClickListener
            }
            // Every bean in activity.ztBeanList is updated, so only the one at the tapped position
            // stays selected.
            for ((j, bean1) in activity.ztBeanList.withIndex()) {
                bean1.isSelect = helper.layoutPosition == j
            }
            // 点击之后切换文字的字体
            if (helper.layoutPosition != 0) {
                // The font file path is App.ZT_DOWN_PATH followed by the item's name and endName.
                activity.selectZtFilePath = (App.ZT_DOWN_PATH
                        + item.name + item.endName)
                // 直接使用字体文件设置tv
                activity.modifyZiTi(activity.selectZtFilePath)
            } else {// 点击到了默认字体
                // An empty path marks the default font.
                activity.selectZtFilePath = ""
                // 将当前的文字内容设置为默认样式
                activity.myTextTuoDongView?.textView?.typeface = Typeface.DEFAULT
            }
            // RecyclerView rejects a data-change notification while it is computing layout, so in
            // that case the refresh is posted to run afterwards.
            if ((activity.findViewById(R.id.activity_edit_gif_wz_zt_rv) as RecyclerView?)?.isComputingLayout!!) {
                (activity.findViewById(R.id.activity_edit_gif_wz_zt_rv) as RecyclerView?)?.post(Runnable { notifyDataSetChanged() })
            } else {
                notifyDataSetChanged()
            }

        }
    }
}
