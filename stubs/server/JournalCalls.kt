// Stands in for the site's API server: the journal calls (records, clearing them), over journal.json.
package stubs.server

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The journal records of every user, read from journal.json on the first journal call; "answer" counts the new answers. */
private fun records(call: Call): List<JSONObject> = (call.server.data.optJSONObject("journal")
    ?: JSONObject(File("stubs/server/journal.json").readText().replace("{host}", call.server.host)).also { call.server.data.put("journal", it) })
    .getJSONArray("records").objects().filter { it.getInt("owner") == call.session!!.user.getJSONObject("attributes").getInt("nid") && it.optInt("deleted") == 0 }

// A muted record comes in mode 1; the link mutes or unmutes it
private fun wire(record: JSONObject) = JSONObject(record.toString()).apply {
    put("mode", getInt("shut")).put("change_mode_link", "/journal/shut/?${if (getInt("shut") == 1) "On" else "Off"}=${getInt("id")}")
    remove("owner"); remove("shut")
}

private fun journal(call: Call): JSONObject = records(call).let { call.server.data.getJSONObject("journal") }

private fun me(call: Call) = call.session!!.user.getJSONObject("attributes").getInt("nid")

/** The counts of the lists: the given list's size, all open records, the new ones, the muted ones and the new ones of each kind. */
private fun counts(call: Call, main: Int): JSONObject {
    val open = records(call).filter { it.getInt("shut") == 0 }
    val fresh = open.filter { it.getInt("answer") > 0 }
    val counts = JSONObject().put("main", main).put("0", open.size).put("2", fresh.size)
        .put("shutuped", records(call).count { it.getInt("shut") == 1 })
    for (f in 1..4) counts.put("filter$f", fresh.count { it.getInt("filter") == f })
    return counts
}

private fun Call.filter() = param("F")?.toInt() ?: 0

/** The numbers of an array, such as the users of a list. */
fun JSONArray.ints() = (0 until length()).map { getInt(it) }

/** Whether the caller follows the comments of the object Ot, Oid (journal/subscribe). */
fun Call.subscribed(ot: Int, oid: Int) = journal(this).getJSONArray("subscriptions").objects().any { it.getInt("owner") == me(this) && it.getInt("ot") == ot && it.getInt("oid") == oid }

val journalRoutes = mapOf(
    // S=2 keeps the records with new answers, F one kind, M=1 the muted ones; newest first
    "journal/getRecords" to Route(auth = true) { call ->
        val mode = call.param("M")?.toInt() ?: 0
        val open = records(call).filter { it.getInt("shut") == mode }
        val list = open.filter { (call.param("S") != "2" || it.getInt("answer") > 0) && (call.filter() == 0 || it.getInt("filter") == call.filter()) }
            .sortedByDescending { it.getInt("id") }
        JSONObject().put("counts", counts(call, list.size)).put("empty", if (open.isEmpty()) 1 else 0)
            .put("widgets", JSONArray(list.drop(call.param("O")!!.toInt()).take(call.param("L")!!.toInt()).map { wire(it) }))
    },
    // A record that is gone comes back as null
    "journal/getRecordsWidgetsByIds" to Route(auth = true) { call ->
        val widgets = JSONObject()
        for (id in call.params["rids"].orEmpty()) widgets.put(id, records(call).firstOrNull { it.getInt("id").toString() == id }?.let { wire(it) } ?: JSONObject.NULL)
        JSONObject().put("widgets", widgets).put("counts", counts(call, records(call).count { it.getInt("shut") == 0 }))
    },
    // Off=<id> mutes the record's thread, On=<id> unmutes it
    "journal/shut" to Route(auth = true) { call ->
        val id = call.param("Off") ?: call.param("On")
        val record = records(call).firstOrNull { it.getInt("id").toString() == id } ?: throw ApiError(20001)
        record.put("shut", if (call.param("Off") != null) 1 else 0)
        JSONObject().put("new_id", record.getInt("id"))
    },
    // The user's journal subscriptions to objects: On=1 adds Ot/Oid, Off=1 drops it
    "journal/subscribe" to Route(ck = true) { call ->
        val all = journal(call).getJSONArray("subscriptions")
        val ot = call.param("Ot")!!.toInt()
        val oid = call.param("Oid")!!.toInt()
        for (i in all.length() - 1 downTo 0) all.getJSONObject(i).let { if (it.getInt("owner") == me(call) && it.getInt("ot") == ot && it.getInt("oid") == oid) all.remove(i) }
        if (call.param("On") == "1") all.put(JSONObject().put("owner", me(call)).put("ot", ot).put("oid", oid))
        JSONObject()
    },
    // The top panel's journal notices: every kind, checked when the user chose it
    "journal/getSettings" to Route(ck = true) { call ->
        val chosen = journal(call).getJSONObject("top_panel").optJSONArray(me(call).toString())?.let { a -> (0 until a.length()).map { a.getInt(it) } }.orEmpty()
        val boxes = journal(call).getJSONArray("top_panel_kinds").objects().map { JSONObject(it.toString()).put("is_checked", it.getInt("value") in chosen) }
        JSONObject().put("pro_mode", call.session!!.user.getJSONObject("attributes").getInt("journal_pro_mode")).put("top_panel_checkboxes", JSONArray(boxes))
    },
    "journal/changeSettings" to Route(ck = true) { call ->
        val kinds = journal(call).getJSONArray("top_panel_kinds").objects().map { it.getInt("value") }
        val chosen = call.params["tnp"].orEmpty().map { it.toInt() }
        if (!kinds.containsAll(chosen)) throw ApiError(5)
        journal(call).getJSONObject("top_panel").put(me(call).toString(), JSONArray(chosen))
        JSONObject()
    },
    "settings/journal" to Route(ck = true) { call ->
        val mode = call.param("mode")?.takeIf { it == "pro" || it == "lite" } ?: throw ApiError(5)
        call.session!!.user.getJSONObject("attributes").put("journal_pro_mode", if (mode == "pro") 1 else 0)
        JSONObject().put("new_mode", mode)
    },
    "journal/clearNew" to Route(ck = true) { call ->
        records(call).filter { call.filter() == 0 || it.getInt("filter") == call.filter() }.forEach { it.put("answer", 0) }
        JSONObject()
    },
    "journal/deleteAll" to Route(ck = true) { call ->
        records(call).filter { call.filter() == 0 || it.getInt("filter") == call.filter() }.forEach { it.put("deleted", 1) }
        JSONObject()
    },
)
