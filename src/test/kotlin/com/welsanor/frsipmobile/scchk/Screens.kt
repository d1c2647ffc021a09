/*
 * Shared Robolectric helpers for the alarm screen tests. Volley runs requests on its own threads
 * and posts the responses to the main looper, so waits keep idling the looper in real time instead
 * of idling it once.
 */
package com.welsanor.frsipmobile.scchk

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welsanor.frsipmobile.scchk.activities.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import unnamed.AlarmHistory
import unnamed.AlarmHistoryCache

/** Runs the main looper until [done] has held for a moment, while requests are answered. */
fun settle(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    var heldSince = 0L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        val now = System.currentTimeMillis()
        // done must keep holding for over 300 ms, so a state that is briefly true between two
        // requests does not end the wait; after 10 seconds the wait returns without failing.
        if (!done()) heldSince = 0 else if (heldSince == 0L) heldSince = now else if (now - heldSince > 300) return
        Thread.sleep(20)
    }
}

/** Waits until the list screen's loading indicator has gone. */
fun waitForAnswers(activity: MainActivity) {
    val progress = activity.findViewById<View>(R.id.progress_bar)!!
    settle { progress.visibility != View.VISIBLE }
}

/** The alarms that the list holds, by description. */
fun rows(activity: MainActivity): List<String> {
    val list = activity.findViewById<ListView>(R.id.alarm_list_view)!!
    // Reads the adapter, so it includes rows scrolled off screen, unlike shownRows.
    return (0 until list.adapter.count).map { (list.adapter.getItem(it) as AlarmHistory).description }
}

/** The texts that each row on the screen shows. */
fun shownRows(activity: MainActivity): List<String> {
    val list = activity.findViewById<ListView>(R.id.alarm_list_view)!!
    // Joins each on-screen row's visible TextViews with " | ", so a hidden missed mark drops out,
    // as in "time A0 | alarm A0".
    return (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }.map { row ->
        (0 until row.childCount).map { row.getChildAt(it) as TextView }
                .filter { it.visibility == View.VISIBLE }.joinToString(" | ") { it.text }
    }
}

/** Starts MainActivity afresh, as a new process would, and waits for its first answers. */
fun launchMainActivity(): MainActivity {
    // The cache outlives each test within the process, so both filter lists of the test account
    // are emptied first.
    AlarmHistoryCache.getInstance().clear("ACC-1001false")
    AlarmHistoryCache.getInstance().clear("ACC-1001true")
    // The screens of earlier tests stay registered for the broadcast: start from a new manager.
    LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    waitForAnswers(activity)
    return activity
}
