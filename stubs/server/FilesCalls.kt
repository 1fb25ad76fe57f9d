// Stands in for the site's API server: the file calls of the file page and the picture viewer (page,
// lists of a dir, action bar info) over files.json, uploads, and the pictures themselves, drawn as PNG.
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

fun StandInServer.file(nid: Int?) = files.getJSONArray("files").objects().firstOrNull { it.getInt("nid") == nid }
    ?: throw ApiError(9002)

/** The files of a dir with one of the types, in the dir's order. */
private fun StandInServer.dirFiles(dir: Int, types: List<Int>) =
    files.getJSONArray("files").objects().filter { it.getInt("dir") == dir && it.getInt("type") in types }

private fun StandInServer.pageUrl(file: JSONObject) = "https://$host/files/view/${file.getInt("nid")}/"

/** A file as lists, previews and attachments give it; a picture with its links and size. */
fun StandInServer.widget(file: JSONObject): JSONObject {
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
)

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
