/*
 * Shows every field of one alarm from the cached history, chosen by the position and filter flag
 * in the fragment's arguments. The alarm is read from AlarmHistoryCache with a key built the same
 * way as in the list fragment, so that list must still be cached. While started, the fragment
 * installs its own toolbar as the activity's action bar.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.welsanor.frsipmobile.scchk.R
import com.welsanor.frsipmobile.scchk.activities.MainActivity

/**
 * A fragment showing the details of the selected alarm.
 */
class AlarmHistoryDetailFragment : Fragment() {
    // Views of the detail layout
    private var timeText: TextView? = null
    private var alertCodeText: TextView? = null
    private var categoryText: TextView? = null
    private var operationText: TextView? = null
    private var descriptionText: TextView? = null
    private var missedIcon: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_alarm_history_detail, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        timeText = view?.findViewById(R.id.alarm_time_detail)
        alertCodeText = view?.findViewById(R.id.alarm_alert_code_detail)
        categoryText = view?.findViewById(R.id.alarm_category_detail)
        operationText = view?.findViewById(R.id.alarm_operation_code_detail)
        descriptionText = view?.findViewById(R.id.alarm_description_detail)
        missedIcon = view?.findViewById(R.id.alarm_missed_icon)

        // Look up the alarm selected in AlarmHistoryFragment
        val index: Int? = arguments?.getInt("position")
        // Missing arguments fall back to index 0. The position indexes straight into the cached
        // list for the account key plus the flag, so it has to match the list that was shown.
        val missedOnly = arguments?.getBoolean("isMissedCall")
        val cacheKey = AccountKeys.getAccountKey(activity) + missedOnly
        val alarm = AlarmHistoryCache.getInstance().getAlarms(cacheKey)[index ?: 0]
        showAlarm(alarm)
    }

    /**
     * The toolbar is installed before super.onStart and removed in onStop, so the activity holds
     * this fragment's toolbar only while the fragment is started.
     */
    override fun onStart() {
        // Set toolbar
        view?.findViewById<Toolbar>(R.id.attached_toolbar).let {
            (activity as MainActivity).setSupportActionBar(it)
        }

        val actionBar: ActionBar? = (activity as MainActivity).supportActionBar
        actionBar?.setTitle("")
        actionBar?.setDisplayHomeAsUpEnabled(true)

        super.onStart()
    }

    override fun onStop() {
        (activity as MainActivity).setSupportActionBar(null)
        super.onStop()
    }

    private fun showAlarm(alarm: AlarmHistory) {
        timeText?.text = alarm.time
        alertCodeText?.text = alarm.alertCode
        categoryText?.text = alarm.category
        operationText?.text = alarm.operationCode
        descriptionText?.text = alarm.description
        // GONE rather than INVISIBLE, so the icon takes no space for alarms that were not missed.
        missedIcon?.visibility = if (alarm.missed) View.VISIBLE else View.GONE
    }
}
