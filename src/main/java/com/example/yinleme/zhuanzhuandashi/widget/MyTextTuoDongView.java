/*
 * A FrameLayout holding one white, shadowed 24sp TextView that follows the finger. Each move event
 * adds the pointer's travel since the previous event to the view's translation.
 */
package com.example.yinleme.zhuanzhuandashi.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 可拖动的文字
 */
public class MyTextTuoDongView extends FrameLayout {
    public TextView textView;
    /**
     * Raw screen coordinates of the previous touch event, set on down and refreshed on every move.
     */
    private float lastX;
    private float lastY;

    public MyTextTuoDongView(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(24);
        textView.setShadowLayer(2, 1, 1, Color.BLACK);
        addView(textView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are used because the view itself shifts while dragging, which
                // would make view-relative positions drift under the finger.
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A down at (5, 5) followed by a move to (15, 25) adds 10 and 20 to the
                // translation.
                setTranslationX(getTranslationX() + event.getRawX() - lastX);
                setTranslationY(getTranslationY() + event.getRawY() - lastY);
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
        }
        // Returning true for every event, down included, keeps the following move events coming to
        // this view.
        return true;
    }
}
