// Stands in for the site's long-polling server: GET /lp/?channel=<channel_id> is held up to 25 s or
// until events are queued for the session of that channel, then answers them as a JSON array and
// drops them; an unknown channel gets 404. pushEvent gives the data of the site's push of an event, as FCM delivers it.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

private val tags = AtomicLong()

/** Queues an event for every session of the user: {"text": {"act": act, "_e_tag": <new>, fields...}}. */
fun StandInServer.queueEvent(user: JSONObject, act: Int, fields: JSONObject = JSONObject()) {
    for (session in sessions.values) if (session.user === user) {
        val text = JSONObject(fields.toString()).put("act", act).put("_e_tag", tags.incrementAndGet())
        session.events.add(JSONObject().put("text", text))
    }
}

/** The data that the site's push sends through FCM for an event: {"text": "{"act": act, "_e_tag": <new>, fields...}"}. */
fun pushEvent(act: Int, fields: JSONObject = JSONObject()): Map<String, String> =
    mapOf("text" to JSONObject(fields.toString()).put("act", act).put("_e_tag", tags.incrementAndGet()).toString())

fun StandInServer.serveLongPoll(exchange: HttpExchange) {
    val channel = exchange.requestURI.rawQuery?.split('&')?.firstOrNull { it.startsWith("channel=") }?.substring(8)
    val session = sessions.values.firstOrNull { it.channel == channel }
    if (session == null) {
        exchange.sendResponseHeaders(404, -1)
        exchange.close()
        return
    }
    val events = ArrayList<JSONObject>()
    session.events.poll(25, TimeUnit.SECONDS)?.let { events.add(it) }
    session.events.drainTo(events)
    val bytes = JSONArray(events).toString().toByteArray()
    exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
    exchange.sendResponseHeaders(200, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
}
