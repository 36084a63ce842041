/*
 * Lets the user trim a local video with a range bar and a preview player, then turns the chosen
 * span into a GIF with FFmpeg. onCreate reads the path, sizes the SurfaceView from a metadata
 * frame and builds the range bar. The surface callback creates the MediaPlayer. Dragging the range
 * bar sets startTime and endTime in microseconds, as fractions of allTime, and a one-second poll
 * sends playback back to startTime once it passes endTime. Saving runs FFmpeg on a worker thread;
 * the handler then probes the output on another thread and finally opens the result screen on the
 * main thread, while the frame callbacks fill App.bitmapList and hand off to the GIF editor.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.ActivityCompat
import android.text.TextUtils
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.FFprobeKit
import com.blankj.utilcode.util.TimeUtils
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.R
import com.example.yinleme.zhuanzhuandashi.base.BaseActivity
import com.example.yinleme.zhuanzhuandashi.base.BasePresent
import com.example.yinleme.zhuanzhuandashi.bean.ImageSelectBean
import com.example.yinleme.zhuanzhuandashi.inface.VideoImageCallBack
import com.example.yinleme.zhuanzhuandashi.utils.MyLogUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyToastUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyUtils
import com.github.video.view.VideoRangeSeekBar
import com.umeng.analytics.MobclickAgent

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class TestViewActivity : BaseActivity<BasePresent>(), VideoImageCallBack {
    /**
     * Runs when frame delivery ends. Only when App.bitmapList holds two or more bitmaps does it
     * open EditGifActivity, passing tag and sulu, and close this screen. With zero or one frame it
     * shows a toast and the screen stays open. The progress dialog is dismissed in every case.
     */
    override fun onFinish() {

        if (App.bitmapList.size > 0) {
           if( App.bitmapList.size>1){
            startActivity(Intent(this, EditGifActivity::class.java)
                .putExtra("data", "")
                .putExtra("tag", tag)
                .putExtra("sulu", sulu)
            )
            finish()
           }else{
               MyToastUtils.showToast("视频帧数小于2!")
           }

        }else{
            MyToastUtils.showToast("视频帧数小于2!")
        }

        dismissDialog()

    }

    /**
     * Called once per extracted frame. A null bitmap is not stored, but the progress is still
     * updated from nowNumber and allNumber, so the bar keeps moving even when a frame could not be
     * read.
     */
    override fun onBitMap(bitmap: Bitmap?, nowNumber: Int, allNumber: Int) {
        if (bitmap != null) {
            App.bitmapList.add(bitmap)
        }
        setDialogProgressBar(MyUtils.getDataJinDu(nowNumber, allNumber))
    }




    /**
     * The hardware back key never closes this screen, including while a conversion runs; only the
     * back image wired up in onCreate calls finish.
     */
    override fun onBackPressed() {
        //禁用返回键
    }

    /**
     * Total duration in microseconds: modifyViewSize multiplies the millisecond metadata value by
     * 1000, so a 12.5 s clip gives 12,500,000.
     */
    var allTime=0L
    /**
     * First stream object from FFprobe's report on the written GIF; it is set on a worker thread
     * before message 2 is posted and is read only by message 2.
     */
    var gifJSONObject: JSONObject? = null
    /**
     * Built with the no-argument constructor while the activity is being constructed, so it is
     * bound to the main looper and both cases run on the UI thread. Message 1 follows the FFmpeg
     * run; message 2 follows the probe of the output.
     */
    val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            when (msg?.what) {
                1 -> {
                    // isSuccess is set by videoToGif only when FFmpeg returned code 0.
                    if (isSuccess) {
                        // The FFprobe call blocks, so it runs off the UI thread and reports back
                        // through this same handler with message 2.
                        Thread(Runnable {
                            val session =
                                FFprobeKit.getMediaInformation(MyUtils.getSaveImagePath()+tempName)
                            val information = session.mediaInformation
                            val allProperties =
                                information.allProperties.optJSONArray("streams")
                            gifJSONObject = allProperties.getJSONObject(0)
                            val msg=Message()
                            msg.what=2
                            sendMessage(msg)
                        }).start()

                    }else{
                        MyToastUtils.showToast("转换失败!")
                       dismissDialog()
                    }

                }
                2->{
                    // Width and height now come from the written GIF and replace the halved
                    // estimates from modifyViewSize.
                    saveWidth=gifJSONObject!!.optInt("width")
                    saveHeight=gifJSONObject!!.optInt("height")
                    startActivity(Intent(this@TestViewActivity,CompressSuccessActivity::class.java)
                        .putExtra("path", MyUtils.getSaveImagePath()+tempName)
                        .putExtra("type", "video"))
                    // Stores the file name, the current time and a size label such as "540 x
                    // 960px".
                    MyUtils.saveData(
                        tempName,
                        System.currentTimeMillis(),
                        "$saveWidth x ${saveHeight}px"
                    )
                    MyToastUtils.showToast("已保存至${MyUtils.getSaveImagePath()}$tempName")
                    // The media scanner broadcast together with updateGallery makes the new GIF
                    // show up in gallery apps.
                    sendBroadcast(
                        Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(File(MyUtils.getSaveImagePath()+tempName))
                        )
                    )
                    MyUtils.updateGallery(this@TestViewActivity,MyUtils.getSaveImagePath()+tempName)
                    finish()
                    dismissDialog()
                }
            }


        }
    }

    override fun createPresenter(): BasePresent {
        return BasePresent()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_view)

        val statusView = findViewById<View>(R.id.layout_status_height)
        // Sets the spacer view's height to the status bar height so the content starts below the
        // bar.
        statusView.layoutParams.height = MyUtils.getStatusBarHeight(this)
        findViewById<ImageView>(R.id.activity_test_view_back).setOnClickListener {
            finish()
        }
        // path must name a readable local video file, because modifyViewSize opens it with a
        // FileInputStream right away and sets allTime and endTime from it.
        path = intent.getStringExtra("path")
        tag = intent.getStringExtra("tag")
        //计算视频的大小
        modifyViewSize()
        //SurfaceHolder是SurfaceView中的重要的接口，所有下面的操作都得先获得SurfaceHolder对象
        surfaceHolder = findViewById<SurfaceView>(R.id.surface).holder
        // The player is created only once the surface exists, because setDisplay needs a live
        // holder. startPaly releases any earlier player, so each new surface gets a fresh player.
        surfaceHolder?.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                startPaly()
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {

            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

            }

        })
        initVideoView(path)
        findViewById<TextView>(R.id.activity_test_view_save).setOnClickListener {
            // Users who are not VIP are blocked once the stored "youkecishu" count reaches
            // App.youkecishu; this handler does not change that count.
            if ("1" != App.isVip) {
                if (spUtils.getInt("youkecishu", 0) >= App.youkecishu) {
                    showVipHintDialog1()
                    return@setOnClickListener
                }
            }
            MobclickAgent.onEvent(this,"click_video_to_gif_save")
            showDialog()
            setDialogProgressText("正在生成…")
            // Pauses playback at startTime and stops the end-of-range poll before the conversion
            // starts.
            modifyPalyJinDu()
            sulu=MyUtils.getSuLu(path)
            // Formatting in GMT makes the millisecond value read as an elapsed time rather than a
            // local clock time: an endTime of 12,345,000 µs becomes 12,345 ms, which is written as
            // "00:00:12.345".
            val format = SimpleDateFormat("HH:mm:ss.SSS")
            format.timeZone = TimeZone.getTimeZone("GMT")
            endStr = TimeUtils.millis2String(endTime / 1000, format)
            startStr = TimeUtils.millis2String(startTime / 1000, format)
            // executeWithArguments blocks until FFmpeg exits, so the work runs on a worker thread,
            // which posts message 1 when it is done.
            Thread(Runnable {
                videoToGif()
                val msg=Message()
                msg.what=1
                handler.sendMessage(msg)
            }).start()


        }
        findViewById<ImageView>(R.id.activity_test_view_play_btn)
            .setOnClickListener {
                // Pausing shows the play icon. Starting shows the pause icon and starts the poll
                // only if none is live; modifyPalyJinDu sets checkDisposable to null when it
                // disposes it.
                if (player!!.isPlaying) {
                    player?.pause()
                    modifyBtn(1)
                } else {
                    player?.start()
                    modifyBtn(0)
                    if (checkDisposable == null) {
                        startCheck()
                    }
                }
            }
        MyUtils.creatDirectory(App.APP_DOWN_PATH)
    }

    /**
     * Output size. It starts as half the source frame size, to match the scale filter, and is
     * later replaced by the probed values.
     */
    var saveWidth = 0
    var saveHeight = 0
    var tempName = ""
    var startStr = ""
    var endStr = ""

    var isSuccess: Boolean = false
    /**
     * Kept at 24 until the save button replaces it with MyUtils.getSuLu(path); it is passed on to
     * EditGifActivity.
     */
    var sulu = 24
    /**
     * Runs on the save button's worker thread and blocks until FFmpeg exits; only a zero return
     * code sets isSuccess.
     */
    fun videoToGif() {
        val timeStamp = System.currentTimeMillis().toString()
        tempName = "${timeStamp}.gif"
        // -ss and -to come before -i, so both apply to the input. scale=iw/2:-1 halves the width
        // and lets FFmpeg work out the height that keeps the aspect ratio, using Lanczos
        // resampling. The millisecond timestamp in tempName gives each save its own file name.
        var session: FFmpegSession =
            FFmpegKit.executeWithArguments(arrayOf(
                "-ss", startStr, "-to", endStr, "-i", path,
                "-vf", "scale=iw/2:-1:flags=lanczos", MyUtils.getSaveImagePath() + tempName))
        var returnCode = session.returnCode
        if (returnCode.value == 0) {
            isSuccess = true
        }

    }

    var path = ""
    private var videoRangeSeekBar: VideoRangeSeekBar? = null

    /**
     * Builds the range bar once: an empty path or an existing bar returns early. The left and
     * right handles report fractions of the video length from 0.0 to 1.0, stored in startJinDu and
     * endjinDu.
     */
    private fun initVideoView(videoPath: String) {
        if (TextUtils.isEmpty(videoPath)) {
            return
        }
        if (videoRangeSeekBar != null) {
            return
        }
        videoRangeSeekBar = VideoRangeSeekBar(this)
        videoRangeSeekBar!!.setOnVideoRangeSeekBarListener(object :
            VideoRangeSeekBar.VideoRangeSeekBarListener {
            override fun onLeftProgressChanged(progress: Float) {
                startJinDu = progress
                MobclickAgent.onEvent(this@TestViewActivity,"click_video_to_gif_jq")
            }

            override fun onRightProgressChanged(progress: Float) {
                endjinDu = progress
                MobclickAgent.onEvent(this@TestViewActivity,"click_video_to_gif_jq")
            }
            override fun onPlayProgressChanged(progress: Float) {
            }

            override fun didStartDragging() {
            }

            // When a drag ends, the fractions become microseconds. For example, allTime 10,000,000
            // with handles at 0.2 and 0.7 gives startTime 2,000,000 and endTime 7,000,000.
            // Playback then restarts from startTime, and a new poll starts because modifyPalyJinDu
            // has already disposed the old one.
            override fun didStopDragging() {
                startTime = (allTime * startJinDu).toLong()
                endTime = (allTime * endjinDu).toLong()
                modifyPalyJinDu()
                player!!.start()
                modifyBtn(0)
                startCheck()
            }

        })
        findViewById<LinearLayout>(R.id.activity_test_view_layout)
            .addView(videoRangeSeekBar, ViewGroup.LayoutParams.MATCH_PARENT, dpTopx(64))
        showDialog()
        videoRangeSeekBar?.setVideoPath(videoPath, dlg)
    }


    var surfaceHolder: SurfaceHolder? = null

    var player: MediaPlayer? = null
    /**
     * Builds a player for the current surface: any old instance is released, the new one prepares
     * synchronously and then waits at startTime. Setup errors are only printed, which leaves
     * player non-null but not prepared.
     */
    fun startPaly() {
        player?.release()
        player = MediaPlayer()
        player!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
        player!!.setDisplay(surfaceHolder)
        try {
            player!!.reset()
            player!!.setDataSource(path)
            player!!.isLooping = false
            player?.prepare()
            modifyPalyJinDu()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        player?.setOnCompletionListener {
            modifyBtn(1)
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        player?.setOnErrorListener { _, _, _ -> true }
    }

    /**
     * 设置视频的播放进度——第一帧
     */
    fun modifyPalyJinDu() {
        // Stops the end-of-range poll first so no later tick can seek again, and sets
        // checkDisposable to null so the play button knows it must start a new one.
        if (checkDisposable != null) {
            if (!checkDisposable!!.isDisposed) {
                checkDisposable!!.dispose()
                checkDisposable=null
            }
        }
        if (player!!.isPlaying) {
            modifyBtn(1)
            player!!.pause()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MyLogUtils.testLog("modifyPalyJinDu>26==" + startTime)
            MyLogUtils.testLog("currentPosition==" + player!!.currentPosition)
            // startTime is in microseconds and MediaPlayer takes milliseconds, hence the division
            // by 1000. SEEK_CLOSEST, on API 26 and above, lands on the exact frame; the older
            // seekTo may stop at a nearby sync frame.
            player!!.seekTo(startTime / 1000, MediaPlayer.SEEK_CLOSEST)
        } else {
            MyLogUtils.testLog("modifyPalyJinDu<26==" + startTime)
            player!!.seekTo((startTime / 1000).toInt())
        }
    }

    var tag = ""
    var maxHeight = 1280
    var maxWidth = 1280
    /**
     * Fits the surface into surface_layout after layout, on every focus change. Width is checked
     * first: a 1920x1080 surface in a 1080-wide box becomes 1080x607. Only when the width fits is
     * the height checked: 720x1600 in a 1200-high box becomes 540x1200.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        maxHeight = findViewById<LinearLayout>(R.id.surface_layout).height
        maxWidth = findViewById<LinearLayout>(R.id.surface_layout).width
        val surface: SurfaceView = findViewById(R.id.surface)
        val width = surface.width
        val height = surface.height
        val params: LinearLayout.LayoutParams =
            surface.layoutParams as LinearLayout.LayoutParams
        //如果视频宽度大于maxWidth，则设置宽度为maxWidth,高度按比例设置
        if (width > maxWidth) {
            params.width = maxWidth
            params.height = (height * (maxWidth.toFloat() / width)).toInt()
        } else {
            //如果视频高度大于maxHeight，则设置高度为maxHeight,宽度按比例设置
            if (height > maxHeight) {
                params.width = (width * (maxHeight.toFloat() / height)).toInt()
                params.height = maxHeight
            }
        }
        surface.layoutParams = params
    }

    /**
     * Reads the frame at 1,000,000 µs, one second in, to get the video's size; it also sets
     * allTime and endTime, so the first range covers the whole video.
     */
    fun modifyViewSize() {
        val mmr = MediaMetadataRetriever()
        val file = File(path)
        val stream = FileInputStream(file)
        val fd = stream.fd
        //设置数据源
        mmr.setDataSource(fd)
        //获取视频第1秒的帧
        val bitmap = mmr.getFrameAtTime(1000000)
        var width = bitmap.width
        var height = bitmap.height
        saveWidth=width/2
        saveHeight=height/2
        allTime =
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toLong() * 1000
        mmr.release()
        stream.close()
        endTime=allTime
        MyLogUtils.testLog("modifyViewSize width==" + width + "/height==" + height + "/allTime==" + allTime)
        // A wider source gets a fixed 1280x720 whatever its aspect ratio; onWindowFocusChanged
        // later shrinks this to fit the container.
        if (width > 1280) {
            width = 1280
            height = 720
        }
        val surface: SurfaceView = findViewById(R.id.surface)
        val params: LinearLayout.LayoutParams =
            surface.layoutParams as LinearLayout.LayoutParams
        params.width = width
        params.height = height
        surface.layoutParams = params
    }

    /**
     * Non-null while a poll subscription is live; startCheck sets it in onSubscribe.
     */
    var checkDisposable: Disposable? = null
    var chazhi = 0.0
    /**
     * Ticks once a second on the main thread. While playing, a position in milliseconds at or past
     * endTime/1000 makes modifyPalyJinDu pause, rewind to startTime and dispose this subscription.
     * Because the checks are a second apart, playback can run up to about a second past endTime.
     */
    fun startCheck() {
        Observable.interval(1L, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    checkDisposable = d
                }

                override fun onNext(t: Long) {
                    if (player!!.isPlaying) {
                        if (player?.currentPosition!! >= endTime / 1000) {
                            modifyPalyJinDu()
                        }
                    }
                }

                override fun onError(e: Throwable) {

                }

            })
    }

    /**
     * 1为显示播放图标(已暂停)，其他为显示暂停图标(播放中)
     */
    fun modifyBtn(type: Int) {
        when (type) {
            1 -> {
                findViewById<ImageView>(R.id.activity_test_view_play_btn)
                    .setImageDrawable(
                        ActivityCompat.getDrawable(
                            this,
                            R.drawable.play_icon2
                        )
                    )
            }
            else -> {
                findViewById<ImageView>(R.id.activity_test_view_play_btn)
                    .setImageDrawable(
                        ActivityCompat.getDrawable(
                            this,
                            R.drawable.pause_icon
                        )
                    )
            }
        }
    }

    /**
     * Range bounds in microseconds, the same unit as allTime; modifyViewSize first sets endTime to
     * allTime.
     */
    var startTime = 0L
    var endTime = 0L
    var allList: MutableList<ImageSelectBean> = ArrayList()

    /**
     * Handle fractions from the range bar, from 0.0 to 1.0; the defaults cover the whole video.
     */
    var startJinDu = 0.0F
    var endjinDu = 1.0F

    /**
     * Treats tempName as a directory, adds the absolute path of each entry to App.bitmapList3,
     * then sorts the whole list by string order, so "f10" comes before "f2".
     */
    fun addData() {
        val fileList = File(tempName).listFiles()
        for (file in fileList) {
            App.bitmapList3.add(file.absolutePath)
        }
        App.bitmapList3.sort()
    }

    var firshBitmap: Bitmap? = null
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)

    }

    /**
     * Stops and releases the player and sets it to null, disposes the poll, and cancels any FFmpeg
     * session still running.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (player != null) {
            if (player!!.isPlaying) {
                player!!.stop()
            }
            player!!.release()
            player = null
        }

        checkDisposable?.dispose()
        FFmpegKit.cancel()
        allList.clear()
    }
}
