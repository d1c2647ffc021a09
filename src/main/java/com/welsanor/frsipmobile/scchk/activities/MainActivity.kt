/*
 * Hosts the alarm screens in the window's content area: the list is added once, showAlarmDetail
 * replaces it with a detail fragment given the row position and the filter, and it records a back
 * stack entry for the up arrow to pop.
 */
package com.welsanor.frsipmobile.scchk.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.welsanor.frsipmobile.scchk.history.alarm.AlarmHistoryFragment
import unnamed.AlarmHistoryDetailFragment

/**
 * Opens on the alarm history list and shows an alarm's details above it.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity gets its fragments back from saved state, so adding one here would
        // put a second list on top.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, AlarmHistoryFragment())
                    .commit()
        }
    }

    fun showAlarmDetail(position: Int, missedOnly: Boolean) {
        val fragment = AlarmHistoryDetailFragment()
        fragment.arguments = Bundle().apply {
            putInt("position", position)
            putBoolean("isMissedCall", missedOnly)
        }
        supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit()
    }

    // The detail screen's up arrow goes back to the list.
    override fun onSupportNavigateUp(): Boolean {
        supportFragmentManager.popBackStack()
        return true
    }
}
