/*
 * Keeps paging state per list key in one instance shared across the process: getAlarms creates and
 * stores an empty list on its first read, and page values that were never set read as 0.
 */
package unnamed

/**
 * Keeps the loaded alarms of each list, with its current page and page count, between fetches.
 * Each key keeps one list object, so an adapter holding it sees every reload.
 */
class AlarmHistoryCache private constructor() {
    private val alarms = HashMap<String, ArrayList<AlarmHistory>>()
    private val currentPages = HashMap<String, Int>()
    private val pageCounts = HashMap<String, Int>()

    fun getAlarms(key: String): ArrayList<AlarmHistory> = alarms.getOrPut(key) { ArrayList() }

    fun setAlarms(key: String, list: ArrayList<AlarmHistory>) {
        alarms[key] = list
    }

    fun getCurrentPage(key: String): Int = currentPages[key] ?: 0

    fun setCurrentPage(key: String, page: Int) {
        currentPages[key] = page
    }

    fun getPageCount(key: String): Int = pageCounts[key] ?: 0

    fun setPageCount(key: String, count: Int) {
        pageCounts[key] = count
    }

    fun clear(key: String) {
        // Empties the kept list in place rather than removing it, so an adapter already bound to
        // it shows no rows; the tests clear keys made of the account and the filter, such as
        // ACC-1001false.
        getAlarms(key).clear()
        currentPages.remove(key)
        pageCounts.remove(key)
    }

    companion object {
        private val instance = AlarmHistoryCache()

        fun getInstance(): AlarmHistoryCache = instance
    }
}
