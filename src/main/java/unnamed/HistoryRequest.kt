/*
 * Sends one GET for a page of an account's alarms and reports the parsed JSON, or any failure, to
 * the listener. All calls share one Volley queue, made on first use from the application context
 * so that it holds no activity.
 */
package unnamed

import android.content.Context
import android.net.Uri
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.welsanor.frsipmobile.scchk.R
import org.json.JSONObject

/**
 * Asks the alarm server for one page of an account's alarms.
 */
object HistoryRequest {
    interface ResponseListener {
        fun onResponse(response: JSONObject)
        fun onError()
    }

    private var queue: RequestQueue? = null

    fun requestAlarms(context: Context, account: String?, missed: Boolean, page: Int, offset: Int, limit: Int,
                      listener: ResponseListener) {
        // The account is the only value encoded. Example: account ACC-1001, missed false, page 2,
        // offset 10 and limit 10 give
        // alarms?account=ACC-1001&missed=false&page=2&offset=10&limit=10.
        val url = context.getString(R.string.server_url) + "alarms?account=" + Uri.encode(account) +
                "&missed=" + missed + "&page=" + page + "&offset=" + offset + "&limit=" + limit
        val request = JsonObjectRequest(Request.Method.GET, url, null,
                { listener.onResponse(it) }, { listener.onError() })
        val requests = queue ?: Volley.newRequestQueue(context.applicationContext).also { queue = it }
        requests.add(request)
    }
}
