// Stands in for the site's API server: the session calls (log in, check, log out).
package stubs.server

import org.json.JSONArray
import org.json.JSONObject

val sessionRoutes = mapOf(
    "session/login" to Route { call ->
        val login = call.param("login")
        val password = call.param("password")
        if (login.isNullOrEmpty() || password.isNullOrEmpty()) throw ApiError(1002)
        val user = call.server.data.getJSONArray("users").objects().firstOrNull {
            it.getJSONObject("attributes").getString("name").equals(login, true) && it.getString("password") == password
        } ?: throw ApiError(1003)
        // A frozen account logs in only when the user asks to unfreeze it
        if (user.optInt("frozen") == 1) {
            if (call.param("Unfreeze") != "1") throw ApiError(26)
            user.put("frozen", 0)
        }
        val session = Session(hex(16), user)
        call.server.sessions[session.sid] = session
        call.cookies.add("sid=${session.sid}; path=/")
        JSONObject().put("attributes", session.attributes())
    },
    "session/check" to Route { call ->
        val session = call.session ?: throw ApiError(if (call.sid == null) 1001 else 1004)
        JSONObject().put("attributes", session.attributes())
    },
    // The push token of the user's device; the site sends its pushes there
    "session/addGCMKey" to Route(auth = true) { call ->
        val rid = call.param("rid")
        if (rid.isNullOrEmpty()) throw ApiError(5)
        val user = call.session!!.user
        (user.optJSONArray("gcm_keys") ?: JSONArray().also { user.put("gcm_keys", it) }).put(rid)
        JSONObject()
    },
    "session/logout" to Route(auth = true) { call ->
        call.server.sessions.remove(call.sid)
        JSONObject()
    },
)
