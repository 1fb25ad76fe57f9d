// Stands in for the site's API server: finding friends from the phone book and the friendship offers
// of its matches. A match is a sync record of its owner and the user whose contact the phone book holds;
// each side's status: 1 waits, 2 offers (accepted), 3 declined.
package stubs.server

import org.json.JSONArray
import org.json.JSONObject

private fun records(call: Call): JSONArray = synchronized(call.server) {
    call.server.data.optJSONArray("syncRecords") ?: JSONArray().also { call.server.data.put("syncRecords", it) }
}

private fun nidOf(user: JSONObject) = user.getJSONObject("attributes").getInt("nid")

private fun userOf(call: Call, nid: Int) = call.server.data.getJSONArray("users").objects().first { nidOf(it) == nid }

/** The record of one side; the other side's record is made with it, both waiting. */
private fun record(call: Call, owner: Int, friend: Int): JSONObject {
    val all = records(call)
    all.objects().firstOrNull { it.getInt("owner") == owner && it.getInt("friend") == friend }?.let { return it }
    for ((a, b) in listOf(owner to friend, friend to owner)) {
        if (all.objects().none { it.getInt("owner") == a && it.getInt("friend") == b })
            all.put(JSONObject().put("contact_id", all.length() + 1).put("owner", a).put("friend", b).put("status", 1).put("message", ""))
    }
    return record(call, owner, friend)
}

private fun recordById(call: Call) = records(call).objects().firstOrNull {
    it.getInt("contact_id").toString() == call.param("Contact") && it.getInt("owner") == nidOf(call.session!!.user)
} ?: throw ApiError(4013)

/** A match as the app lists it: its statuses, the other side's message, the friend's nick and id. */
private fun wire(call: Call, mine: JSONObject): JSONObject {
    val theirs = record(call, mine.getInt("friend"), mine.getInt("owner"))
    return JSONObject().put("contact_id", mine.getInt("contact_id")).put("friend_id", mine.getInt("friend"))
        .put("name", userOf(call, mine.getInt("friend")).getJSONObject("attributes").getString("name"))
        .put("my_status", mine.getInt("status")).put("friend_status", theirs.getInt("status"))
        .put("friend_message", theirs.getString("message")).put("seen", 0)
}

val friendsRoutes = mapOf(
    // Each "<local id>,<type>,<phone or e-mail>,<name>" of the phone book that is another user's contact;
    // a match's id (nid) is its record's
    "sync/syncContacts" to Route(ck = true) { call ->
        val me = nidOf(call.session!!.user)
        val found = JSONArray()
        for (entry in call.params["contacts"].orEmpty()) {
            val (id, _, data) = entry.split(',', limit = 4)
            val user = userByLogin(call.server, data)?.takeIf { nidOf(it) != me && it.getJSONObject("attributes").getString("name") != data } ?: continue
            val mine = record(call, me, nidOf(user))
            found.put(wire(call, mine).put("inner_id", id.toInt()).put("nid", mine.getInt("contact_id")))
        }
        call.session.user.getJSONObject("attributes").put("synchronized", 1)
        JSONObject().put("contacts", found)
    },
    "friends/syncOffer" to Route(ck = true) { call ->
        val mine = recordById(call)
        if (record(call, mine.getInt("friend"), mine.getInt("owner")).getInt("status") == 3) throw ApiError(4012)
        mine.put("status", 2).put("message", call.param("message").orEmpty())
        JSONObject().put("name", userOf(call, mine.getInt("friend")).getJSONObject("attributes").getString("name")).put("friend_id", mine.getInt("friend"))
    },
    "friends/changeSyncOfferStatus" to Route(ck = true) { call ->
        val status = call.param("Status")?.toIntOrNull()?.takeIf { it in 1..3 } ?: throw ApiError(12)
        recordById(call).put("status", status)
        JSONObject()
    },
    // An offer to a user by nick: both sides offering makes them friends
    "friends/offer" to Route(ck = true) { call ->
        val me = nidOf(call.session!!.user)
        val user = userByLogin(call.server, call.param("user").orEmpty()) ?: throw ApiError(3)
        val mine = record(call, me, nidOf(user))
        if (mine.getInt("status") == 2) throw ApiError(4003)
        if (record(call, nidOf(user), me).getInt("status") == 3) throw ApiError(4005)
        mine.put("status", 2).put("message", call.param("message").orEmpty())
        JSONObject()
    },
)
