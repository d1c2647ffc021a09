package com.welsanor.frsipmobile.scchk

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.welsanor.frsipmobile.scchk.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app: MainActivity under Robolectric, against the server that the settings name.
 * It waits for the requests and prints what the screen shows. The plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val progress = activity.findViewById<View>(R.id.progress_bar)!!
        settle { progress.visibility != View.VISIBLE }
        val list = activity.findViewById<ListView>(R.id.alarm_list_view)!!
        println("Filter: " + activity.findViewById<Spinner>(R.id.filter_spinner)!!.selectedItem)
        if (list.visibility != View.VISIBLE) {
            println(activity.findViewById<TextView>(R.id.empty_text)!!.text)
        }
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i) as ViewGroup
            println((0 until row.childCount).map { row.getChildAt(it) }
                    .filter { it.visibility == View.VISIBLE }.joinToString(" | ") { (it as TextView).text })
        }
    }
}

/** Runs the main looper until [done] has held for a moment, while requests are answered. */
fun settle(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    var heldSince = 0L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        val now = System.currentTimeMillis()
        if (!done()) heldSince = 0 else if (heldSince == 0L) heldSince = now else if (now - heldSince > 300) return
        Thread.sleep(20)
    }
}
