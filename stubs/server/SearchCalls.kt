// Stands in for the site's API server: the file search calls (token, clusters and results, suggestions) over the files of files.json.
package stubs.server

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The result clusters, one per file type, read from search.json on the first search. */
private fun clusters(call: Call): List<JSONObject> = (call.server.data.optJSONArray("searchClusters")
    ?: JSONObject(File("stubs/server/search.json").readText()).getJSONArray("clusters").also { call.server.data.put("searchClusters", it) }).objects()

/** The files whose name or description holds the word. */
private fun found(call: Call, word: String) = call.server.files.getJSONArray("files").objects()
    .filter { it.getString("filename").contains(word, true) || it.getString("descr").contains(word, true) }

val searchRoutes = mapOf(
    // A new token outdates the searches made with the one before
    "files/getSearchToken" to Route { call ->
        JSONObject().put("token", hex(8).also { call.server.data.put("searchToken", it) })
    },
    // Without Slist the clusters of the files found, with it a page (from O) of that cluster's files
    "files/search" to Route { call ->
        if (call.param("stt") != call.server.data.optString("searchToken", null)) throw ApiError(9019)
        val word = call.param("word").orEmpty().trim()
        if (word.isEmpty()) return@Route JSONObject().put("no_search", 1)
        val files = found(call, word)
        val list = call.param("Slist")
        if (list == null) {
            val shown = clusters(call).mapNotNull { c ->
                val count = files.count { it.getInt("type") == c.getInt("type") }
                if (count == 0) null else JSONObject().put("id", c.getInt("id")).put("name", c.getString("name")).put("icon", c.getString("icon"))
                    .put("count_files", count).put("URL", "https://${call.server.host}/files/search/?word=$word&Slist=${c.getInt("id")}")
            }
            return@Route if (shown.isEmpty()) JSONObject().put("not_found", 1) else JSONObject().put("clusters", JSONArray(shown))
        }
        val type = clusters(call).firstOrNull { it.getInt("id").toString() == list }?.getInt("type") ?: throw ApiError(20)
        val inCluster = files.filter { it.getInt("type") == type }
        JSONObject().put("count", inCluster.size)
            .put("files", JSONArray(inCluster.drop(call.param("O")?.toIntOrNull() ?: 0).take(FILES_PAGE).map { call.server.listFile(it) }))
    },
    "search/getSuggestions" to Route { call ->
        val q = call.param("q").orEmpty()
        JSONObject().put("result", JSONArray(call.server.files.getJSONArray("files").objects().map { it.getString("filename") }
            .filter { it.startsWith(q, true) }.distinct().take(10)))
    },
)
