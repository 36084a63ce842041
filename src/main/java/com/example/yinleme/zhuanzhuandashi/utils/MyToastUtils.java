/*
 * Shows a short toast through the application context, so the caller does not need an Activity.
 */
package com.example.yinleme.zhuanzhuandashi.utils;

import android.widget.Toast;

import com.blankj.utilcode.util.Utils;

public class MyToastUtils {
    public static void showToast(String msg) {
        Toast.makeText(Utils.getApp(), msg, Toast.LENGTH_SHORT).show();
    }
}
