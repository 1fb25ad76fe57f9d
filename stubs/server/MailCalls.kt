// Stands in for the site's API server: the mail calls (contact lists, dialogs, sending), over mail.json.
package stubs.server

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The mail of every user, read from mail.json on the first mail call; each contact holds its messages. */
private fun mail(call: Call): JSONObject = call.server.data.optJSONObject("mail")
    ?: JSONObject(File("stubs/server/mail.json").readText().replace("{host}", call.server.host)).also { call.server.data.put("mail", it) }

private fun contacts(call: Call): List<JSONObject> {
    val me = call.session!!.user.getJSONObject("attributes").getInt("nid")
    return mail(call).getJSONArray("contacts").objects().filter { it.getInt("owner") == me }
}

private fun contact(call: Call, id: String?) = contacts(call).firstOrNull { it.getInt("nid").toString() == id } ?: throw ApiError(2001)

private fun messages(contact: JSONObject) = contact.getJSONArray("messages").objects()

private fun newCnt(contact: JSONObject) = messages(contact).count { it.getInt("received") == 1 && it.getInt("not_read") == 1 }

// Lists: 1 favourite (contacts with a favourite message), 6 new (main contacts with unread messages), else the contact's list
private fun inList(contact: JSONObject, list: Int) = when (list) {
    1 -> messages(contact).any { it.optInt("favourite") == 1 }
    6 -> contact.getInt("list") == 0 && newCnt(contact) > 0
    else -> contact.getInt("list") == list
}

/** A contact as the site sends it: the stored fields, with counters and the last message worked out from its messages. */
private fun wire(contact: JSONObject): JSONObject {
    val messages = messages(contact)
    val received = messages.filter { it.getInt("received") == 1 }
    val out = JSONObject(contact.toString()).apply { remove("owner"); remove("messages") }
        .put("new_cnt", newCnt(contact)).put("in_cnt", received.size).put("out_cnt", messages.size - received.size)
    messages.maxByOrNull { it.getInt("date") }?.let { out.put("last_message_widget", it).put("mtime", it.getInt("date")) }
    received.maxByOrNull { it.getInt("date") }?.let { out.put("last_received_msg_id", it.getInt("nid")) }
    return out
}

private fun Call.int(name: String, default: Int) = param(name)?.toIntOrNull() ?: default

val mailRoutes = mapOf(
    "mail/getContacts" to Route(auth = true) { call ->
        val list = call.int("List", 0)
        val search = call.param("sq").orEmpty()
        val shown = contacts(call).filter { inList(it, list) && it.getString("name").contains(search, true) }
            .sortedByDescending { c -> messages(c).maxOfOrNull { it.getInt("date") } ?: 0 }
        JSONObject().put("contacts", JSONArray(shown.drop(call.int("O", 0)).take(call.int("L", 30)).map { call.withCwe(wire(it)) }))
            .put("new_cnt", contacts(call).count { inList(it, 6) })
    },
    // A contact that is gone from the list comes back as null
    "mail/getContactsByIds" to Route(auth = true) { call ->
        val list = call.int("List", 0)
        val found = JSONObject()
        for (id in call.params["contacts"].orEmpty()) {
            found.put(id, contacts(call).firstOrNull { it.getInt("nid").toString() == id && inList(it, list) }?.let { call.withCwe(wire(it)) } ?: JSONObject.NULL)
        }
        JSONObject().put("contacts", found)
    },
    "mail/getSectionsCounters" to Route(auth = true) { call ->
        val names = mapOf(0 to "main_cnt", 1 to "favorite_cnt", 2 to "spam_cnt", 3 to "archive_cnt", 4 to "garbage_cnt")
        JSONObject(names.entries.associate { (list, name) -> name to contacts(call).count { inList(it, list) } })
    },
    "mail/resetMailEventsCnt" to Route(auth = true) { call ->
        call.session!!.user.getJSONObject("counts").put("3", 0)
        JSONObject()
    },
    // Newest first, L from offset O; Inv turns the page to oldest first. Lists: 1 favourite, 4 garbage, else the rest
    "mail/getMessages" to Route(auth = true) { call ->
        val contact = contact(call, call.param("Contact"))
        val list = call.int("List", 0)
        val page = messages(contact).filter {
            when (list) { 1 -> it.optInt("favourite") == 1; 4 -> it.optInt("in_garbage") == 1; else -> it.optInt("in_garbage") == 0 }
        }.sortedByDescending { it.getInt("nid") }.drop(call.int("O", 0)).take(call.int("L", 30))
        JSONObject().put("contact_info", call.withCwe(wire(contact))).put("messages", JSONArray(if (call.param("Inv") == "1") page.reversed() else page))
    },
    "mail/sendMessage" to Route(ck = true) { call ->
        val contact = contact(call, call.param("Contact"))
        val text = call.param("texttT").orEmpty().trim()
        if (text.isEmpty()) throw ApiError(5)
        if (blockedBy(call.server, contact.getInt("user_id"), call.session!!.user.getJSONObject("attributes").getInt("nid"))) throw ApiError(15)
        val id = mail(call).getJSONArray("contacts").objects().flatMap { messages(it) }.maxOf { it.getInt("nid") } + 1
        val message = JSONObject().put("nid", id).put("received", 0).put("not_read", 1).put("date", System.currentTimeMillis() / 1000)
            .put("text", text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>"))
        contact.getJSONArray("messages").put(message)
        JSONObject().put("message", message).put("contact", wire(contact))
    },
    "mail/markContactsAsRead" to Route(ck = true) { call ->
        for (id in call.params["contacts"].orEmpty()) {
            messages(contact(call, id)).filter { it.getInt("received") == 1 }.forEach { it.put("not_read", 0) }
        }
        JSONObject().put("new_cnt", contacts(call).count { inList(it, 6) })
    },
    "mail/typing" to Route(ck = true) { call ->
        contact(call, call.param("Contact"))
        JSONObject()
    },
)
