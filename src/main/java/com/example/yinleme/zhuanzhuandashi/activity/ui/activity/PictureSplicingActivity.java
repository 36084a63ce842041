/*
 * Screen that only supplies a plain BasePresent and otherwise relies on BaseActivity for setup,
 * progress dialog and helpers.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity;

import com.example.yinleme.zhuanzhuandashi.base.BaseActivity;
import com.example.yinleme.zhuanzhuandashi.base.BasePresent;

public class PictureSplicingActivity extends BaseActivity<BasePresent> {
    @Override
    protected BasePresent createPresenter() {
        return new BasePresent();
    }
}
