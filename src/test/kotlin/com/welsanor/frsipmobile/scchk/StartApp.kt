/*
 * Unlike launchMainActivity, it neither clears the cache nor resets the broadcast manager, and it
 * asserts nothing, so it fails only when one of the looked-up views is missing.
 */
package com.welsanor.frsipmobile.scchk

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.welsanor.frsipmobile.scchk.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app: MainActivity under Robolectric, against the server that the settings name.
 * It waits for the requests and prints what the screen shows. The plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitForAnswers(activity)
        println("Filter: " + activity.findViewById<Spinner>(R.id.filter_spinner)!!.selectedItem)
        // The empty text is printed only when the list is hidden; the rows print either way, and
        // an empty list prints none.
        if (activity.findViewById<View>(R.id.alarm_list_view)!!.visibility != View.VISIBLE) {
            println(activity.findViewById<TextView>(R.id.empty_text)!!.text)
        }
        shownRows(activity).forEach { println(it) }
    }
}
