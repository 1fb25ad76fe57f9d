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

/** The people the user can write to or let in: the users of the main list's contacts whose name has sq, L from offset O. */
private fun people(call: Call): JSONObject {
    val search = call.param("sq").orEmpty()
    val users = contacts(call).filter { it.getInt("list") == 0 && it.getString("name").contains(search, true) }
        .map { JSONObject().put("id", it.getInt("user_id")).put("name", it.getString("name")).put("avatar", it.getJSONObject("avatar")) }
    return JSONObject().put("list", JSONArray(users.drop(call.int("O", 0)).take(call.int("L", 30))))
}

val mailRoutes = mapOf(
    "mail/getContacts" to Route(auth = true) { call ->
        val list = call.int("List", 0)
        val search = call.param("sq").orEmpty()
        val shown = contacts(call).filter { inList(it, list) && it.getString("name").contains(search, true) }
            .sortedByDescending { c -> messages(c).maxOfOrNull { it.getInt("date") } ?: 0 }
        JSONObject().put("contacts", JSONArray(shown.drop(call.int("O", 0)).take(call.int("L", 30)).map { wire(it) }))
            .put("new_cnt", contacts(call).count { inList(it, 6) })
    },
    // A contact that is gone from the list comes back as null
    "mail/getContactsByIds" to Route(auth = true) { call ->
        val list = call.int("List", 0)
        val found = JSONObject()
        for (id in call.params["contacts"].orEmpty()) {
            found.put(id, contacts(call).firstOrNull { it.getInt("nid").toString() == id && inList(it, list) }?.let { wire(it) } ?: JSONObject.NULL)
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
        JSONObject().put("contact_info", wire(contact)).put("messages", JSONArray(if (call.param("Inv") == "1") page.reversed() else page))
    },
    // The files (files.json nids) of the contact's messages whose type is T, newest first, L from offset O
    "mail/getContactAttaches" to Route(auth = true) { call ->
        val files = messages(contact(call, call.param("Contact"))).sortedByDescending { it.getInt("nid") }
            .flatMap { m -> (m.optJSONArray("files") ?: JSONArray()).let { f -> (0 until f.length()).map { f.getInt(it) } } }
            .map { call.server.file(it) }.filter { it.getInt("type") == call.int("T", 7) }
        JSONObject().put("count", files.size).put("attaches", JSONArray(files.drop(call.int("O", 0)).take(call.int("L", 30))
            .map { JSONObject().put("id", it.getInt("nid")).put("widget", call.server.widget(it)) }))
    },
    // Con=1 (a push, the long poll): messages_preview keyed by id, each with its contact, and the contact; else messages[]
    "mail/getMessagesByIds" to Route(auth = true) { call ->
        val contact = contact(call, call.param("Contact"))
        val ids = call.params["messages"].orEmpty()
        val found = messages(contact).filter { it.getInt("nid").toString() in ids }
        if (call.param("Con") != "1") JSONObject().put("messages", JSONArray(found))
        else JSONObject().put("contact", wire(contact))
            .put("messages_preview", JSONObject(found.associate { it.getString("nid") to JSONObject(it.toString()).put("contact", wire(contact)) }))
    },
    // To a contact, or by user name (a share); share "<type>:<id>" puts the shared object in the message
    "mail/sendMessage" to Route(ck = true) { call ->
        val contact = call.param("user")?.let { name -> contacts(call).firstOrNull { it.getString("name") == name } ?: throw ApiError(2001) }
            ?: contact(call, call.param("Contact"))
        val text = call.param("texttT").orEmpty().trim()
        if (text.isEmpty() && call.param("share") == null) throw ApiError(5)
        val id = mail(call).getJSONArray("contacts").objects().flatMap { messages(it) }.maxOf { it.getInt("nid") } + 1
        val message = JSONObject().put("nid", id).put("received", 0).put("not_read", 1).put("date", System.currentTimeMillis() / 1000)
            .put("text", text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>"))
        call.param("share")?.let { message.put("share", it) }
        contact.getJSONArray("messages").put(message)
        JSONObject().put("message", message).put("contact", wire(contact)).put("result", message).put("contact_info", wire(contact))
    },
    "user_groups/mailList" to Route(auth = true) { people(it) },
    "user_groups/accessList" to Route(auth = true) { people(it) },
    "mail/markContactsAsRead" to Route(ck = true) { call ->
        for (id in call.params["contacts"].orEmpty()) {
            messages(contact(call, id)).filter { it.getInt("received") == 1 }.forEach { it.put("not_read", 0) }
        }
        JSONObject().put("new_cnt", contacts(call).count { inList(it, 6) })
    },
    // The contact of a user, found by the user's id; 2001 when there is none yet
    "mail/findContact" to Route(auth = true) { call ->
        JSONObject().put("contact", wire(contacts(call).firstOrNull { it.getInt("user_id").toString() == call.param("User_id") } ?: throw ApiError(2001)))
    },
    "mail/typing" to Route(ck = true) { call ->
        contact(call, call.param("Contact"))
        JSONObject()
    },
    // Contact moves: Archive=1 to list 3, Spam=1 to list 2, Garbage=1 to list 4; 0 brings the contact back to the main list
    "mail/archiveContacts" to Route(ck = true) { call -> moveContacts(call, if (call.param("Archive") == "1") 3 else 0) },
    "mail/spamContacts" to Route(ck = true) { call -> moveContacts(call, if (call.param("Spam") == "1") 2 else 0) },
    // A contact in the garbage takes its messages there, and back
    "mail/swapContacts" to Route(ck = true) { call ->
        val garbage = call.int("Garbage", 1)
        call.params["contacts"].orEmpty().forEach { id -> messages(contact(call, id)).forEach { it.put("in_garbage", garbage) } }
        moveContacts(call, if (garbage == 1) 4 else 0)
    },
    "mail/eraseContacts" to Route(ck = true) { call ->
        val gone = call.params["contacts"].orEmpty().map { contact(call, it) }
        erase(call) { it in gone }
        JSONObject()
    },
    "mail/clearGarbage" to Route(ck = true) { call ->
        erase(call) { it.getInt("list") == 4 }
        contacts(call).forEach { c -> messages(c).filter { it.optInt("in_garbage") == 1 }.forEach { erase(c, it) } }
        JSONObject()
    },
    "mail/getSettings" to Route(auth = true) { call -> JSONObject(settings(call).toString()).apply { remove("owner") } },
    // Flags come as true/false, access as one of accessValues
    "mail/updateSettings" to Route(ck = true) { call ->
        val settings = settings(call)
        for (flag in listOf("antispam", "emailShield", "systemEmails")) call.param(flag)?.let { settings.put(flag, if (it == "true" || it == "1") 1 else 0) }
        call.param("access")?.toIntOrNull()?.takeIf { v -> settings.getJSONArray("accessValues").objects().any { it.getInt("value") == v } }
            ?.let { settings.put("access", it) } ?: throw ApiError(5)
        JSONObject().put("message", "Настройки сохранены")
    },
    // Message actions within one contact: Garbage 1/0 to the garbage and back, Fav 1/0, erase for good
    "mail/swapMessages" to Route(ck = true) { call ->
        chosen(call).forEach { it.put("in_garbage", call.int("Garbage", 1)) }
        JSONObject()
    },
    "mail/favMessages" to Route(ck = true) { call ->
        chosen(call).forEach { it.put("favourite", call.int("Fav", 1)) }
        JSONObject()
    },
    "mail/eraseMessages" to Route(ck = true) { call ->
        val contact = contact(call, call.param("Contact"))
        chosen(call).forEach { erase(contact, it) }
        JSONObject()
    },
    // The message's text as it was written: the markup's breaks as new lines, tags dropped, entities decoded
    "mail/getRawText" to Route(auth = true) { call ->
        val texts = JSONObject()
        for (m in chosen(call)) texts.put(m.getString("nid"), raw(m.getString("text")))
        JSONObject().put("text", texts)
    },
    "mail/getTalkSubtitle" to Route(auth = true) { call ->
        val contact = contact(call, call.param("Contact"))
        JSONObject().put("subtitle", contact.optJSONArray("members")?.let { "Участников: ${it.length()}" } ?: "")
    },
)

private fun moveContacts(call: Call, list: Int): JSONObject {
    call.params["contacts"].orEmpty().map { contact(call, it) }.forEach { it.put("list", list) }
    return JSONObject().put("counters", JSONObject().put("new", contacts(call).count { inList(it, 6) }))
}

private fun erase(call: Call, which: (JSONObject) -> Boolean) {
    val all = mail(call).getJSONArray("contacts")
    val mine = contacts(call)
    for (i in all.length() - 1 downTo 0) if (all.getJSONObject(i).let { c -> mine.any { it === c } && which(c) }) all.remove(i)
}

private fun erase(contact: JSONObject, message: JSONObject) {
    val all = contact.getJSONArray("messages")
    for (i in all.length() - 1 downTo 0) if (all.getJSONObject(i) === message) all.remove(i)
}

/** The messages of the call's Contact that MeSsages names. */
private fun chosen(call: Call): List<JSONObject> {
    val ids = call.params["messages"].orEmpty()
    return messages(contact(call, call.param("Contact"))).filter { it.getInt("nid").toString() in ids }
}

private fun raw(html: String) = html.replace(Regex("<br\\s*/?>"), "\n").replace(Regex("<[^>]*>"), "")
    .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&laquo;", "«").replace("&raquo;", "»").replace("&amp;", "&")

/** The user's mail settings; a user with none starts from the first user's. */
private fun settings(call: Call): JSONObject {
    val me = call.session!!.user.getJSONObject("attributes").getInt("nid")
    val all = mail(call).getJSONArray("settings")
    return all.objects().firstOrNull { it.getInt("owner") == me }
        ?: JSONObject(all.getJSONObject(0).toString()).put("owner", me).also { all.put(it) }
}

/** A message that the contact's user sends to the owner: stored received and unread; the site then pushes it (act 1) as pushEvent gives it. */
fun StandInServer.receiveMessage(owner: Int, contactId: Int, text: String, fileId: Int? = null): Map<String, String> {
    val all = mail(Call(this, emptyMap(), null)).getJSONArray("contacts").objects()
    val contact = all.first { it.getInt("owner") == owner && it.getInt("nid") == contactId }
    val message = JSONObject().put("nid", all.flatMap { messages(it) }.maxOf { it.getInt("nid") } + 1).put("received", 1).put("not_read", 1)
        .put("date", System.currentTimeMillis() / 1000).put("text", text)
    // A picture of files.json, as a mail attachment with its preview link
    fileId?.let { message.put("attaches_widget", JSONObject().put("attaches", JSONArray().put(JSONObject().put("type", 7).put("nid", it)
        .put("preview", JSONObject().put("extType", 7).put("showLink", "https://$host/i/files/$it.png").put("downloadLink", "https://$host/i/files/$it.png"))))) }
    contact.getJSONArray("messages").put(message)
    return pushEvent(1, JSONObject().put("data", JSONObject(message.toString()).put("contact", JSONObject().put("nid", contactId).put("user_id", contact.getInt("user_id")))))
}
