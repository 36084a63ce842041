/*
 * A PopupWindow subclass that adds nothing of its own: its one constructor hands the content view,
 * width and height to the platform's constructor.
 */
package com.example.yinleme.zhuanzhuandashi.widget;

import android.view.View;
import android.widget.PopupWindow;

public class MyPopupWindow extends PopupWindow {
    public MyPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }
}
