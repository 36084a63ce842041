/*
 * Spaces grid items apart by giving each one an equal margin on all four sides.
 */
package com.example.yinleme.zhuanzhuandashi.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 网格之间的间隔
 */
public class RecycleGridDivider extends RecyclerView.ItemDecoration {
    private final int space;

    public RecycleGridDivider(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Two neighbours each give half, so inner gaps total space while outer edges get half;
        // integer division drops an odd remainder, so space 5 gives 2 per side and inner gaps of
        // 4.
        outRect.set(space / 2, space / 2, space / 2, space / 2);
    }
}
