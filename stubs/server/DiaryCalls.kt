// Stands in for the site's API server: sharing an object to the user's own blog (the object's preview, the new
// blog record, kept in the state's "diary" list).
package stubs.server

import org.json.JSONArray
import org.json.JSONObject

private fun diary(call: Call): JSONArray = call.server.data.optJSONArray("diary") ?: JSONArray().also { call.server.data.put("diary", it) }

val diaryRoutes = mapOf(
    // The shared file (Ot 5, 6, 7, 25) as its widget
    "diary/getObjectShare" to Route(auth = true) { call ->
        val file = call.server.files.getJSONArray("files").objects()
            .firstOrNull { it.getInt("nid").toString() == call.param("Oid") && it.getInt("type").toString() == call.param("Ot") } ?: throw ApiError(9002)
        JSONObject().put("widget", call.server.widget(file))
    },
    // A new record of the user's blog that holds the object; access M_0_9, comments M_0_12
    "diary/shareObject" to Route(ck = true) { call ->
        val records = diary(call)
        val record = JSONObject().put("nid", records.length() + 1).put("author", call.session!!.user.getJSONObject("attributes").getInt("nid"))
            .put("subject", call.param("subject").orEmpty()).put("Ot", call.param("Ot")!!.toInt()).put("Oid", call.param("Oid")!!.toInt())
            .put("adult", call.param("Adult")).put("access", call.param("M_0_9")).put("comment_access", call.param("M_0_12"))
        records.put(record)
        JSONObject().put("redirectUrl", "https://${call.server.host}/diary/view/${record.getInt("nid")}/")
    },
)
