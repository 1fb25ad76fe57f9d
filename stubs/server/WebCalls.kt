// Stands in for the site's API server: the calls of the WebView and its links (which site pages open
// a native screen, counted user actions, links to share), over web.json.
package stubs.server

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URI

private fun web(call: Call): JSONObject = call.server.data.optJSONObject("web")
    ?: JSONObject(File("stubs/server/web.json").readText()).also { call.server.data.put("web", it) }

val webRoutes = mapOf(
    // A page of this site that has a native screen; those marked auth only for a logged-in user
    "common/getAndroidTransferInfo" to Route { call ->
        val url = URI(call.param("url") ?: throw ApiError(12))
        val transfer = web(call).getJSONArray("transfers").objects().firstOrNull {
            url.authority == call.server.host && it.getString("path") == url.path.ifEmpty { "/" } &&
                (it.optInt("auth") == 0 || call.session != null)
        }
        if (transfer == null) JSONObject().put("needTransfer", 0)
        else JSONObject().put("needTransfer", 1).put("content", transfer.getJSONObject("content"))
    },
    // The address to share: the url given, or the page that a site link id stands for
    "common/copyURL" to Route(ck = true) { call ->
        val url = call.param("url")?.ifEmpty { null }
            ?: web(call).getJSONObject("links").optString(call.param("Link_id") ?: "").ifEmpty { throw ApiError(2) }.let { "https://${call.server.host}$it" }
        JSONObject().put("url", url)
    },
    "common/onAction" to Route { call ->
        val actions = web(call).optJSONArray("actions") ?: JSONArray().also { web(call).put("actions", it) }
        actions.put(call.param("Type")!!.toInt())
        JSONObject()
    },
)
