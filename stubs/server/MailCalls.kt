// Stands in for the site's API server: the mail calls (contact lists, dialogs, sending, attachments, group talks) and
// the recipient picker's (user_groups, mysite/getUser), over mail.json.
package stubs.server

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The mail of every user, read from mail.json on the first mail call; each contact holds its messages. */
private fun mail(call: Call): JSONObject = call.server.data.optJSONObject("mail")
    ?: JSONObject(File("stubs/server/mail.json").readText().replace("{host}", call.server.host)).also { call.server.data.put("mail", it) }
        .also { mail -> mail.getJSONArray("contacts").objects().flatMap { messages(it) }.forEach { attach(call, it, it.remove("files") as JSONArray?) } }

/** Puts the files (ids) into the message as its attachments widget. */
private fun attach(call: Call, message: JSONObject, files: JSONArray?) {
    if (files == null || files.length() == 0) return
    message.put("attaches_widget", JSONObject().put("attaches", JSONArray((0 until files.length()).map { call.server.widget(call.server.file(files.getInt(it))) })))
}

/** The attachments of a contact's messages, newest first. */
private fun attaches(contact: JSONObject) = messages(contact).sortedByDescending { it.getInt("nid") }
    .flatMap { it.optJSONObject("attaches_widget")?.getJSONArray("attaches")?.objects().orEmpty() }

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

/** The talk of a talk contact (Contact), with its name, creator, members, avatar file and muted members. */
private fun talk(call: Call, contact: JSONObject): JSONObject =
    mail(call).getJSONArray("talks").objects().firstOrNull { it.getInt("talk_id") == contact.optInt("talk_id") } ?: throw ApiError(2001)

private fun ids(array: JSONArray) = (0 until array.length()).map { array.getInt(it) }

private fun me(call: Call) = call.session!!.user.getJSONObject("attributes").getInt("nid")

private fun talkAvatar(call: Call, talk: JSONObject) =
    if (talk.getInt("avatar") > 0) "https://${call.server.host}/i/files/${talk.getInt("avatar")}.png" else "https://${call.server.host}/i/avatar/talk.png"

/**
 * When the person was last on the site: null while they are on it (a session of theirs, or their contacts show them online),
 * else the newest visit that their contacts or their account hold.
 */
private fun lastVisit(call: Call, id: Int): Long? {
    val seen = mail(call).getJSONArray("contacts").objects().filter { it.getInt("user_id") == id }
    if (call.server.sessions.values.any { it.user.getJSONObject("attributes").getInt("nid") == id } || seen.any { it.getJSONObject("online_status").getInt("is_online") == 1 }) return null
    return (seen.map { it.getLong("last_time") } + call.server.data.getJSONArray("users").objects()
        .filter { it.getJSONObject("attributes").getInt("nid") == id && it.has("last_time") }.map { it.getLong("last_time") }).maxOrNull()
}

/** The members of a talk as its screens list them, with who invited each but the creator and when those off the site were last on it; the creator may remove the others. */
private fun talkMembers(call: Call, talk: JSONObject) = ids(talk.getJSONArray("members")).mapNotNull { id -> people(call).firstOrNull { it.getInt("user_id") == id } }.map {
    val visit = lastVisit(call, it.getInt("user_id"))
    val inviter = talk.getJSONObject("invited").optInt(it.getString("user_id")).let { by -> people(call).firstOrNull { p -> p.getInt("user_id") == by } }
    JSONObject().put("id", it.getInt("user_id")).put("name", it.getString("name")).put("avatar", JSONObject().put("previewURL", it.getString("avatar")))
        .put("online_status", JSONObject().put("is_online", if (visit == null) 1 else 0)).putOpt("lastVisit", visit?.let { t -> SimpleDateFormat("d MMMM yyyy 'в' HH:mm", Locale.forLanguageTag("ru")).format(Date(t * 1000)) })
        .putOpt("mail_invite_info", inviter?.let { p -> "Приглашение от ${p.getString("name")}" })
        .put("can_delete", if (talk.getInt("creator") == me(call) && it.getInt("user_id") != me(call)) it.getInt("user_id") else 0)
}

/** Each member's contact of the talk: a member added sees the talk in their own list. */
private fun talkContacts(call: Call, talk: JSONObject): List<JSONObject> {
    val all = mail(call).getJSONArray("contacts")
    return ids(talk.getJSONArray("members")).map { member ->
        all.objects().firstOrNull { it.getInt("owner") == member && it.optInt("talk_id") == talk.getInt("talk_id") }
            ?: JSONObject().put("owner", member).put("nid", all.objects().maxOf { it.getInt("nid") } + 1).put("user_id", -talk.getInt("talk_id"))
                .put("talk_id", talk.getInt("talk_id")).put("name", talk.getString("name")).put("gender", 0).put("list", 0)
                .put("last_time", System.currentTimeMillis() / 1000).put("avatar", JSONObject().put("previewURL", talkAvatar(call, talk)))
                .put("online_status", JSONObject().put("is_online", 0)).put("messages", JSONArray()).also { all.put(it) }
    }
}

/** A talk of oneself and the people named, called subject or after them; one's contact of it. */
private fun newTalk(call: Call, names: List<String>, subject: String?): JSONObject {
    val others = names.map { name -> people(call).firstOrNull { it.getString("name") == name }?.getInt("user_id") ?: throw ApiError(2001) }
    val talks = mail(call).getJSONArray("talks")
    val talk = JSONObject().put("talk_id", (talks.objects().maxOfOrNull { it.getInt("talk_id") } ?: 0) + 1)
        .put("name", subject?.trim()?.ifEmpty { null } ?: names.joinToString(", ")).put("creator", me(call))
        .put("members", JSONArray((listOf(me(call)) + others).distinct())).put("avatar", 0).put("muted", JSONArray())
        .put("invited", JSONObject(others.filter { it != me(call) }.associate { "$it" to me(call) }))
    talks.put(talk)
    return talkContacts(call, talk).first { it.getInt("owner") == me(call) }
}

private fun renameTalk(call: Call, talk: JSONObject) {
    for (c in talkContacts(call, talk)) c.put("name", talk.getString("name")).put("avatar", JSONObject().put("previewURL", talkAvatar(call, talk)))
}

/** The site's people {user_id, name, avatar}: the users of data.json, then those of mail.json. */
private fun people(call: Call): List<JSONObject> = call.server.data.getJSONArray("users").objects().map { it.getJSONObject("attributes") }
    .map { JSONObject().put("user_id", it.getInt("nid")).put("name", it.getString("name")).put("avatar", it.getString("avatar")) } +
    mail(call).getJSONArray("users").objects()

/** A person as the recipient picker lists them. */
private fun pickUser(person: JSONObject) = JSONObject().put("id", person.getInt("user_id")).put("name", person.getString("name"))
    .put("avatar", JSONObject().put("previewURL", person.getString("avatar")))

/**
 * The recipient picker: the members of the group gl_cg_<id>; else with sq the groups and people whose name holds it;
 * else one's groups, then the people one has contacts with. A page L from offset O.
 */
private fun pickList(call: Call): JSONObject {
    val me = call.session!!.user.getJSONObject("attributes").getInt("nid")
    val groups = mail(call).getJSONArray("groups").objects().filter { it.getInt("owner") == me }
    val others = people(call).filter { it.getInt("user_id") != me }
    fun members(ids: List<Int>) = ids.mapNotNull { id -> others.firstOrNull { it.getInt("user_id") == id } }
    val group = call.params.keys.firstOrNull { it.startsWith("gl_cg_") }?.removePrefix("gl_cg_")?.toIntOrNull()
    val search = call.param("sq").orEmpty()
    val shown: List<JSONObject> = when {
        group != null -> members(groups.first { it.getInt("nid") == group }.getJSONArray("members").let { a -> (0 until a.length()).map { a.getInt(it) } }).map { pickUser(it) }
        else -> groups.filter { it.getString("name").contains(search, true) }.map { g ->
            JSONObject().put("nid", g.getInt("nid")).put("name", g.getString("name")).put("icon", g.getInt("icon"))
                .put("members_cnt_string", "${g.getJSONArray("members").length()} чел.")
        } + (if (search.isEmpty()) members(contacts(call).map { it.getInt("user_id") }.distinct())
            else others.filter { it.getString("name").contains(search, true) }).map { pickUser(it) }
    }
    return JSONObject().put("list", JSONArray(shown.drop(call.int("O", 0)).take(call.int("L", 30))))
}

/** One's contact with a person, made (empty, in the main list) on the first mail to them. */
private fun contactWith(call: Call, person: JSONObject): JSONObject = contacts(call).firstOrNull { it.getInt("user_id") == person.getInt("user_id") }
    ?: JSONObject().put("owner", call.session!!.user.getJSONObject("attributes").getInt("nid"))
        .put("nid", (mail(call).getJSONArray("contacts").objects().maxOfOrNull { it.getInt("nid") } ?: 200) + 1)
        .put("user_id", person.getInt("user_id")).put("name", person.getString("name")).put("gender", 0).put("list", 0)
        .put("last_time", System.currentTimeMillis() / 1000).put("avatar", JSONObject().put("previewURL", person.getString("avatar")))
        .put("online_status", JSONObject().put("is_online", 0)).put("messages", JSONArray())
        .also { mail(call).getJSONArray("contacts").put(it) }

/**
 * The shared object "<type>:<id>" as a message shows it: a file (5, 6, 7, 25) with its name, page and widget, or one's
 * message (19, 80) with its author; other objects have none.
 */
private fun shareWidget(call: Call, share: String): JSONObject? {
    val type = share.substringBefore(':').toIntOrNull()
    val id = share.substringAfter(':').toIntOrNull()
    return when (type) {
        5, 6, 7, 25 -> call.server.file(id).takeIf { it.getInt("type") == type }?.let { file ->
            val url = "https://${call.server.host}/files/view/$id/"
            JSONObject().put("object_type", type).put("title", "${file.getString("filename")}.${file.getString("fileext")}")
                .put("object_URL", url).put("title_URL", url).put("object_widget", call.server.widget(file))
        }
        19, 80 -> contacts(call).firstNotNullOfOrNull { c -> messages(c).firstOrNull { it.getInt("nid") == id }?.let { c to it } }?.let { (c, message) ->
            val author = if (message.getInt("received") == 0) call.session!!.user.getJSONObject("attributes").getString("name")
                else message.optString("from_name").ifEmpty { c.getString("name") }
            JSONObject().put("object_type", type).put("title", "Сообщение от $author").put("object_widget", JSONObject(message.toString()))
        }
        else -> null
    }
}

val mailRoutes = mapOf(
    "mail/getContacts" to Route(auth = true) { call ->
        val list = call.int("List", 0)
        val search = call.param("sq").orEmpty()
        val shown = contacts(call).filter { inList(it, list) && it.getString("name").contains(search, true) }
            .sortedByDescending { c -> messages(c).maxOfOrNull { it.getInt("date") } ?: 0 }
        // The favourite list's contacts come in list 1, which their dialog then shows
        JSONObject().put("contacts", JSONArray(shown.drop(call.int("O", 0)).take(call.int("L", 30)).map { call.withCwe(wire(it).apply { if (list == 1) put("list", 1) }) }))
            .put("new_cnt", contacts(call).count { inList(it, 6) })
    },
    // A contact that is gone from the list comes back as null
    "mail/getContactsByIds" to Route(auth = true) { call ->
        val list = call.int("List", 0)
        val found = JSONObject()
        for (id in call.params["contacts"].orEmpty()) {
            found.put(id, contacts(call).firstOrNull { it.getInt("nid").toString() == id && inList(it, list) }?.let { call.withCwe(wire(it).apply { if (list == 1) put("list", 1) }) } ?: JSONObject.NULL)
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
    // Con=1 (a push, the long poll): messages_preview keyed by id, each with its contact, and the contact; else messages[]
    "mail/getMessagesByIds" to Route(auth = true) { call ->
        val contact = contact(call, call.param("Contact"))
        val ids = call.params["messages"].orEmpty()
        val found = messages(contact).filter { it.getInt("nid").toString() in ids }
        if (call.param("Con") != "1") JSONObject().put("messages", JSONArray(found))
        else JSONObject().put("contact", wire(contact))
            .put("messages_preview", JSONObject(found.associate { it.getString("nid") to JSONObject(it.toString()).put("contact", wire(contact)) }))
    },
    // To a contact, a new talk by the others' names (reCeivers), a new contact by the person's name (user);
    // share "<type>:<id>" puts the shared object in the message, and its widget (shareWidget)
    "mail/sendMessage" to Route(ck = true) { call ->
        val receivers = call.params["receivers"].orEmpty()
        val contact = if (receivers.isNotEmpty()) newTalk(call, receivers, call.param("subject"))
            else call.param("user")?.let { name -> contactWith(call, people(call).firstOrNull { it.getString("name") == name } ?: throw ApiError(2001)) }
            ?: contact(call, call.param("Contact"))
        val text = call.param("texttT").orEmpty().trim()
        // atT: the attached files, <id>_<type>
        val files = JSONArray(call.params["att"].orEmpty().map { it.substringBefore('_').toInt() })
        if (text.isEmpty() && files.length() == 0 && call.param("share") == null) throw ApiError(5)
        if (blockedBy(call.server, contact.getInt("user_id"), call.session!!.user.getJSONObject("attributes").getInt("nid"))) throw ApiError(15)
        val id = mail(call).getJSONArray("contacts").objects().flatMap { messages(it) }.maxOf { it.getInt("nid") } + 1
        val message = JSONObject().put("nid", id).put("received", 0).put("not_read", 1).put("date", System.currentTimeMillis() / 1000)
            .put("text", text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>"))
        attach(call, message, files)
        call.param("share")?.let { message.put("share", it).putOpt("share_widget", shareWidget(call, it)) }
        contact.getJSONArray("messages").put(message)
        // The other members of a talk receive it
        if (contact.optInt("talk_id") > 0) for (other in talkContacts(call, talk(call, contact)).filter { it !== contact }) {
            other.getJSONArray("messages").put(JSONObject(message.toString()).put("received", 1).put("from_name", call.session!!.user.getJSONObject("attributes").getString("name")))
        }
        JSONObject().put("message", message).put("contact", wire(contact)).put("result", message).put("contact_info", wire(contact))
    },
    "mail/markContactsAsRead" to Route(ck = true) { call ->
        for (id in call.params["contacts"].orEmpty()) {
            messages(contact(call, id)).filter { it.getInt("received") == 1 }.forEach { it.put("not_read", 0) }
        }
        JSONObject().put("new_cnt", contacts(call).count { inList(it, 6) })
    },
    // The contact with the user User_id, or with the address text_addr; 2001 when there is none yet
    "mail/findContact" to Route(auth = true) { call ->
        val found = contacts(call).firstOrNull {
            it.getInt("user_id").toString() == call.param("User_id") || (call.param("text_addr") != null && it.optString("text_addr") == call.param("text_addr"))
        } ?: throw ApiError(2001)
        JSONObject().put("contact", wire(found))
    },
    // A page (L from O) of the attachments of type T of the contact Contact, or of the talk Talk
    "mail/getContactAttaches" to Route(auth = true) { call ->
        val contact = call.param("Talk")?.let { talk -> contacts(call).firstOrNull { it.optInt("talk_id").toString() == talk } ?: throw ApiError(2001) }
            ?: contact(call, call.param("Contact"))
        val list = attaches(contact).filter { it.getInt("type") == call.int("T", 7) }
        JSONObject().put("count", list.size)
            .put("attaches", JSONArray(list.drop(call.int("O", 0)).take(call.int("L", 30)).map { JSONObject().put("id", it.getInt("nid")).put("widget", it) }))
    },
    // The talk-control screen's info of the talk Talk, as seen by the contact Contact's owner
    "mail/getInfoByTalkId" to Route(auth = true) { call ->
        val contact = contact(call, call.param("Contact"))
        val talk = talk(call, contact)
        val members = talkMembers(call, talk)
        JSONObject().put("contactId", contact.getInt("nid")).put("name", talk.getString("name"))
            .put("avatar", JSONObject().put("previewURL", talkAvatar(call, talk)).put("width", 40).put("height", 40))
            .put("attachesCnt", attaches(contact).size).put("members", JSONArray(members.take(3))).put("allMembersText", "Все участники (${members.size})")
            .put("rootDir", 0).put("notify", if (me(call) in ids(talk.getJSONArray("muted"))) 0 else 1)
            .put("noAvatar", if (talk.getInt("avatar") > 0) 0 else 1).put("isCreator", if (talk.getInt("creator") == me(call)) 1 else 0)
    },
    "mail/getTalkSubtitle" to Route(auth = true) { call ->
        JSONObject().put("subtitle", "${talk(call, contact(call, call.param("Contact"))).getJSONArray("members").length()} участника")
    },
    "mail/talkNameEdit" to Route(ck = true) { call ->
        val talk = talk(call, contact(call, call.param("Contact")))
        talk.put("name", call.param("name")?.trim()?.ifEmpty { null } ?: throw ApiError(5))
        renameTalk(call, talk)
        JSONObject().put("name", talk.getString("name"))
    },
    // Avatar: an uploaded picture's id
    "mail/talkAvatarEdit" to Route(ck = true) { call ->
        val talk = talk(call, contact(call, call.param("Contact")))
        talk.put("avatar", call.server.file(call.param("Avatar")?.toInt()).getInt("nid"))
        renameTalk(call, talk)
        JSONObject().put("avatar", talkAvatar(call, talk))
    },
    "mail/talkAvatarDelete" to Route(ck = true) { call ->
        val talk = talk(call, contact(call, call.param("Contact")))
        talk.put("avatar", 0)
        renameTalk(call, talk)
        JSONObject().put("default_avatar", talkAvatar(call, talk))
    },
    "mail/talkNotifications" to Route(ck = true) { call ->
        val talk = contacts(call).firstOrNull { it.optInt("talk_id").toString() == call.param("Talk") }?.let { talk(call, it) } ?: throw ApiError(2001)
        val muted = ids(talk.getJSONArray("muted")).filter { it != me(call) } + (if (call.param("Enabled") == "1") emptyList() else listOf(me(call)))
        talk.put("muted", JSONArray(muted))
        JSONObject()
    },
    "mail/getTalkMembers" to Route(auth = true) { call ->
        val members = talkMembers(call, talk(call, contact(call, call.param("Contact"))))
        JSONObject().put("membersCnt", members.size).put("members", JSONArray(members.drop(call.int("O", 0)).take(call.int("L", 30))))
    },
    // reCeivers: the names of the people to add; Info asks for the members and their text back
    "mail/addTalkMembers" to Route(auth = true) { call ->
        val talk = talk(call, contact(call, call.param("Contact")))
        val added = call.params["receivers"].orEmpty().map { name -> people(call).firstOrNull { it.getString("name") == name }?.getInt("user_id") ?: throw ApiError(2001) }
        // Who invited each new member
        added.filter { it !in ids(talk.getJSONArray("members")) }.forEach { talk.getJSONObject("invited").put("$it", me(call)) }
        talk.put("members", JSONArray((ids(talk.getJSONArray("members")) + added).distinct()))
        talkContacts(call, talk)
        val members = talkMembers(call, talk)
        JSONObject().put("members", JSONArray(members.take(3))).put("allMembersText", "Все участники (${members.size})")
    },
    // Only the creator removes a member, who loses the talk from their list
    "mail/deleteTalkMember" to Route(ck = true) { call ->
        val talk = talk(call, contact(call, call.param("Contact")))
        val member = call.param("Delete")?.toInt()
        if (talk.getInt("creator") != me(call) || member == me(call)) throw ApiError(2004)
        talk.put("members", JSONArray(ids(talk.getJSONArray("members")).filter { it != member }))
        mail(call).getJSONArray("contacts").let { all -> all.objects().indexOfFirst { it.getInt("owner") == member && it.optInt("talk_id") == talk.getInt("talk_id") }.takeIf { it >= 0 }?.let { all.remove(it) } }
        JSONObject()
    },
    // The one leaving keeps the talk's history, read only; with Delete it leaves the list too
    "mail/leaveTalk" to Route(ck = true) { call ->
        val contact = contact(call, call.param("Contact"))
        val talk = talk(call, contact)
        talk.put("members", JSONArray(ids(talk.getJSONArray("members")).filter { it != me(call) }))
        if (call.param("Delete") == "1") mail(call).getJSONArray("contacts").let { all -> all.remove(all.objects().indexOf(contact)) }
        JSONObject().put("left", 1).put("message", "Вы покинули беседу")
    },
    "mail/clearTalk" to Route(ck = true) { call ->
        contact(call, call.param("Contact")).put("messages", JSONArray())
        JSONObject()
    },
    "user_groups/mailList" to Route(auth = true) { pickList(it) },
    "user_groups/accessList" to Route(auth = true) { pickList(it) },
    // The site's user by name, as the mail picker asks for it before findContact
    "mysite/getUser" to Route(auth = true) { call ->
        people(call).firstOrNull { it.getString("name") == call.param("name") } ?: throw ApiError(3)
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
