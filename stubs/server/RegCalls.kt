// Stands in for the site's API server: registration by e-mail or phone and restoring a nick, over
// reg.json (the users' contacts, the number to call). What the site would send by letter or SMS is
// kept in the "outbox", where its addressee reads it.
package stubs.server

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The registration state, read from reg.json on first use; each user gets its "contacts" from it. */
fun reg(server: StandInServer): JSONObject = synchronized(server) {
    server.data.optJSONObject("reg") ?: JSONObject(File("stubs/server/reg.json").readText()).also { reg ->
        server.data.put("reg", reg)
        val contacts = reg.getJSONObject("contacts")
        for (user in server.data.getJSONArray("users").objects())
            user.put("contacts", contacts.optJSONArray(user.getJSONObject("attributes").getInt("nid").toString()) ?: JSONArray())
    }
}

private fun contactsOf(user: JSONObject) = user.optJSONArray("contacts")?.let { list -> (0 until list.length()).map { list.getString(it) } }.orEmpty()

/** The user that logs in with this name or one of its contacts. */
fun userByLogin(server: StandInServer, login: String) = reg(server).let {
    server.data.getJSONArray("users").objects().firstOrNull { user ->
        user.getJSONObject("attributes").getString("name").equals(login, true) || contactsOf(user).any { it.equals(login, true) }
    }
}

/** The user of a one-time login token given by restore_confirm; the token is used up. */
fun userByTm(server: StandInServer, tm: String): JSONObject? {
    val nid = reg(server).getJSONObject("tms").remove(tm) ?: return null
    return server.data.getJSONArray("users").objects().firstOrNull { it.getJSONObject("attributes").getInt("nid") == nid }
}

private val email = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
private val phone = Regex("^\\+?[0-9]{10,15}$")

private fun send(call: Call, to: String, text: String) {
    reg(call.server).getJSONArray("outbox").put(JSONObject().put("to", to).put("text", text))
}

/** A new user with this contact, its nick made from its id, and a new password. */
private fun newUser(call: Call, contact: String): JSONObject {
    val users = call.server.data.getJSONArray("users")
    val nid = users.objects().maxOf { it.getJSONObject("attributes").getInt("nid") } + 1
    val user = JSONObject(users.getJSONObject(0).toString())
    user.put("password", hex(4)).put("frozen", 0).put("contacts", JSONArray().put(contact))
        .put("counts", JSONObject().put("1", 0).put("2", 0).put("3", 0))
    user.getJSONObject("attributes").put("nid", nid).put("name", "user$nid").put("avatar", "https://${call.server.host}/i/avatar/$nid.png")
        .put("phone", if (contact.matches(phone)) contact else "").put("synchronized", 0)
    users.put(user)
    return user
}

private fun restore(call: Call) = reg(call.server).getJSONArray("restores")

val regRoutes = mapOf(
    // An e-mail gets its password by letter; a phone by SMS when the app waits for one (Retrieve),
    // else the user calls the number and then confirms
    "reg/new" to Route { call ->
        val contact = call.param("contact").orEmpty()
        if (!contact.matches(email) && !(contact.matches(phone) && call.server.data.getInt("smsReg") != 0)) throw ApiError(3001)
        if (userByLogin(call.server, contact) != null)
            throw ApiError(3002, JSONObject().put("error", "Контакт $contact уже зарегистрирован: войдите с паролем или восстановите его"))
        val state = reg(call.server)
        if (contact.matches(email) || call.param("Retrieve") == "1") {
            val user = newUser(call, contact)
            send(call, contact, "Логин: $contact Parol: ${user.getString("password")}")
            return@Route JSONObject().put("reg_type", if (contact.matches(email)) 2 else 1)
        }
        state.getJSONArray("pending").put(contact)
        JSONObject().put("reg_type", 1).put("call_details", state.getJSONObject("call_details"))
    },
    "reg/confirm" to Route { call ->
        val pending = reg(call.server).getJSONArray("pending")
        val index = (0 until pending.length()).firstOrNull { pending.getString(it) == call.param("contact") } ?: throw ApiError(3006)
        pending.remove(index)
        JSONObject().put("password", newUser(call, call.param("contact")!!).getString("password"))
    },
    // A contact sends the code there; a nick needs the way (type) chosen, and sends it to that contact of the user
    "reg/restore_request" to Route { call ->
        val contact = call.param("contact").orEmpty().trim()
        if (contact.isEmpty()) throw ApiError(3001)
        val user = userByLogin(call.server, contact) ?: throw ApiError(3)
        val byContact = contactsOf(user).any { it.equals(contact, true) }
        val type = if (byContact) (if (contact.matches(email)) "email" else "phone") else call.param("type") ?: throw ApiError(3007)
        val to = if (byContact) contact else contactsOf(user).firstOrNull { it.matches(email) == (type == "email") } ?: throw ApiError(3)
        val code = (100000..999999).random().toString()
        send(call, to, "Код восстановления: $code")
        val reply = JSONObject().put("type", type).put(if (byContact) "contact" else "name", if (byContact) contact else user.getJSONObject("attributes").getString("name"))
        restore(call).put(JSONObject(reply.toString()).put("code", code).put("to", to))
        reply
    },
    // Every account of the contact (or the nick's own) comes back with a one-time login token; the code is used up
    "reg/restore_confirm" to Route { call ->
        val restores = restore(call)
        val index = (0 until restores.length()).lastOrNull { restores.getJSONObject(it).run {
            getString("code") == call.param("code") && optString("contact", null) == call.param("contact") && optString("name", null) == call.param("name")
        } } ?: throw ApiError(3008)
        val request = restores.remove(index) as JSONObject
        val users = call.server.data.getJSONArray("users").objects().filter { user ->
            if (request.has("name")) user.getJSONObject("attributes").getString("name") == request.getString("name")
            else contactsOf(user).any { it.equals(request.getString("to"), true) }
        }
        val list = JSONArray()
        for (user in users) {
            val tm = hex(16)
            reg(call.server).getJSONObject("tms").put(tm, user.getJSONObject("attributes").getInt("nid"))
            list.put(JSONObject().put("name", user.getJSONObject("attributes").getString("name")).put("password", "").put("tm", tm))
        }
        JSONObject().put("users_list", list)
    },
)
