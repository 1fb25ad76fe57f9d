// Stands in for the site's API server: the session calls (log in, check, log out).
package stubs.server

import org.json.JSONArray
import org.json.JSONObject

val sessionRoutes = mapOf(
    "session/login" to Route { call ->
        val login = call.param("login")
        val password = call.param("password")
        val tm = call.param("tm")
        if (tm == null && (login.isNullOrEmpty() || password.isNullOrEmpty())) throw ApiError(1002)
        // By nick or contact and password, or by a one-time token of restoring (RegCalls.kt)
        val user = (if (tm != null) userByTm(call.server, tm) else userByLogin(call.server, login!!)?.takeIf { it.getString("password") == password })
            ?: throw ApiError(1003)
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
    // A sign-in provider's token logs in the user it was given to (the user's "external" tokens, by provider S)
    "session/loginExternal" to Route { call ->
        val token = call.param("token") ?: throw ApiError(1002)
        val user = call.server.data.getJSONArray("users").objects().firstOrNull { it.optJSONObject("external")?.optString(call.param("S").orEmpty()) == token }
            ?: throw ApiError(1003)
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
