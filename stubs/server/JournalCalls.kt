// Stands in for the site's API server: the journal calls (records, clearing them), over journal.json.
package stubs.server

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The journal records of every user, read from journal.json on the first journal call; "answer" counts the new answers. */
private fun records(call: Call): List<JSONObject> = (call.server.data.optJSONObject("journal")
    ?: JSONObject(File("stubs/server/journal.json").readText().replace("{host}", call.server.host)).also { call.server.data.put("journal", it) })
    .getJSONArray("records").objects().filter { it.getInt("owner") == call.session!!.user.getJSONObject("attributes").getInt("nid") && it.optInt("deleted") == 0 }

private fun wire(record: JSONObject) = JSONObject(record.toString()).apply { remove("owner"); remove("shut") }

private fun Call.filter() = param("F")?.toInt() ?: 0

/** The numbers of an array, such as the users of a list. */
fun JSONArray.ints() = (0 until length()).map { getInt(it) }

/** The threads the caller follows in the journal, as "<Ot>_<Oid>" -> user nids. */
private fun Call.follows(): JSONObject = server.data.optJSONObject("follows") ?: JSONObject().also { server.data.put("follows", it) }

fun Call.subscribed(ot: Int, oid: Int) = follows().optJSONArray("${ot}_$oid")?.ints()?.contains(session!!.user.getJSONObject("attributes").getInt("nid")) == true

val journalRoutes = mapOf(
    // S=2 keeps the records with new answers, F one kind, M=1 the muted ones; newest first
    "journal/getRecords" to Route(auth = true) { call ->
        val mode = call.param("M")?.toInt() ?: 0
        val open = records(call).filter { it.getInt("shut") == mode }
        val list = open.filter { (call.param("S") != "2" || it.getInt("answer") > 0) && (call.filter() == 0 || it.getInt("filter") == call.filter()) }
            .sortedByDescending { it.getInt("id") }
        val fresh = open.filter { it.getInt("answer") > 0 }
        val counts = JSONObject().put("main", list.size).put("0", open.size).put("2", fresh.size)
            .put("shutuped", records(call).count { it.getInt("shut") == 1 })
        for (f in 1..4) counts.put("filter$f", fresh.count { it.getInt("filter") == f })
        JSONObject().put("counts", counts).put("empty", if (open.isEmpty()) 1 else 0)
            .put("widgets", JSONArray(list.drop(call.param("O")!!.toInt()).take(call.param("L")!!.toInt()).map { wire(it) }))
    },
    // A record that is gone comes back as null
    "journal/getRecordsWidgetsByIds" to Route(auth = true) { call ->
        val widgets = JSONObject()
        for (id in call.params["rids"].orEmpty()) widgets.put(id, records(call).firstOrNull { it.getInt("id").toString() == id }?.let { wire(it) } ?: JSONObject.NULL)
        JSONObject().put("widgets", widgets)
    },
    "journal/clearNew" to Route(ck = true) { call ->
        records(call).filter { call.filter() == 0 || it.getInt("filter") == call.filter() }.forEach { it.put("answer", 0) }
        JSONObject()
    },
    "journal/deleteAll" to Route(ck = true) { call ->
        records(call).filter { call.filter() == 0 || it.getInt("filter") == call.filter() }.forEach { it.put("deleted", 1) }
        JSONObject()
    },
    // Follow (On=1) or stop following (Off=1) the comments of the object Ot, Oid
    "journal/subscribe" to Route(ck = true) { call ->
        val key = "${call.param("Ot")!!.toInt()}_${call.param("Oid")!!.toInt()}"
        val me = call.session!!.user.getJSONObject("attributes").getInt("nid")
        val users = (call.follows().optJSONArray(key)?.ints() ?: emptyList()).filter { it != me } + if (call.param("On") == "1") listOf(me) else emptyList()
        call.follows().put(key, JSONArray(users))
        JSONObject()
    },
)
