/*
 * Fills each alarm list row from its AlarmHistory, reusing the recycled row view when the list
 * passes one and otherwise inflating the layout resource given to the constructor.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.welsanor.frsipmobile.scchk.R

/**
 * Rows of the alarm history list: the alarm's time, its description and a mark when it was missed.
 */
class AlarmHistoryAdapter(context: Context, private val resource: Int, alarms: List<AlarmHistory>) :
        ArrayAdapter<AlarmHistory>(context, resource, alarms) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(resource, parent, false)
        val alarm = getItem(position)!!
        view.findViewById<TextView>(R.id.alarm_time)?.text = alarm.time
        view.findViewById<TextView>(R.id.alarm_description)?.text = alarm.description
        // A reused row may still carry the previous alarm's mark, so every bind sets the mark both
        // ways rather than only showing it.
        view.findViewById<View>(R.id.alarm_missed)?.visibility = if (alarm.missed) View.VISIBLE else View.GONE
        return view
    }
}
