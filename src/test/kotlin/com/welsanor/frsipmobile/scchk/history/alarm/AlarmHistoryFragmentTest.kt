/*
 * Each test launches through launchMainActivity with the first page already answered, acts on the
 * real views, and waits until the loading indicator hides. It then checks the queries that
 * AlarmServerRule recorded and the adapter's rows, changing the rule's count or answer beforehand
 * to shape the next answer.
 */
package com.welsanor.frsipmobile.scchk.history.alarm

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welsanor.frsipmobile.scchk.AlarmServerRule
import com.welsanor.frsipmobile.scchk.R
import com.welsanor.frsipmobile.scchk.activities.MainActivity
import com.welsanor.frsipmobile.scchk.launchMainActivity
import com.welsanor.frsipmobile.scchk.rows
import com.welsanor.frsipmobile.scchk.shownRows
import com.welsanor.frsipmobile.scchk.settle
import com.welsanor.frsipmobile.scchk.waitForAnswers
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AlarmHistoryFragmentTest {
    @get:Rule
    val alarmServer = AlarmServerRule()
    private lateinit var activity: MainActivity
    private lateinit var list: ListView

    @Before
    fun launch() {
        activity = launchMainActivity()
        list = activity.findViewById(R.id.alarm_list_view)!!
    }

    private fun waitForAnswers() = waitForAnswers(activity)

    private fun rows() = rows(activity)

    /**
     * Idling 5 seconds of looper time lets the fling finish and stop, and that stop reaches
     * onPageScrolled; the wait then covers any page request it triggered.
     */
    private fun fling(velocity: Int) {
        list.fling(velocity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitForAnswers()
    }

    @Test
    fun launchShowsFirstPageOfAllAlarms() {
        assertEquals("account=ACC-1001&missed=false&page=1&offset=0&limit=10", alarmServer.queries.first())
        assertEquals((0 until 10).map { "alarm A$it" }, rows())
        // Alarm 1 is odd, so the server marks it missed and its row shows the Missed text; alarm
        // 0's hidden mark drops out.
        assertEquals(listOf("time A0 | alarm A0", "time A1 | alarm A1 | Missed"), shownRows(activity).take(2))
    }

    @Test
    fun missedFilterShowsMissedAlarmsOrItsEmptyText() {
        val spinner = activity.findViewById<Spinner>(R.id.filter_spinner)!!
        spinner.setSelection(1)
        waitForAnswers()
        assertEquals("account=ACC-1001&missed=true&page=1&offset=0&limit=10", alarmServer.queries.last())
        assertEquals((0 until 10).map { "alarm M$it" }, rows())

        // With no missed alarms left, going to All and back to Missed asks again, and the empty
        // answer must hide the list and show the missed-list empty text.
        alarmServer.count["true"] = 0
        spinner.setSelection(0)
        waitForAnswers()
        spinner.setSelection(1)
        waitForAnswers()
        assertEquals(View.GONE, list.visibility)
        assertEquals("No missed alarms", activity.findViewById<TextView>(R.id.empty_text)!!.text)
    }

    @Test
    fun listStoppingAtItsEndLoadsNextPage() {
        val sent = alarmServer.queries.size
        // A slow fling stops short of the end and sends nothing; the fast one reaches the end and
        // asks for page 2 at offset 10.
        fling(2000)
        assertEquals(sent, alarmServer.queries.size)
        fling(20000)
        assertEquals("account=ACC-1001&missed=false&page=2&offset=10&limit=10", alarmServer.queries.last())
        assertEquals((0 until 20).map { "alarm A$it" }, rows())
    }

    @Test
    fun pullRefetchesEveryPageShown() {
        fling(20000)
        // The listener that a finished pull calls; Robolectric runs no frame to end the pull's animation.
        val swipeRefresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)!!
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
                .apply { isAccessible = true }.get(swipeRefresh) as SwipeRefreshLayout.OnRefreshListener
        // Set by hand, as a real pull would, so setLoading keeps the centre indicator hidden and
        // settle waits for the pull spinner to stop.
        swipeRefresh.isRefreshing = true
        listener.onRefresh()
        settle { !swipeRefresh.isRefreshing }
        // A refresh refetches everything shown in one request: still page 2, but offset 0 with
        // limit 20, two pages of 10.
        assertEquals("account=ACC-1001&missed=false&page=2&offset=0&limit=20", alarmServer.queries.last())
        assertEquals((0 until 20).map { "alarm A$it" }, rows())
    }

    private fun acknowledge() {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("X-frSIP-BMS-Alarm"))
        waitForAnswers()
    }

    @Test
    fun acknowledgeBroadcastReloadsList() {
        // A list screen that came back from an alarm's details reloads once.
        activity.showAlarmDetail(0, false)
        shadowOf(Looper.getMainLooper()).idle()
        activity.onSupportNavigateUp()
        shadowOf(Looper.getMainLooper()).idle()
        waitForAnswers()
        // Only 3 alarms remain, so the rows A0 to A2 show that the list was reloaded rather than
        // extended.
        alarmServer.count["false"] = 3
        val sent = alarmServer.queries.size
        acknowledge()
        // drop(sent) keeps only the queries the broadcast caused, so a second registered screen
        // would show up as a second query.
        assertEquals(listOf("account=ACC-1001&missed=false&page=1&offset=0&limit=10"), alarmServer.queries.drop(sent))
        assertEquals(listOf("alarm A0", "alarm A1", "alarm A2"), rows())
    }

    @Test
    fun failedRequestKeepsCacheAndUnparsableReloadEmptiesList() {
        // A 500 answer reaches the error path: the ten cached rows must stay and the indicator
        // must still hide.
        alarmServer.answer = { MockResponse().setResponseCode(500) }
        acknowledge()
        assertEquals(10, rows().size)
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_bar)!!.visibility)

        // Renames every missed key so that parsing the otherwise valid page fails; that reload
        // must empty the list and show the all-alarms empty text.
        alarmServer.answer = { MockResponse().setBody(alarmServer.page(it).getBody()!!.readUtf8().replace("\"missed\"", "\"x\"")) }
        acknowledge()
        assertEquals(View.GONE, list.visibility)
        assertEquals("No alarms", activity.findViewById<TextView>(R.id.empty_text)!!.text)
    }
}
