// Stands in for the site's API server: the feed calls (objects of the user's feed, removing them), over lenta.json.
package stubs.server

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The feed objects of every user, read from lenta.json on the first feed call; a removed one has "garbage": 1. */
private fun feed(call: Call): List<JSONObject> = (call.server.data.optJSONObject("lenta")
    ?: JSONObject(File("stubs/server/lenta.json").readText().replace("{host}", call.server.host)).also { call.server.data.put("lenta", it) })
    .getJSONArray("objects").objects().filter { it.getInt("owner") == call.session!!.user.getJSONObject("attributes").getInt("nid") }

private fun wire(item: JSONObject) = JSONObject(item.toString()).apply { remove("owner") }

val lentaRoutes = mapOf(
    // The feed, newest first; Aid and At give one author's part of it
    "lenta/getObjects" to Route(auth = true) { call ->
        val aid = call.param("Aid")?.toInt()
        val shown = feed(call).filter { it.optInt("garbage") == 0 && (aid == null || it.getInt("author_id") == aid && it.getString("author_type") == call.param("At")) }
            .sortedByDescending { it.getInt("sort_value") }
        val reply = JSONObject().put("count", shown.size)
            .put("objects", JSONArray(shown.drop(call.param("O")!!.toInt()).take(call.param("L")!!.toInt()).map { wire(it) }))
        shown.firstOrNull()?.takeIf { aid != null }?.let { reply.put("author", JSONObject().put("author_id", aid).put("author_type", it.getInt("author_type"))
            .put("name", it.getString("real_author_name"))) }
        reply
    },
    "lenta/getObjectsByIds" to Route(auth = true) { call ->
        val ids = call.params["oids"].orEmpty()
        JSONObject().put("objects", JSONArray(feed(call).filter { it.getInt("id").toString() in ids }.map { wire(it) }))
    },
    // The feed's newest object, as the "popular in your feed" notification shows it
    "lenta/getObjectForNotification" to Route(auth = true) { call ->
        val item = feed(call).filter { it.optInt("garbage") == 0 }.maxByOrNull { it.getInt("sort_value") }?.getJSONArray("items")?.getJSONObject(0)
        val objects = JSONArray()
        item?.let { objects.put(JSONObject().put("header", it.getString("header")).put("body", it.getString("subject")).put("image", "")) }
        JSONObject().put("objects", objects).put("url", item?.getString("readUrl") ?: "").put("no_big_picture", false)
    },
    // Oid removes one object (Cancel=1 brings it back), Sure=1 clears the whole feed
    "lenta/objectDelete" to Route(ck = true) { call ->
        if (call.param("Sure") == "1") feed(call).forEach { it.put("garbage", 1) }
        else {
            val item = feed(call).firstOrNull { it.getInt("id").toString() == call.param("Oid") } ?: throw ApiError(20)
            item.put("garbage", if (call.param("Cancel") == "1") 0 else 1)
        }
        JSONObject()
    },
    // Following an author in the feed; At 39 is a shared zone dir
    "lenta/authorAdd" to Route(ck = true) { call ->
        if (call.param("At") != "39") throw ApiError(20)
        JSONObject().put("readersCnt", call.followDir(call.param("Aid")!!.toInt(), true))
    },
    "lenta/authorDelete" to Route(ck = true) { call ->
        if (call.param("At") != "39") throw ApiError(20)
        JSONObject().put("readersCnt", call.followDir(call.param("Aid")!!.toInt(), false))
    },
)
