// Stands in for the site's API server: the file calls of the file page and the picture viewer (page,
// lists of a dir, action bar info) over files.json, and the pictures themselves, drawn as PNG.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.WeakHashMap
import javax.imageio.ImageIO

private val stores = WeakHashMap<StandInServer, JSONObject>()

/** The files and dirs of files.json, "{host}" replaced, loaded on the first call. */
val StandInServer.files: JSONObject
    get() = synchronized(stores) {
        stores.getOrPut(this) { JSONObject(File("stubs/server/files.json").readText().replace("{host}", host)) }
    }

private fun StandInServer.file(nid: Int?) = files.getJSONArray("files").objects().firstOrNull { it.getInt("nid") == nid }
    ?: throw ApiError(9002)

/** The files of a dir with one of the types, in the dir's order. */
private fun StandInServer.dirFiles(dir: Int, types: List<Int>) =
    files.getJSONArray("files").objects().filter { it.getInt("dir") == dir && it.getInt("type") in types }

private fun StandInServer.pageUrl(file: JSONObject) = "https://$host/files/view/${file.getInt("nid")}/"

/** A file as lists, previews and attachments give it; a picture with its links and size. */
private fun StandInServer.widget(file: JSONObject): JSONObject {
    val nid = file.getInt("nid")
    val widget = JSONObject().put("nid", nid).put("type", file.getInt("type")).put("extType", file.getInt("type"))
        .put("filename", file.getString("filename")).put("fileext", file.getString("fileext")).put("URL", pageUrl(file))
        .put("commentsCnt", file.getInt("comments")).put("likesCnt", file.getInt("likes")).put("hidden", 0)
    if (file.has("width")) {
        widget.put("link", "https://$host/i/files/$nid.png").put("previewURL", "https://$host/i/files/$nid.png")
            .put("size", JSONObject().put("width", file.getInt("width")).put("height", file.getInt("height")))
    }
    return widget
}

val filesRoutes = mapOf(
    // url is the file's page address; the slider walks the file's dir, round
    "files/getFilePage" to Route { call ->
        val server = call.server
        val file = server.file(Regex("/files/view/(\\d+)/").find(call.param("url") ?: "")?.groupValues?.get(1)?.toInt())
        // Adult content opens only to a user who has confirmed being 18 (services/adultConfirm)
        if (file.optInt("adult") == 1 && call.session?.user?.optInt("adultConfirmed") != 1) return@Route JSONObject().put("adult_check_UI", 1)
        val dir = server.files.getJSONArray("dirs").objects().first { it.getInt("nid") == file.getInt("dir") }
        val owner = server.data.getJSONArray("users").objects().map { it.getJSONObject("attributes") }
            .first { it.getInt("nid") == dir.getInt("owner") }
        val list = server.dirFiles(dir.getInt("nid"), listOf(file.getInt("type")))
        val i = list.indexOf(file)
        val page = server.widget(file).put("descr", file.getString("descr")).put("ctime", file.getString("ctime"))
            .put("icon", "bin").put("dirCaption", "Папка")
            .put("owner", JSONObject().put("id", owner.getInt("nid")).put("name", owner.getString("name"))
                .put("siteLink", server.data.getJSONObject("info").getString("mysiteUrl").replace("NAME_STUB", owner.getString("name"))))
            .put("dir", JSONObject().put("name", dir.getString("name")).put("url", dir.getString("url")))
            .put("downloadBox", JSONObject().put("showLinks", 1).put("downloadLink", JSONObject()
                .put("url", "https://${server.host}/files/download/${file.getInt("nid")}/").put("text", "Скачать (${file.getString("weight")})")))
            .put("sliderW", JSONObject().put("count", list.size).put("sn", i + 1)
                .put("prevURL", server.pageUrl(list[(i + list.size - 1) % list.size])).put("nextURL", server.pageUrl(list[(i + 1) % list.size]))
                .put("api_params", JSONObject().put("Dir", dir.getInt("nid")).put("TyPes", file.getInt("type"))))
        if (file.has("width")) page.put("preview", server.widget(file))
        call.withFileExtras(file, page)
    },
    // A page (O, L) of the files of Dir whose type is one of TyPes
    "files/getFiles" to Route { call ->
        val list = call.server.dirFiles(call.param("Dir")!!.toInt(), call.param("TyPes")!!.split(',').map { it.toInt() })
        val page = list.drop(call.param("O")!!.toInt()).take(call.param("L")!!.toInt())
        JSONObject().put("count", list.size).put("widgets", JSONArray(page.map { call.server.widget(it) }))
    },
    "files/getActionBarInfo" to Route { call ->
        val file = call.server.file(call.param("Id")?.toInt())
        val votes = JSONObject().put("likes_count", file.getInt("likes")).put("dislikes_count", 0).put("vote", 0)
        JSONObject().put("info", JSONObject().put("URL", call.server.pageUrl(file)).put("commentCnt", file.getInt("comments"))
            .put("votingInfo", JSONObject().put("${file.getInt("nid")}_${file.getInt("type")}", votes)))
    },
    // The caller's collections of the dir type Type; the message names the one that holds the file Fid already
    "files/getCollections" to Route(auth = true) { call ->
        val type = call.param("Type")!!.toInt()
        val mine = call.myCollections(type)
        val holding = mine.firstOrNull { dir -> call.server.copyOf(dir, call.param("Fid")!!.toInt()) != null }
        val reply = JSONObject().put("type", type).put("collections", JSONArray(mine.map { dir ->
            JSONObject().put("nid", dir.getInt("nid")).put("name", dir.getString("name")).put("icon", "all")
                .put("count", call.server.files.getJSONArray("files").objects().count { it.getInt("dir") == dir.getInt("nid") })
        }))
        holding?.let { reply.put("message", "Файл уже сохранён в «${it.getString("name")}»") }
        reply
    },
    // A new collection n of the dir type Type for the user -D, with the access M_0_<collection type>
    "files/createDir" to Route(ck = true) { call ->
        val me = call.session!!.user.getJSONObject("attributes").getInt("nid")
        val name = call.param("n")?.trim().orEmpty()
        if (call.param("D") != "-$me" || call.param("Col") != "1") throw ApiError(9001)
        if (name.isEmpty()) throw ApiError(12)
        val dirs = call.server.files.getJSONArray("dirs")
        val nid = dirs.objects().maxOf { it.getInt("nid") } + 1
        val access = call.params.entries.firstOrNull { it.key.startsWith("m_0_") }?.value?.first()?.toInt() ?: 0
        dirs.put(JSONObject().put("nid", nid).put("owner", me).put("name", name).put("url", "https://${call.server.host}/files/dir/$nid/")
            .put("type", call.param("Type")!!.toInt()).put("collection", 1).put("access", access))
        JSONObject().put("dirId", nid).put("dirName", name)
    },
    // Copies the file Ft/Fi into the caller's collection D of the dir type Type (D 0: the first one, made when there is none);
    // a file of one's own, or copied already, answers 21 with its id
    "files/copy2me" to Route(ck = true) { call ->
        val me = call.session!!.user.getJSONObject("attributes").getInt("nid")
        val file = call.server.file(call.param("Fi")?.toInt())
        // Type 0: the dir type of the file's type
        val type = call.param("Type")!!.toInt().takeIf { it != 0 } ?: mapOf(5 to 1, 6 to 2, 7 to 3, 25 to 24).getValue(file.getInt("type"))
        val dirs = call.server.files.getJSONArray("dirs")
        if (dirs.objects().first { it.getInt("nid") == file.getInt("dir") }.getInt("owner") == me) throw ApiError(21, JSONObject().put("exists", 1).put("fileId", file.getInt("nid")))
        call.myCollections(type).firstNotNullOfOrNull { call.server.copyOf(it, file.getInt("nid")) }
            ?.let { throw ApiError(21, JSONObject().put("exists", 1).put("fileId", it.getInt("nid")).put("url", call.server.pageUrl(it))) }
        val dir = when (val d = call.param("D")!!.toInt()) {
            0 -> call.myCollections(type).firstOrNull() ?: JSONObject().put("nid", dirs.objects().maxOf { it.getInt("nid") } + 1).put("owner", me)
                .put("name", "Сохранённое").put("type", type).put("collection", 1).put("access", 0).also {
                    dirs.put(it.put("url", "https://${call.server.host}/files/dir/${it.getInt("nid")}/"))
                }
            else -> call.myCollections(type).firstOrNull { it.getInt("nid") == d } ?: throw ApiError(9015)
        }
        val list = call.server.files.getJSONArray("files")
        val copy = JSONObject(file.toString()).put("nid", list.objects().maxOf { it.getInt("nid") } + 1).put("dir", dir.getInt("nid"))
            .put("copyOf", file.getInt("nid")).put("likes", 0).put("comments", 0)
        list.put(copy)
        JSONObject().put("fileId", copy.getInt("nid")).put("url", call.server.pageUrl(copy))
    },
    // The caller confirms being 18: adult content opens to them from now on
    "services/adultConfirm" to Route(ck = true) { call ->
        call.session!!.user.put("adultConfirmed", 1)
        JSONObject()
    },
    // Only a file of one's own dirs
    "files/delete" to Route(ck = true) { call ->
        val file = call.server.file(call.param("Fi")?.toInt())
        val dir = call.server.files.getJSONArray("dirs").objects().first { it.getInt("nid") == file.getInt("dir") }
        if (dir.getInt("owner") != call.session!!.user.getJSONObject("attributes").getInt("nid")) throw ApiError(11)
        val list = call.server.files.getJSONArray("files")
        list.remove(list.objects().indexOf(file))
        JSONObject()
    },
)

private fun Call.myCollections(type: Int) = server.files.getJSONArray("dirs").objects().filter {
    it.getInt("owner") == session!!.user.getJSONObject("attributes").getInt("nid") && it.optInt("collection") == 1 && it.getInt("type") == type
}

/** The copy of the file nid in the dir, if it holds one. */
private fun StandInServer.copyOf(dir: JSONObject, nid: Int) =
    files.getJSONArray("files").objects().firstOrNull { it.getInt("dir") == dir.getInt("nid") && it.optInt("copyOf") == nid }

/** GET /i/files/<nid>.png: the picture in its size and colour. */
fun StandInServer.servePicture(exchange: HttpExchange) {
    val file = files.getJSONArray("files").objects().firstOrNull {
        exchange.requestURI.path == "/i/files/${it.getInt("nid")}.png" && it.has("width")
    }
    if (file == null) {
        exchange.sendResponseHeaders(404, -1)
        exchange.close()
        return
    }
    val image = BufferedImage(file.getInt("width"), file.getInt("height"), BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { color = Color.decode(file.getString("color")); fillRect(0, 0, image.width, image.height) }
    val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    exchange.responseHeaders.set("Content-Type", "image/png")
    exchange.sendResponseHeaders(200, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
}
