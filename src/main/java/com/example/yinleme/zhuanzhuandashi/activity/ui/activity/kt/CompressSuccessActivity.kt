/*
 * Shows the result of a GIF or video compression: it reads the file from the "path" extra, shows
 * its name and formatted size, and lets the user share it, rename it, or pass it on to the edit or
 * compress screens. Renames come either from the inline name field with the save button or from
 * the rename dialog. Both set saveName, then modifyRecord renames the file on disk and rewrites
 * the matching entries in the "saveFileList" JSON kept in spUtils. oldName holds the name the
 * stored record uses, so modifyRecord must run after saveName changes, and it then moves oldName
 * forward. When App.vip_times is positive, onCreate also reports the file to the server through
 * createRecord.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.FileUtils
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.R
import com.example.yinleme.zhuanzhuandashi.base.BaseActivity
import com.example.yinleme.zhuanzhuandashi.base.BasePresent
import com.example.yinleme.zhuanzhuandashi.bean.BaseSocketBean
import com.example.yinleme.zhuanzhuandashi.bean.SaveFilesBean
import com.example.yinleme.zhuanzhuandashi.manager.FilesImageManager
import com.example.yinleme.zhuanzhuandashi.retrofitService.ApiManage
import com.example.yinleme.zhuanzhuandashi.utils.ImageLoadUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyLogUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyToastUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_compress_success.*
import java.io.File

class CompressSuccessActivity : BaseActivity<BasePresent>() {
    /**
     * Full path of the result file; modifyRecord reassigns it to savePath + saveName after a
     * rename.
     */
    var path: String = ""
    var saveName: String = ""
    /**
     * Name the file and its stored record carry now; modifyRecord does nothing while saveName
     * equals it.
     */
    var oldName: String = ""
    /**
     * Directory from MyUtils.getSaveImagePath; names are appended to it directly, with no
     * separator added.
     */
    var savePath: String = ""
    /**
     * Digit checkName appends when a name is taken.
     */
    var nameNumber = 1
    var type: String = ""


    /**
     * Built lazily on the first showReNameDialog call and reused after that.
     */
    var reNameDialog: AlertDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compress_success)
        layout_status_height.layoutParams.height = MyUtils.getStatusBarHeight(this)
        // Both extras are required, because a missing (null) extra can't be assigned to these
        // non-null properties.
        path = intent.getStringExtra("path")
        type = intent.getStringExtra("type")
        MyLogUtils.testLog("path=$path")
        savePath = MyUtils.getSaveImagePath()
        val file = File(path)

        activity_compress_success_back.setOnClickListener {
            finish()
        }
        activity_compress_success_home.setOnClickListener {
            val intent = Intent()
            // Home finishes with RESULT_OK and an empty intent, while back finishes without
            // setting a result, so the caller can tell them apart.
            setResult(Activity.RESULT_OK, intent)

            finish()
        }
        ImageLoadUtils.loadImage2(path, activity_save_git_image, this)
        oldName = file.name
        saveName = oldName
        val fileLength = FileUtils.getLength(file)
        // The server record is sent only for a positive vip_times, and the Long size is cut to Int
        // by toInt.
        if (App.vip_times > 0) {
            createRecord(saveName, fileLength.toInt())
        }
        activity_compress_success_name.setText(file.name)
        activity_compress_success_name2.setText(file.name)
        // In video mode the editable name and save button are hidden in favour of a read-only name
        // and a rename button, so renames go through the dialog.
        if (type == "video") {
            activity_compress_success_name.visibility = View.GONE
            activity_compress_success_name2.visibility = View.VISIBLE
            activity_compress_success_edit_name.visibility = View.VISIBLE
            activity_compress_success_save.visibility = View.GONE
            activity_compress_success_video_hint.visibility = View.VISIBLE
            activity_compress_success_video_caozuo.visibility = View.VISIBLE

        }
        activity_compress_success_edit_name.setOnClickListener {
            showReNameDialog()
        }
        activity_compress_success_daxiao.text = MyUtils.FormetFileSize(File(path).length())

        activity_compress_success_fenxiang.setOnClickListener {
            fenxiang()
        }

        // Both this screen and the compress screen get savePath + saveName rather than path, so a
        // dialog rename is carried over, and this screen closes.
        activity_compress_success_edit.setOnClickListener {
            val intent = Intent(this, EditGifActivity::class.java)
            intent.putExtra("data", savePath + saveName)
            intent.putExtra("tag", "gif")
            startActivity(intent)
            finish()
        }
        activity_compress_success_yasuo.setOnClickListener {

            val intent = Intent(this, GifCompressionActivity::class.java)
            intent.putExtra("data", savePath + saveName)
            intent.putExtra("tag", "gif_compress")
            startActivity(intent)
            finish()
        }

        activity_compress_success_save.setOnClickListener {
            if (activity_compress_success_name.text.isEmpty()) {
                MyToastUtils.showToast("请输入文件名")
                return@setOnClickListener
            } else {
                // Only a changed name is checked. ".gif" is stripped and then added once, so "a"
                // and "a.gif" both test savePath + "a.gif".
                if (activity_compress_success_name.text.toString().trim() != oldName) {
                    val path = savePath + activity_compress_success_name.text.toString().removeSuffix(".gif") + ".gif"
                    val file = File(path)
                    if (file.exists() && file.name != oldName) {
                        MyToastUtils.showToast("文件名已经存在,请修改!")
                        return@setOnClickListener
                    }
                    if (!activity_compress_success_name.text.toString().endsWith(".gif"))
                        saveName = activity_compress_success_name.text.toString() + ".gif"
                    else
                        saveName = activity_compress_success_name.text.toString()
                }
            }

            // If the name didn't change, modifyRecord returns at once and the button just closes
            // the screen.
            modifyRecord()
            finish()
        }
    }

    //分享压缩图片
    fun fenxiang() {
        // Removes saveName from path to get the directory, then adds it back. For example
        // "/d/a.gif" with "a.gif" gives "/d/", then "/d/a.gif".
        val path = path.replace(saveName, "")
        val intent = Intent(Intent.ACTION_SEND)
        val uriFromFile: Uri = MyUtils.getUriForFile(this, File(path + saveName))
        intent.putExtra(Intent.EXTRA_STREAM, uriFromFile);
        // The MIME type is chosen from saveName's extension by FilesImageManager.
        intent.type = FilesImageManager.getInstance().getType(saveName)
        startActivity(Intent.createChooser(intent, "分享" + saveName + "到"))
    }

    //修改记录
    fun modifyRecord() {
        if (saveName == oldName) {
            return
        }
        var files = spUtils.getString("saveFileList")
        // Renames inside the file's own directory, then rebuilds path under savePath with the new
        // name.
        FileUtils.rename(path, saveName)
        this.path = savePath + this.saveName
        // An empty stored list means no record exists, so the file is renamed but no JSON is
        // written.
        if (files.isNotEmpty()) {
            val tt = object : TypeToken<MutableList<SaveFilesBean>>() {}.type
            val userListBeans =
                Gson().fromJson<MutableList<SaveFilesBean>>(files, tt)
            // Every entry named oldName is updated, so duplicate entries are all moved to the new
            // name and path.
            userListBeans.forEach {
                if (oldName == it.name) {
                    it.name = saveName
                    it.path = savePath + saveName
                }
            }
            var newStr = Gson().toJson(userListBeans);
            spUtils.put("saveFileList", newStr)
        }
        // The renamed file is now the one the saved record refers to
        oldName = saveName
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun createPresenter(): BasePresent? {
        return BasePresent()
    }

    /**
     * Strips the extension and retries with nameNumber and ".gif" until the name is free. With
     * nameNumber 1, a taken "a.gif" becomes "a1.gif", and if that is taken too, "a11.gif".
     */
    fun checkName(path: String, name: String): String {
        val file = File(path + name)
        if (file.exists()) {
            val newName = name.substring(0, name.lastIndexOf("."))
            return checkName(path, newName + nameNumber + ".gif")
        }
        return name
    }

    //    记录文件操作到服务器
    fun createRecord(name: String, size: Int) {
        // Fire-and-forget request on the io scheduler. onErrorReturn turns a failure into an empty
        // BaseSocketBean, so subscribe() gets no error.
        val packages = AppUtils.getAppPackageName()

        ApiManage.getApi().createFileRecord1(
            mApp.token, "2",
            "single", name, size, "GIF压缩", packages
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn { BaseSocketBean<Any>() }
            .doOnNext { }
            .doOnError { it.printStackTrace() }
            .subscribe()
    }

    fun showReNameDialog() {
        if (reNameDialog == null) {
            reNameDialog =
                AlertDialog.Builder(this).create()
        }
        // Each call shows the dialog, then puts back the content layout and binds the listeners
        // again on its window.
        reNameDialog?.show()
        reNameDialog?.setCanceledOnTouchOutside(true)
        reNameDialog?.setCancelable(true)
        val window = reNameDialog?.window!!
        window.setContentView(R.layout.dialog_rename)
        window.setBackgroundDrawableResource(R.color.transparency)
        // Clearing these flags lets the EditText inside the AlertDialog take focus and open the
        // soft keyboard.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        val dialog_rename_edit = window.findViewById<EditText>(R.id.dialog_rename_edit)
        val dialog_rename_cancel = window.findViewById<TextView>(R.id.dialog_rename_cancel)
        val dialog_rename_ok = window.findViewById<TextView>(R.id.dialog_rename_ok)
        dialog_rename_edit.setText(saveName)
        // Puts the cursor after the current name so the user can edit it at once.
        dialog_rename_edit.setSelection(dialog_rename_edit.text.toString().length)
        dialog_rename_ok.setOnClickListener {
            if (dialog_rename_edit.text.toString().length > 0) {
                val path = savePath + dialog_rename_edit.text.toString().removeSuffix(".gif") + ".gif"

                val file = File(path)
                // Unlike the save button, any existing file is refused here, including the current
                // name, so entering the same name again shows the "already exists" toast.
                if (file.exists()) {
                    MyToastUtils.showToast("文件名已经存在,请修改!")
                    return@setOnClickListener
                }
                if (!dialog_rename_edit.text.toString().endsWith(".gif"))
                    saveName = dialog_rename_edit.text.toString() + ".gif"
                else
                    saveName = dialog_rename_edit.text.toString()
                // The label is updated before modifyRecord renames the file and the stored record.
                activity_compress_success_name2.text = saveName
                modifyRecord()
                reNameDialog?.dismiss()
            } else {
                MyToastUtils.showToast("请输入新文件名")
            }
        }
        dialog_rename_cancel.setOnClickListener {
            reNameDialog?.dismiss()
        }
    }
}
