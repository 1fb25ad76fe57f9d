// Stands in for the site's API server: the apps and games card (its page, removing it from one's apps), over apps.json.
package stubs.server

import org.json.JSONObject
import java.io.File

/** The apps and games of apps.json, each with the users who play it, read on the first call. */
private fun app(call: Call): JSONObject = (call.server.data.optJSONObject("apps")
    ?: JSONObject(File("stubs/server/apps.json").readText()).also { call.server.data.put("apps", it) })
    .getJSONArray("apps").objects().firstOrNull { it.getInt("id").toString() == call.param("App_id") } ?: throw ApiError(20)

private fun players(app: JSONObject) = app.getJSONArray("players").let { p -> (0 until p.length()).map { p.getInt(it) } }

val appRoutes = mapOf(
    // A game opens at /games/<id>/, an app at /app/<id>/; only one of one's apps can be deleted
    "app/appPage" to Route(auth = true) { call ->
        val app = app(call)
        val id = app.getInt("id")
        val mine = call.session!!.user.getJSONObject("attributes").getInt("nid") in players(app)
        JSONObject().put("widget", JSONObject().put("id", id).put("app_name", app.getString("app_name")).put("descr", app.getString("descr"))
            .put("app_logo", app.getString("app_logo")).put("allCnt", "Играют: ${players(app).size}")
            .put("enterUrl", "https://${call.server.host}/${if (app.getInt("game") == 1) "games" else "app"}/$id/")
            .put("deleteUrl", if (mine) "https://${call.server.host}/app/delete/$id/" else ""))
    },
    "app/delete" to Route(ck = true) { call ->
        val app = app(call)
        val i = players(app).indexOf(call.session!!.user.getJSONObject("attributes").getInt("nid"))
        if (i < 0) throw ApiError(20)
        app.getJSONArray("players").remove(i)
        JSONObject()
    },
)
