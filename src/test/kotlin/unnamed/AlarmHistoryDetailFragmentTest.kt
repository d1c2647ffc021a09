/*
 * Opens an alarm's details by clicking a list row and leaves through the toolbar's up button. tap
 * returns the five detail texts followed by the missed icon's visibility, and up also waits for
 * any reload the returning list starts. The expected texts follow from the alarms that
 * AlarmServerRule generates.
 */
package unnamed

import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.welsanor.frsipmobile.scchk.AlarmServerRule
import com.welsanor.frsipmobile.scchk.R
import com.welsanor.frsipmobile.scchk.activities.MainActivity
import com.welsanor.frsipmobile.scchk.launchMainActivity
import com.welsanor.frsipmobile.scchk.rows
import com.welsanor.frsipmobile.scchk.waitForAnswers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmHistoryDetailFragmentTest {
    @get:Rule
    val alarmServer = AlarmServerRule()

    private fun tap(activity: MainActivity, position: Int): List<Any> {
        val list = activity.findViewById<ListView>(R.id.alarm_list_view)!!
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position))
        shadowOf(Looper.getMainLooper()).idle()
        val fields = listOf(R.id.alarm_time_detail, R.id.alarm_alert_code_detail, R.id.alarm_category_detail,
                R.id.alarm_operation_code_detail, R.id.alarm_description_detail)
        return fields.map { activity.findViewById<TextView>(it)!!.text.toString() } +
                activity.findViewById<View>(R.id.alarm_missed_icon)!!.visibility
    }

    private fun up(activity: MainActivity) {
        val toolbar = activity.findViewById<Toolbar>(R.id.attached_toolbar)!!
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        waitForAnswers(activity)
    }

    @Test
    fun tappedAlarmShowsItsFieldsAndUpReturnsToList() {
        val activity = launchMainActivity()
        assertEquals(listOf("time A0", "code A0", "category A0", "op A0", "alarm A0", View.GONE), tap(activity, 0))
        up(activity)
        // The popped detail fragment's views are removed, so the lookup finds nothing.
        assertNull(activity.findViewById(R.id.alarm_time_detail))
        // Alarm 1 is odd, so its missed icon shows, unlike alarm 0's.
        assertEquals(listOf("time A1", "code A1", "category A1", "op A1", "alarm A1", View.VISIBLE), tap(activity, 1))
    }

    @Test
    fun missedFilterStaysAfterReturningFromAnAlarm() {
        val activity = launchMainActivity()
        activity.findViewById<Spinner>(R.id.filter_spinner)!!.setSelection(1)
        waitForAnswers(activity)
        // Index 4 is the description; M2 shows that the position is read within the missed list.
        assertEquals("alarm M2", tap(activity, 2)[4])
        val sent = alarmServer.queries.size
        up(activity)
        // Any request after returning must still be for the missed list, so the filter was not
        // reset to All.
        assertEquals(emptyList<String>(), alarmServer.queries.drop(sent).filter { "missed=true" !in it })
        assertEquals((0 until 10).map { "alarm M$it" }, rows(activity))
        assertEquals("alarm M3", tap(activity, 3)[4])
    }
}
