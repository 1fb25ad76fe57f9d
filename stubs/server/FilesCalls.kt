// Stands in for the site's API server: the file calls of the file page and the picture viewer (page,
// lists of a dir, action bar info) and of the composer's picker of one's dirs, over files.json, uploads,
// the pictures themselves, drawn as PNG, and the files' downloads.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLEncoder
import java.util.WeakHashMap
import javax.imageio.ImageIO

private val stores = WeakHashMap<StandInServer, JSONObject>()

/** The files and dirs of files.json, "{host}" replaced, loaded on the first call. */
val StandInServer.files: JSONObject
    get() = synchronized(stores) {
        stores.getOrPut(this) { JSONObject(File("stubs/server/files.json").readText().replace("{host}", host)) }
    }

fun StandInServer.file(nid: Int?) = files.getJSONArray("files").objects().firstOrNull { it.getInt("nid") == nid }
    ?: throw ApiError(9002)

/** The files of a dir with one of the types, in the dir's order. */
private fun StandInServer.dirFiles(dir: Int, types: List<Int>) =
    files.getJSONArray("files").objects().filter { it.getInt("dir") == dir && it.getInt("type") in types }

private fun StandInServer.pageUrl(file: JSONObject) = "https://$host/files/view/${file.getInt("nid")}/"

/** The file's link under /files/download/, named as the file is. */
fun StandInServer.downloadUrl(file: JSONObject) = "https://$host/files/download/${file.getInt("nid")}/" +
    URLEncoder.encode("${file.getString("filename")}.${file.getString("fileext")}", "UTF-8").replace("+", "%20")

/** A file as lists, previews and attachments give it; a picture with its links and size. */
fun StandInServer.widget(file: JSONObject): JSONObject {
    val nid = file.getInt("nid")
    val widget = JSONObject().put("nid", nid).put("type", file.getInt("type")).put("extType", file.getInt("type"))
        .put("filename", file.getString("filename")).put("fileext", file.getString("fileext")).put("URL", pageUrl(file))
        .put("commentsCnt", file.getInt("comments")).put("likesCnt", file.getInt("likes")).put("hidden", 0)
    if (file.has("width")) {
        widget.put("link", "https://$host/i/files/$nid.png").put("previewURL", "https://$host/i/files/$nid.png")
            .put("size", JSONObject().put("width", file.getInt("width")).put("height", file.getInt("height")))
            .put("thumbLink", "https://$host/i/files/$nid.png").put("width", file.getInt("width")).put("height", file.getInt("height"))
            .put("downloadLink", downloadUrl(file))
    }
    // a video and a music file with their sources, as players and the viewers read them
    when (file.getInt("type")) {
        25 -> widget.put("videoRes", JSONArray().put(JSONObject().put("res", 360).put("converted", 1).put("link", "https://$host/i/files/$nid.mp4")))
        6 -> widget.put("playURL", trackUrl(file)).put("artist", file.optString("artist")).put("duration", file.optInt("duration"))
    }
    if (file.getInt("type") in listOf(6, 25)) widget.put("title", file.getString("filename")).put("durationValue", file.optLong("duration"))
    return widget
}

/** The caller's hidden files: "hidden" lists the users who hid each. */
private fun Call.hidden(file: JSONObject) = session != null && file.optJSONArray("hidden")?.ints()?.contains(session.user.getJSONObject("attributes").getInt("nid")) == true

/** Hides (on) or reveals the file Fi for the caller. */
private fun Call.hide(on: Boolean): JSONObject {
    val file = server.file(param("Fi")?.toInt())
    val me = session!!.user.getJSONObject("attributes").getInt("nid")
    file.put("hidden", JSONArray((file.optJSONArray("hidden")?.ints() ?: emptyList()).filter { it != me } + if (on) listOf(me) else emptyList()))
    return JSONObject()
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
                .put("url", server.downloadUrl(file)).put("text", "Скачать (${file.getString("weight")})")))
            .put("sliderW", JSONObject().put("count", list.size).put("sn", i + 1)
                .put("prevURL", server.pageUrl(list[(i + list.size - 1) % list.size])).put("nextURL", server.pageUrl(list[(i + 1) % list.size]))
                .put("api_params", JSONObject().put("Dir", dir.getInt("nid")).put("TyPes", file.getInt("type"))))
        val hidden = if (call.hidden(file)) 1 else 0
        if (file.has("width")) page.put("preview", server.widget(file).put("hidden", hidden))
        if (file.getInt("type") in listOf(6, 25)) page.put("player", server.widget(file).put("hidden", hidden))
        // the owner may edit the file and put it in the shared zone, others save it to their own files
        val me = call.session?.user?.getJSONObject("attributes")?.getInt("nid")
        val links = JSONObject().put("share_link", server.pageUrl(file))
        if (me == owner.getInt("nid")) links.put("edit_link", "https://${server.host}/files/edit/${file.getInt("nid")}/")
        else if (me != null) links.put("save_link", "https://${server.host}/files/copy2me/${file.getInt("nid")}/")
        val zoneDirs = call.zoneDirsOf(file.getInt("nid"))
        page.put("shZDirs", zoneDirs)
        if (me == owner.getInt("nid") && zoneDirs.length() == 0) {
            page.put("addShZDirLink", JSONObject().put("url", "https://${server.host}/sz/add/?Fi=${file.getInt("nid")}").put("text", "Добавить"))
        }
        call.withFileExtras(file, page).also { page.getJSONObject("actionBar").put("links", links) }
    },
    // A page (O, L) of the files of Dir whose type is one of TyPes; Single=1: the file IdS of the Type alone, its preview holding its player
    "files/getFiles" to Route { call ->
        if (call.param("Single") == "1") {
            val file = call.server.file(call.param("IdS")?.toInt()).takeIf { it.getInt("type").toString() == call.param("Type") }
            val widgets = listOfNotNull(file).map { call.server.widget(it) }
                .map { JSONObject(it.toString()).put("preview", JSONObject().put("previewURL", it.optString("previewURL")).put("player", it)) }
            return@Route JSONObject().put("widgets", JSONArray(widgets))
        }
        val list = call.server.dirFiles(call.param("Dir")!!.toInt(), call.param("TyPes")!!.split(',').map { it.toInt() })
        val page = list.drop(call.param("O")!!.toInt()).take(call.param("L")!!.toInt())
        JSONObject().put("count", list.size).put("widgets", JSONArray(page.map { call.server.widget(it) }))
    },
    // The picker's page P of the caller's dir Dir (none: the top of their dirs): its dirs, then its files of the type Ft;
    // filesCnt counts both, as the picker pages through them
    "files/select" to Route(auth = true) { call ->
        val me = call.session!!.user.getJSONObject("attributes").getInt("nid")
        val dir = call.param("Dir")?.toInt() ?: 0
        val type = call.param("Ft")!!.toInt()
        val mine = call.server.files.getJSONArray("dirs").objects().filter { it.getInt("owner") == me }
        if (dir != 0 && mine.none { it.getInt("nid") == dir }) throw ApiError(9001)
        // a dir is laid out as the files of the type are (a grid cell for pictures and videos, a row for the others)
        val dirs = mine.filter { it.optInt("parent") == dir }.map {
            JSONObject().put("nid", it.getInt("nid")).put("name", it.getString("name")).put("uri", it.getString("url"))
                .put("count", call.server.dirFiles(it.getInt("nid"), listOf(type)).size).put("type", type)
        }
        // the top holds only dirs
        val files = call.server.dirFiles(dir, listOf(type)).filter { dir != 0 }.map { file ->
            call.server.widget(file).put("weight", file.getString("weight")).also { w ->
                if (file.has("width")) w.put("ratio", file.getDouble("width") / file.getInt("height"))
                w.put("preview", JSONObject(w.toString()))
            }
        }
        val page = (dirs + files).drop((call.param("P")!!.toInt() - 1) * 30).take(30)
        JSONObject().put("filesCnt", dirs.size + files.size).put("select_widget", JSONObject().put("listingW", JSONObject()
            .put("dirs", JSONArray(page.filter { !it.has("filename") })).put("files", JSONArray(page.filter { it.has("filename") }))))
    },
    "files/hideFile" to Route(ck = true) { call -> call.hide(true) },
    "files/revealFile" to Route(ck = true) { call -> call.hide(false) },
    // Where a file of type Type is uploaded: this server's upload call, which keeps it
    "files/getUploadInfo" to Route(auth = true) { call ->
        JSONObject().put("url", "https://${call.server.host}/api/files/upload/?Type=${call.param("Type")!!.toInt()}")
    },
    // The multipart POST of myFile: the file is kept (a picture with its size when its bytes are one) and comes back as an attachment
    "files/upload" to Route(auth = true) { call ->
        val bytes = call.param("myFile")?.toByteArray(Charsets.ISO_8859_1) ?: throw ApiError(5)
        val name = java.net.URLDecoder.decode(call.param("myFile.filename").orEmpty().ifEmpty { "file" }, Charsets.UTF_8) // the app sends it URL-encoded
        val type = call.param("Type")!!.toInt()
        val files = call.server.files.getJSONArray("files")
        val file = JSONObject().put("nid", files.objects().maxOf { it.getInt("nid") } + 1).put("type", type).put("dir", call.param("dir")?.toInt() ?: 0)
            .put("filename", name.substringBeforeLast('.')).put("fileext", name.substringAfterLast('.', "")).put("descr", "")
            .put("ctime", "только что").put("weight", "${(bytes.size + 1023) / 1024} КБ").put("likes", 0).put("comments", 0)
        if (type == 7) {
            val image = javax.imageio.ImageIO.read(bytes.inputStream())
            file.put("width", image?.width ?: 100).put("height", image?.height ?: 100).put("color", "#808080")
        }
        files.put(file)
        // hash: the app's mark of the upload, which the attachment carries back
        JSONObject().put("data", call.server.widget(file).put("name", name).put("hash", call.param("hash")?.toInt() ?: 0))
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

/** GET /i/files/<nid>.png: the picture in its size and colour; GET /i/menu/<id>.png: a side-menu link's icon. */
fun StandInServer.servePicture(exchange: HttpExchange) {
    val file = files.getJSONArray("files").objects().firstOrNull {
        exchange.requestURI.path == "/i/files/${it.getInt("nid")}.png" && it.has("width")
    } ?: menuIcon(exchange.requestURI.path)
    if (file == null) {
        exchange.sendResponseHeaders(404, -1)
        exchange.close()
        return
    }
    val bytes = picture(file)
    exchange.responseHeaders.set("Content-Type", "image/png")
    exchange.sendResponseHeaders(200, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
}

private fun picture(file: JSONObject): ByteArray {
    val image = BufferedImage(file.getInt("width"), file.getInt("height"), BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { color = Color.decode(file.getString("color")); fillRect(0, 0, image.width, image.height) }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

/** A second of silence as MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz): 38 frames of 417 bytes. */
private fun silence() = ByteArray(38 * 417).also { bytes ->
    for (frame in 0 until 38) byteArrayOf(-1, -5, -112, 100).copyInto(bytes, frame * 417)
}

/**
 * GET or HEAD /files/download/<nid>/<name>: the file's bytes, typed by what the file is, whatever name the
 * link gives it; a picture as PNG, music as MP3, other files as their text.
 */
fun StandInServer.serveDownload(exchange: HttpExchange) {
    val nid = Regex("^/files/download/(\\d+)/").find(exchange.requestURI.path)?.groupValues?.get(1)?.toInt()
    val file = files.getJSONArray("files").objects().firstOrNull { it.getInt("nid") == nid }
    if (file == null) {
        exchange.sendResponseHeaders(404, -1)
        exchange.close()
        return
    }
    val (type, bytes) = when {
        file.has("width") -> "image/png" to picture(file)
        file.getString("fileext") == "mp3" -> "audio/mpeg" to silence()
        else -> "text/plain" to "${file.getString("filename")}\n${file.getString("descr")}\n".toByteArray()
    }
    exchange.responseHeaders.set("Content-Type", type)
    if (exchange.requestMethod == "HEAD") {
        exchange.sendResponseHeaders(200, -1)
        exchange.close()
        return
    }
    exchange.sendResponseHeaders(200, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
}
