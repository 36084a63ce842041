/*
 * A singleton click listener whose onClick does nothing.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.view.View

object EditGifEmptyClickListener : View.OnClickListener {

    override fun onClick(v: View?) {

    }
}
