// Stands in for the site's API server: the blacklist calls (block a user for a message, list, unblock);
// a blocked user's mail to the blocker is refused (MailCalls.kt asks blockedBy).
package stubs.server

import org.json.JSONArray
import org.json.JSONObject

/** Every user's blacklist: entries {owner, nid, name, until (0 forever), time, comment, complain, ot, oid}. */
private fun blacklist(server: StandInServer): JSONArray =
    server.data.optJSONArray("blacklist") ?: JSONArray().also { server.data.put("blacklist", it) }

private fun me(call: Call) = call.session!!.user.getJSONObject("attributes").getInt("nid")

/** The entries in force, of one owner. */
private fun entries(server: StandInServer, owner: Int) = blacklist(server).objects().filter {
    it.getInt("owner") == owner && (it.getLong("until") == 0L || it.getLong("until") > System.currentTimeMillis() / 1000)
}

/** Whether user blocks whom. */
fun blockedBy(server: StandInServer, user: Int, whom: Int) = entries(server, user).any { it.getInt("nid") == whom }

/** A contact of the caller's mail, with the blacklist's bar on writing when the caller blocks its user. */
fun Call.withCwe(contact: JSONObject): JSONObject = if (!blockedBy(server, me(this), contact.getInt("user_id"))) contact
    else contact.put("can_write_error", JSONObject().put("code", 1).put("message", "Вы добавили пользователя в чёрный список"))

/** The caller's received message Oid of the mail (Ot 19) and its contact, whose name must be user. */
private fun message(call: Call): Pair<JSONObject, JSONObject> {
    if (call.param("Ot") != "19") throw ApiError(20)
    val contact = call.server.data.optJSONObject("mail")?.getJSONArray("contacts")?.objects().orEmpty()
        .firstOrNull { c -> c.getInt("owner") == me(call) && c.getJSONArray("messages").objects().any { it.getInt("nid").toString() == call.param("Oid") } }
        ?: throw ApiError(20)
    if (contact.getString("name") != call.param("user")) throw ApiError(3)
    return contact to contact.getJSONArray("messages").objects().first { it.getInt("nid").toString() == call.param("Oid") }
}

val blacklistRoutes = mapOf(
    // The text of the message that the block is for
    "blacklist/objectMessage" to Route(ck = true) { call -> JSONObject().put("message", message(call).second.getString("text")) },
    // Ban_time hours, 0 for ever; a user is listed once, the new block replaces the old one
    "blacklist/add" to Route(ck = true) { call ->
        val (contact, _) = message(call)
        val hours = call.param("Ban_time")!!.toLong()
        val list = blacklist(call.server)
        (list.length() - 1 downTo 0).filter { list.getJSONObject(it).let { e -> e.getInt("owner") == me(call) && e.getInt("nid") == contact.getInt("user_id") } }
            .forEach { list.remove(it) }
        list.put(JSONObject().put("owner", me(call)).put("nid", contact.getInt("user_id")).put("name", contact.getString("name"))
            .put("until", if (hours == 0L) 0 else System.currentTimeMillis() / 1000 + hours * 3600)
            .put("time", if (hours == 0L) "навсегда" else "на $hours ч.").put("comment", call.param("user_comment").orEmpty())
            .put("complain", call.param("Complain")!!.toInt()).put("ot", 19).put("oid", call.param("Oid")!!.toInt()))
        JSONObject()
    },
    "blacklist/list" to Route(auth = true) { call ->
        val shown = entries(call.server, me(call)).reversed()
        JSONObject().put("count", shown.size).put("list", JSONArray(shown.drop(call.param("O")!!.toInt()).take(call.param("L")!!.toInt()).map {
            JSONObject().put("nid", it.getInt("nid")).put("time", it.getString("time"))
                .put("user", JSONObject().put("id", it.getInt("nid")).put("name", it.getString("name"))
                    .put("siteLink", call.server.data.getJSONObject("info").getString("mysiteUrl").replace("NAME_STUB", it.getString("name"))))
        }))
    },
    "blacklist/delete" to Route(ck = true) { call ->
        val list = blacklist(call.server)
        val i = (0 until list.length()).firstOrNull { list.getJSONObject(it).let { e -> e.getInt("owner") == me(call) && e.getString("name") == call.param("user") } }
            ?: throw ApiError(3)
        list.remove(i)
        JSONObject()
    },
)
