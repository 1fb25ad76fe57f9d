// Stands in for the site's API server: the calls of app start and the main screen (site info,
// top counters, side menu and its links' own icons, main page, login screen links).
package stubs.server

import org.json.JSONArray
import org.json.JSONObject

val commonRoutes = mapOf(
    "common/getCommonLinksInfo" to Route { it.server.data.getJSONObject("info") },
    "ama1k3r/getYandexIdForApp" to Route { JSONObject().put("id", it.server.data.getString("adUnitId")) },
    "common/getOAuthLinks" to Route { JSONObject().put("urls", it.server.data.getJSONObject("oauth")) },
    "common/canSmsReg" to Route { JSONObject().put("can", it.server.data.getInt("smsReg")) },
    "common/onAppOpen" to Route { call ->
        call.server.appOpens++
        JSONObject()
    },
    // The counts of the notifications shown while the app was closed (Type<act>=<count>), and the tapped ones (Nid), kept on the user
    "common/androidNotificationShow" to Route { call ->
        val shown = (call.session?.user ?: call.server.data).run { optJSONObject("notifications_shown") ?: JSONObject().also { put("notifications_shown", it) } }
        for ((name, values) in call.params) if (name.startsWith("type")) shown.put(name.substring(4), shown.optInt(name.substring(4)) + values.first().toInt())
        JSONObject()
    },
    "common/androidNotificationGo" to Route { call ->
        val into = call.session?.user ?: call.server.data
        (into.optJSONArray("notifications_opened") ?: JSONArray().also { into.put("notifications_opened", it) }).put(call.param("Nid")!!.toInt())
        JSONObject()
    },
    "common/getStickers" to Route { JSONObject().put("categories", it.server.data.getJSONArray("stickers")) },
    "common/getTopCounts" to Route(auth = true) { call ->
        val user = call.session!!.user
        JSONObject(user.getJSONObject("counts").toString())
            .put("color", user.getString("color"))
            .put("focus_color", user.getString("focus_color"))
            .put("avatarUrl", user.getJSONObject("attributes").getString("avatar"))
    },
    // Links marked auth are for logged-in users; counterOf takes the count of that top counter
    "sidebar/get" to Route { call ->
        val counts = call.session?.user?.getJSONObject("counts")
        val bar = JSONObject(call.server.data.getJSONObject("sidebar").toString())
        val sections = JSONArray()
        for (section in bar.getJSONArray("sections").objects()) {
            val links = JSONArray()
            for (link in section.getJSONArray("links").objects()) {
                if (link.optInt("auth") == 1 && counts == null) continue
                if (link.has("counterOf")) link.put("counter", counts!!.getInt(link.getString("counterOf")))
                links.put(link)
            }
            if (links.length() > 0) sections.put(section.put("links", links))
        }
        bar.put("sections", sections)
    },
    "index/page" to Route { call ->
        val page = JSONObject(call.server.data.getJSONObject("index").toString())
        page.getJSONObject("online_cnt").put("cnt", call.server.sessions.values.map { it.user }.distinct().size)
        for (block in listOf("photos", "videos", "blogs", "comms", "apps")) {
            page.optJSONObject(block)?.let { it.put("count", it.getJSONArray("items").length()) }
        }
        page
    },
)

/** The icon of the side-menu link whose image is at path: a plain square, as servePicture draws it. */
fun StandInServer.menuIcon(path: String) = data.getJSONObject("sidebar").getJSONArray("sections").objects()
    .flatMap { it.getJSONArray("links").objects() }.firstOrNull { it.optString("image") == "https://$host$path" }
    ?.let { JSONObject().put("width", 32).put("height", 32).put("color", "#3070C0") }
