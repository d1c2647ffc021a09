/*
 * Starts a fresh MockWebServer before each test and shuts it down after. One dispatcher answers
 * every request, and count and answer are read on each request, so a test can change them mid-test
 * to shape the next answer.
 */
package com.welsanor.frsipmobile.scchk

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource
import java.net.InetAddress
import java.util.Collections

/**
 * A test alarm server on the settings' address and port. Alarm i of the "all" list is "A<i>",
 * missed when i is odd; the missed list holds "M<i>". [count] and [answer] set what it answers,
 * [queries] holds what it was asked.
 */
class AlarmServerRule : ExternalResource() {
    private val server = MockWebServer()
    /**
     * Keyed by the text of the missed parameter, so only "true" and "false" are expected; any
     * other value makes getValue throw.
     */
    val count = mutableMapOf("false" to 25, "true" to 12)
    var answer: ((RecordedRequest) -> MockResponse)? = null
    /** The queries of the requests that the app sent, in the order they came. */
    val queries: MutableList<String> = Collections.synchronizedList(ArrayList())

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Recorded before answering, so a request appears in queries even when answer
                // returns an error.
                queries.add(request.requestUrl!!.query!!)
                return answer?.invoke(request) ?: page(request)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 8765)
    }

    override fun after() = server.shutdown()

    fun page(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val missed = url.queryParameter("missed")!!
        val offset = url.queryParameter("offset")!!.toInt()
        // Example: 25 alarms, offset 20 and limit 10 give end = min(25, 30) = 25, so A20 to A24;
        // an offset at or past the count gives an empty list.
        val end = minOf(count.getValue(missed), offset + url.queryParameter("limit")!!.toInt())
        val list = JSONArray()
        for (i in offset until end) {
            val name = (if (missed == "true") "M" else "A") + i
            list.put(JSONObject().put("id", "id$name").put("time", "time $name").put("alertCode", "code $name")
                    .put("category", "category $name").put("operationCode", "op $name")
                    .put("alarmConfigID", "config $name").put("alarmDescription", "alarm $name")
                    .put("missed", if (missed == "true" || i % 2 == 1) "1" else "0"))
        }
        return MockResponse().setBody(JSONObject().put("count", count.getValue(missed)).put("list", list).toString())
    }
}
