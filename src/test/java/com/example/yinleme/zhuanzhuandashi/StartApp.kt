/*
 * Boots the app in Robolectric through the launch intent from the manifest, as the launcher would.
 * It then walks the activity's view tree depth first and prints the title, then every visible
 * TextView's text.
 */
package com.example.yinleme.zhuanzhuandashi

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app as Android would (its launcher intent) and prints what the screen shows.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // Null here means no launcher activity is declared, and the !! then fails the run.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() drives the activity through create, start, resume and visible, so the views it
        // prints are already built.
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        println("== ${activity.title} (${launcher.simpleName})")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        // Only the TextView's own visibility is checked, so a visible TextView inside a hidden
        // parent is still printed.
        if (view is TextView && view.visibility == View.VISIBLE) println("[ ${view.text} ]")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
