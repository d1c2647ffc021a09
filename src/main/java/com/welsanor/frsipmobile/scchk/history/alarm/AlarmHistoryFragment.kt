/*
 * Shows the alarm history for the current account as a paged list, and a spinner switches it
 * between all alarms and missed alarms only. Every load goes through fetchAlarms to
 * HistoryRequest. Its AlarmListCallback stores the parsed items in AlarmHistoryCache under the
 * account key with the filter flag appended, then has the fragment redraw through refreshList. A
 * reload fetches from offset 0 as many items as the pages already loaded and replaces the cached
 * list, while scrolling to the end appends the next ten. The cache also keeps the current page and
 * the page count, and these decide whether more can be fetched.
 */
package com.welsanor.frsipmobile.scchk.history.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welsanor.frsipmobile.scchk.R
import com.welsanor.frsipmobile.scchk.activities.MainActivity
import org.json.JSONException
import org.json.JSONObject
import unnamed.AccountKeys
import unnamed.AlarmHistory
import unnamed.AlarmHistoryAdapter
import unnamed.AlarmHistoryCache
import unnamed.BaseListFragment
import unnamed.HistoryRequest

class AlarmHistoryFragment : BaseListFragment() {
    private var filterSpinner: Spinner? = null
    /**
     * Kept so onDestroyView unregisters the same receiver instance that onActivityCreated
     * registered.
     */
    private var acknowledgeReceiver: AlarmAcknowledgeReceiver? = null

    // Track if the adapter needs to be reset when loading more items, e.g., if switching from
    // 'all' to 'missed-only' filter
    private var needsNewAdapter = false

    // Use one AlarmHistoryFragment for both all and only missed-alarms, and use this field
    // to distinguish between them
    private var missedOnly = false

    override fun getListId(): Int = R.id.alarm_list_view

    override fun getProgressId(): Int = R.id.progress_bar

    override fun getColorId(): Int = R.color.tab_alarm

    override fun getMenuId(): Int = R.id.action_alarms

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?):
            View? {
        return inflater.inflate(R.layout.fragment_alarm_history, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The position and filter flag let the detail screen look up the same cached list that the
        // adapter is showing.
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view,
                                                                         position, id ->
            (activity as MainActivity).showAlarmDetail(position, missedOnly)
        }

        // Pull-to-refresh refetches every page loaded so far for the current filter, not only the
        // first one.
        swipeRefresh.setOnRefreshListener { reloadList(missedOnly) }

        setupFilterSpinner()

        // Register receiver
        val filter = IntentFilter("X-frSIP-BMS-Alarm")
        // Any local broadcast with this action reloads the list, so acknowledgements made
        // elsewhere show up here; the registration is removed in onDestroyView.
        acknowledgeReceiver = AlarmAcknowledgeReceiver()
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(acknowledgeReceiver!!, filter)

        reloadList(missedOnly)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        acknowledgeReceiver?.let { LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it) }
    }

    private fun reloadList(missed: Boolean) {
        // The Boolean is appended as text, so each account has two separate cache entries, one
        // ending in true and one in false.
        val cacheKey = AccountKeys.getAccountKey(activity) + missed
        val cachedPage = AlarmHistoryCache.getInstance().getCurrentPage(cacheKey)

        // A cached page of 0 means nothing has been loaded yet, so page 1 is requested. Otherwise
        // all loaded pages are refetched in one request: a cached page of 3 gives offset 0 and
        // limit 30, and clearCache makes the response replace the old list.
        val page = if (cachedPage == 0) {
            //first time
            cachedPage + 1
        } else {
            cachedPage
        }
        val offset = 0
        val limit = page * 10
        fetchAlarms(missed, page, offset, limit, true)
    }

    private fun fetchAlarms(missed: Boolean, page: Int, offset: Int, limit: Int,
                            clearCache: Boolean) {
        // Loading stays on until AlarmListCallback calls setLoading(false), which it does after
        // either outcome.
        setLoading(true)
        val cacheKey = AccountKeys.getAccountKey(requireContext()) + missed
        // The callback carries the page, so the cache's current page changes only when a response
        // arrives.
        HistoryRequest.requestAlarms(requireContext(), AccountKeys.getAccountKey(requireContext()), missed, page,
                offset, limit, AlarmListCallback(clearCache, cacheKey, page, this, missed))
    }

    /**
     * Loads the next page when the list has been scrolled to its end and more pages exist.
     */
    override fun onPageScrolled(scrollState: Int, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // Reacts only once scrolling stops. With firstVisibleItem 15, visibleItemCount 10 and
        // totalItemCount 25 the last row is visible, and a request is made only if the cached
        // current page is below the page count. The final check rules out the case where no rows
        // are visible.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Check if scrolled to the bottom of the list
            val cacheKey = AccountKeys.getAccountKey(activity) + missedOnly
            if (firstVisibleItem + visibleItemCount == totalItemCount
                    && AlarmHistoryCache.getInstance().getCurrentPage(cacheKey) < AlarmHistoryCache.getInstance().getPageCount(cacheKey)
                    && totalItemCount != firstVisibleItem) {
                loadNextPage(missedOnly)
            }
        }
    }

    private fun loadNextPage(missed: Boolean) {
        val cacheKey = AccountKeys.getAccountKey(activity) + missed
        // The offset is the number of alarms already cached, so the next ten start right after
        // what the list holds, and clearCache false makes the response append to the list.
        val page = AlarmHistoryCache.getInstance().getCurrentPage(cacheKey) + 1

        val offset = AlarmHistoryCache.getInstance().getAlarms(cacheKey).size
        val limit = 10
        fetchAlarms(missed, page, offset, limit, false)
    }


    private fun setupFilterSpinner() {
        val filterAdapter: ArrayAdapter<String> = ArrayAdapter(requireContext(),
                R.layout.spinner_white, resources.getStringArray(R.array.filters_spinner_items))
        filterAdapter.setDropDownViewResource(R.layout.spinner_dropdown)
        filterSpinner = view?.findViewById(R.id.filter_spinner)
        filterSpinner?.adapter = filterAdapter
        filterSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int,
                                        id: Long) {
                // Makes refreshList build a fresh adapter, because the list now shows data from
                // the other cache key.
                needsNewAdapter = true
                // Position 0 means all alarms and 1 means missed only, in the order of
                // filters_spinner_items; any other position keeps the previous filter.
                when (position) {
                    0 -> {
                        missedOnly = false
                        emptyText.setText(getString(R.string.alarm_history_empty))
                    }
                    1 -> {
                        missedOnly = true
                        emptyText.setText(R.string.alarm_history_missed_empty)
                    }
                }
                reloadList(missedOnly)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    private fun refreshList(missed: Boolean) {
        // Responses can arrive after the fragment has been detached, and requireContext would
        // throw then.
        if (!isAdded) return
        val cacheKey = AccountKeys.getAccountKey(activity) + missed
        val alarms = AlarmHistoryCache.getInstance().getAlarms(cacheKey)
        if (alarms.size > 0) {
            // A new adapter is built for the first data or after a filter change; otherwise the
            // existing one is told to redraw.
            if (needsNewAdapter || listView.adapter == null) {
                needsNewAdapter = false
                listView.adapter = AlarmHistoryAdapter(requireContext(),
                        R.layout.alarm_history_item, alarms)
            } else {
                (listView.adapter as AlarmHistoryAdapter).notifyDataSetChanged()
            }
            showList()
        } else {
            showEmpty()
        }
    }

    /**
     * An inner class, so it reads missedOnly when the broadcast arrives and reloads whichever
     * filter is shown at that moment.
     */
    private inner class AlarmAcknowledgeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            reloadList(missedOnly)
        }
    }

    companion object {
        /**
         * One instance is made per request and captures the filter, the page and whether the
         * response replaces or extends the cached list.
         */
        class AlarmListCallback(
                private val clearCache: Boolean,
                private val key: String,
                private val page: Int,
                private val fragment: AlarmHistoryFragment,
                private val missed: Boolean
        ) : HistoryRequest.ResponseListener {
            /**
             * On failure the cache is left unchanged and the list is redrawn from it.
             */
            override fun onError() {
                fragment.refreshList(missed)
                fragment.setLoading(false)
            }

            override fun onResponse(response: JSONObject) {
                // Clearing before parsing makes a reload replace the list instead of appending
                // copies of items already shown.
                if (clearCache) AlarmHistoryCache.getInstance().clear(key)
                try {
                    try {
                        val jArray = response.getJSONArray("list")
                        val alarms = AlarmHistoryCache.getInstance().getAlarms(key)
                        for (i in 0 until jArray.length()) {
                            val alarmJson = jArray.getJSONObject(i)
                            val id = alarmJson.getString("id")
                            val time = alarmJson.getString("time")
                            val alertCode = alarmJson.getString("alertCode")
                            val category = alarmJson.getString("category")
                            val operationCode = alarmJson.getString("operationCode")
                            val configId = alarmJson.getString("alarmConfigID")
                            val description = alarmJson.getString("alarmDescription")
                            // Only the string "1" counts as missed; any other value gives false.
                            val alarmMissed = alarmJson.getString("missed") == "1"
                            alarms.add(AlarmHistory(
                                    id,
                                    time,
                                    alertCode,
                                    category,
                                    operationCode,
                                    configId,
                                    description,
                                    alarmMissed
                            ))
                        }
                        AlarmHistoryCache.getInstance().setAlarms(key, alarms)
                        val count = response.getInt("count")
                        // Uses ten items per page, the same size that reloadList and loadNextPage
                        // assume; a count of 25 gives 3 pages.
                        AlarmHistoryCache.getInstance().setPageCount(key, Math.ceil(
                                count.toDouble() / 10.0).toInt())
                        // Set only after the whole response has been parsed, so a parse failure
                        // does not advance the page.
                        AlarmHistoryCache.getInstance().setCurrentPage(key, page)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                } finally {
                    // The finally block redraws the list and clears the loading state even when
                    // parsing throws.
                    fragment.refreshList(missed)
                    fragment.setLoading(false)
                }
            }

        }
    }
}
