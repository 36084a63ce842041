/*
 * Launch screen with three buttons that all open ImageSelectActivity and differ only in their
 * extras. Image to GIF sends an empty tag with multi-select on, while edit GIF and video to GIF
 * send "gif" or "video" with multi-select off.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.example.yinleme.zhuanzhuandashi.R;
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.ImageSelectActivity;
import com.example.yinleme.zhuanzhuandashi.base.BaseActivity;
import com.example.yinleme.zhuanzhuandashi.base.BasePresent;

/**
 * 启动页: 图片转GIF, 编辑GIF, 视频转GIF
 */
public class MainActivity extends BaseActivity<BasePresent> {
    @Override
    protected BasePresent createPresenter() {
        return new BasePresent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.activity_main_image_to_gif).setOnClickListener(v -> openSelect("", true));
        findViewById(R.id.activity_main_edit_gif).setOnClickListener(v -> openSelect("gif", false));
        findViewById(R.id.activity_main_video_to_gif).setOnClickListener(v -> openSelect("video", false));
    }

    /**
     * Extra keys are plain strings, so a key renamed here silently gives the receiving screen its
     * default value.
     */
    private void openSelect(String tag, boolean isMultiSelect) {
        startActivity(new Intent(this, ImageSelectActivity.class)
                .putExtra("tag", tag)
                .putExtra("isMultiSelect", isMultiSelect));
    }
}
