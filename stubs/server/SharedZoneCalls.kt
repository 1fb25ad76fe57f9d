// Stands in for the site's API server: the shared zone (file exchange) calls, over sharedzone.json and the files of files.json.
package stubs.server

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The shared zone's dirs, read from sharedzone.json on the first call; each dir lists the nids of its files. */
private fun zone(call: Call): JSONObject = call.server.data.optJSONObject("sharedZone")
    ?: JSONObject(File("stubs/server/sharedzone.json").readText()).also { call.server.data.put("sharedZone", it) }

fun dir(call: Call, id: Int) = zone(call).getJSONArray("dirs").objects().firstOrNull { it.getInt("id") == id } ?: throw ApiError(20)

private fun subdirs(call: Call, parent: Int) = zone(call).getJSONArray("dirs").objects().filter { it.getInt("parent_dir") == parent }

/** The files of a dir and of the dirs below it. */
private fun dirFiles(call: Call, id: Int): List<JSONObject> {
    val nids = if (id == 0) JSONArray() else dir(call, id).getJSONArray("files")
    val own = call.server.files.getJSONArray("files").objects().filter { file -> (0 until nids.length()).any { nids.getInt(it) == file.getInt("nid") } }
    return own + subdirs(call, id).flatMap { dirFiles(call, it.getInt("id")) }
}

private fun wireDir(call: Call, dir: JSONObject) = JSONObject().put("id", dir.getInt("id")).put("parent_dir", dir.getInt("parent_dir"))
    .put("name", dir.getString("name")).put("icon", "dir_all_small").put("level", dir.getInt("level")).put("count", dirFiles(call, dir.getInt("id")).size.toString())

/** The path from the root down to the dir. */
private fun parents(call: Call, id: Int): List<JSONObject> =
    if (id == 0) listOf(JSONObject().put("shared_dir", 0).put("name", zone(call).getString("root")))
    else dir(call, id).let { parents(call, it.getInt("parent_dir")) + JSONObject().put("shared_dir", id).put("name", it.getString("name")) }

/** A file of files.json as search results and shared zone lists give it. */
fun StandInServer.listFile(file: JSONObject): JSONObject = JSONObject().put("nid", file.getInt("nid")).put("type", file.getInt("type"))
    .put("filename", file.getString("filename")).put("fileext", file.getString("fileext")).put("weight", file.getString("weight"))
    .put("description", file.getString("descr")).put("commentsCnt", file.getInt("comments")).put("icon", "bin")
    .put("URL", "https://$host/files/view/${file.getInt("nid")}/")

/** The shared zone dirs that list the file, as links. */
fun Call.zoneDirsOf(nid: Int) = JSONArray(zone(this).getJSONArray("dirs").objects().filter { nid in it.getJSONArray("files").ints() }
    .map { JSONObject().put("text", it.getString("name")).put("url", "https://${server.host}/sz/list/?Li=${it.getInt("id")}") })

/** The caller follows (on) or stops following the dir in the feed; gives its readers count. */
fun Call.followDir(id: Int, on: Boolean): String {
    val dir = dir(this, id)
    val me = session!!.user.getJSONObject("attributes").getInt("nid")
    val followers = (dir.optJSONArray("followers")?.ints() ?: emptyList()).filter { it != me } + if (on) listOf(me) else emptyList()
    dir.put("followers", JSONArray(followers))
    return (dir.getInt("readers") + followers.size).toString()
}

/** The caller's own file, which is the only one they may put in the shared zone. */
private fun ownFile(call: Call): JSONObject {
    val file = call.server.files.getJSONArray("files").objects().firstOrNull { it.getInt("nid") == call.param("Fi")?.toInt() && it.getInt("type") == call.param("Ft")?.toInt() }
        ?: throw ApiError(20)
    val dir = call.server.files.getJSONArray("dirs").objects().first { it.getInt("nid") == file.getInt("dir") }
    if (dir.getInt("owner") != call.session!!.user.getJSONObject("attributes").getInt("nid")) throw ApiError(11)
    return file
}

/** Files a page of a list or of search results holds. */
const val FILES_PAGE = 10

val sharedZoneRoutes = mapOf(
    // Li is the dir (0 the root), Lt the list: 0 its subdirs, else the files below it, 4 the newest first, the others by likes
    "shared_zone/list" to Route { call ->
        val id = call.param("Li")?.toIntOrNull() ?: 0
        val type = call.param("Lt")?.toIntOrNull() ?: 0
        val dirs = subdirs(call, id).sortedBy { it.getInt("level") }
        val files = if (type == 0 && dirs.isNotEmpty()) emptyList()
            else dirFiles(call, id).sortedByDescending { if (type == 4) it.getInt("nid") else it.getInt("likes") }
        val offset = call.param("O")?.toIntOrNull() ?: 0
        val host = call.server.host
        // music as a file's page gives it, with its player and the player's download link
        val reply = JSONObject().put("tileView", 0).put("count", files.size)
            .put("files", JSONArray(files.drop(offset).take(FILES_PAGE).mapIndexed { i, f ->
                (if (f.getInt("type") != 6) call.server.listFile(f) else call.server.widget(f).put("player", call.server.widget(f)
                    .put("download_url", call.server.downloadUrl(f))))
                    .put("sort_value", files.size - offset - i) }))
            .put("dirs", JSONArray(if (type == 0) dirs.map { wireDir(call, it) } else emptyList()))
            .put("parentDirs", JSONArray(parents(call, id)))
        if (id == 0) {
            reply.put("fileSearchURL", "https://$host/files/search/").put("musicSearchURL", "https://$host/music/search/")
                .put("moderatorsURL", "https://$host/sz/moderators/")
        } else if (dirs.isEmpty()) {
            val dir = dir(call, id)
            val followers = dir.optJSONArray("followers")?.ints() ?: emptyList()
            reply.put("dirName", dir.getString("name")).put("adult", 0).put("addFileURL", "https://$host/sz/add/?Dir=$id")
                .put("subscrInfo", JSONObject().put("alreadyAdded", if (followers.contains(call.session?.user?.getJSONObject("attributes")?.getInt("nid"))) 1 else 0)
                    .put("readersCnt", (dir.getInt("readers") + followers.size).toString()))
        }
        reply
    },
    // The file Fi of type Ft that the caller is about to put in the shared zone, with its dir and the rules' address
    "shared_zone/checkFileForAdd" to Route(auth = true) { call ->
        val file = ownFile(call)
        val dir = call.server.files.getJSONArray("dirs").objects().first { it.getInt("nid") == file.getInt("dir") }
        JSONObject().put("dirWidget", JSONObject().put("name", dir.getString("name")).put("url", dir.getString("url")).put("icon", "all"))
            .put("fileWidget", JSONObject().put("nid", file.getInt("nid")).put("type", file.getInt("type")).put("filename", file.getString("filename"))
                .put("fileext", file.getString("fileext")).put("icon", "bin").put("URL", "https://${call.server.host}/files/view/${file.getInt("nid")}/"))
            .put("karmaNotice", "").put("sharedZoneRulesURL", "https://${call.server.host}/sz/rules/")
    },
    // The dirs below D to choose from; a dir without subdirs takes the file (canAdd)
    "shared_zone/listForAdd" to Route(auth = true) { call ->
        val file = ownFile(call)
        val id = call.param("D")?.toIntOrNull() ?: 0
        val dirs = subdirs(call, id).sortedBy { it.getInt("level") }
        val reply = JSONObject().put("parentDirs", JSONArray(parents(call, id)))
        if (id != 0 && dirs.isEmpty()) {
            reply.put("canAdd", 1).put("addMessage", "Файл «${file.getString("filename")}.${file.getString("fileext")}» будет добавлен в папку «${dir(call, id).getString("name")}».")
        } else reply.put("canAdd", 0).put("dirs", JSONArray(dirs.map { wireDir(call, it) }))
    },
    // Puts the caller's file Fi in the dir D, which has no subdirs
    "shared_zone/addFile" to Route(ck = true) { call ->
        val file = ownFile(call)
        val dir = dir(call, call.param("D")?.toIntOrNull() ?: 0)
        if (subdirs(call, dir.getInt("id")).isNotEmpty()) throw ApiError(12)
        if (file.getInt("nid") !in dir.getJSONArray("files").ints()) dir.getJSONArray("files").put(file.getInt("nid"))
        JSONObject()
    },
    "shared_zone/getRules" to Route { call -> JSONObject().put("text", zone(call).getString("rules")) },
    "shared_zone/dirList" to Route { call ->
        JSONObject().put("dirs", JSONArray(subdirs(call, call.param("Dir")?.toIntOrNull() ?: 0).map { wireDir(call, it) }))
    },
)
