// Stands in for the site's API server: comments on files, likes and dislikes, complaints, over
// comments.json and the files of files.json (their like and comment counts).
package stubs.server

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.WeakHashMap

private val stores = WeakHashMap<StandInServer, JSONObject>()

/** The comments, reasons, votes ("<Ot>_<Oid>" -> user nid -> 1 or -1) and complaints of comments.json. */
val StandInServer.comments: JSONObject
    get() = synchronized(stores) { stores.getOrPut(this) { JSONObject(File("stubs/server/comments.json").readText()) } }

/** The comment type of each file type. */
private val commentTypes = mapOf(5 to 42, 6 to 43, 7 to 44, 25 to 45)

private fun Call.user() = session!!.user.getJSONObject("attributes")

private fun StandInServer.file(nid: Int) = files.getJSONArray("files").objects().firstOrNull { it.getInt("nid") == nid }
    ?: throw ApiError(20)

/** The comments on an object that are not deleted; root 0 gives the top level, else the replies under that comment. */
private fun StandInServer.commentsOf(type: Int, id: Int, root: Int? = null) =
    comments.getJSONArray("comments").objects().filter { it.getInt("type") == type && it.getInt("object") == id && it.optInt("deleted") == 0
        && (root == null || it.optInt("parent") == root) }

private fun StandInServer.comment(id: Int) = comments.getJSONArray("comments").objects().firstOrNull { it.getInt("id") == id } ?: throw ApiError(20)

private fun StandInServer.userOf(nid: Int) = data.getJSONArray("users").objects().map { it.getJSONObject("attributes") }.first { it.getInt("nid") == nid }

/** The author of a comment and the owner of the file under it may delete and restore it. */
private fun Call.mayDelete(comment: JSONObject) = session != null && user().getInt("nid").let { me ->
    me == comment.getInt("user") || server.files.getJSONArray("dirs").objects()
        .first { it.getInt("nid") == server.file(comment.getInt("object")).getInt("dir") }.getInt("owner") == me }

/** A comment as lists give it: its links for the caller, the reply it answers, and a root's replies in sub_comments. */
private fun Call.commentWidget(comment: JSONObject): JSONObject {
    val user = server.userOf(comment.getInt("user"))
    val url = "https://${server.host}/files/view/${comment.getInt("object")}/?comment=${comment.getInt("id")}"
    val links = JSONObject().put("comment_link", url)
    if (mayDelete(comment)) links.put("delete_link", "https://${server.host}/comments/delete/${comment.getInt("id")}/")
    val widget = JSONObject().put("comment_id", comment.getInt("id")).put("comment_type", comment.getInt("type"))
        .put("text", comment.getString("text")).put("date", comment.getString("date")).put("ctime_unix", comment.getLong("ctime"))
        .put("url", url).put("links", links)
        .put("user", JSONObject().put("id", user.getInt("nid")).put("name", user.getString("name"))
            .put("siteLink", server.data.getJSONObject("info").getString("mysiteUrl").replace("NAME_STUB", user.getString("name"))))
    comment.optJSONArray("files")?.takeIf { it.length() > 0 }?.let { files ->
        widget.put("attaches_widgets", JSONObject().put("attaches", JSONArray(files.ints().map { server.widget(server.file(it)) })))
    }
    if (comment.has("reply")) {
        val reply = server.comment(comment.getInt("reply"))
        widget.put("reply_comment_id", reply.getInt("id")).put("reply_user_name", server.userOf(reply.getInt("user")).getString("name"))
            .put("reply_comment_text", reply.getString("text"))
    }
    if (comment.optInt("parent") == 0) {
        val replies = server.commentsOf(comment.getInt("type"), comment.getInt("object"), comment.getInt("id"))
        widget.put("sub_comments", JSONObject().put("cnt", replies.size).put("list", JSONArray(replies.take(1).map { commentWidget(it) })))
    }
    return widget
}

/** The object's comment count, kept on the file, as delete and restore answer it. */
private fun Call.countOf(comment: JSONObject): JSONObject {
    val cnt = server.commentsOf(comment.getInt("type"), comment.getInt("object")).size
    server.file(comment.getInt("object")).put("comments", cnt)
    return JSONObject().put("cnt", cnt)
}

/** The caller's vote on an object: 1, -1 or 0. */
private fun Call.vote(type: Int, id: Int) =
    server.comments.getJSONObject("votes").optJSONObject("${type}_$id")?.optInt("${user().getInt("nid")}") ?: 0

/** The file page's additions: the action bar with the caller's vote, and the type of the file's comments. */
fun Call.withFileExtras(file: JSONObject, page: JSONObject): JSONObject {
    val type = file.getInt("type")
    val vote = if (session == null) 0 else vote(type, file.getInt("nid"))
    // Any file can be shared, and someone else's file saved to one's collections
    val own = server.files.getJSONArray("dirs").objects().first { it.getInt("nid") == file.getInt("dir") }.getInt("owner") == session?.user?.getJSONObject("attributes")?.getInt("nid")
    val links = if (session == null || own) JSONObject() else JSONObject().put("save_link", "https://${server.host}/files/copy2me/${file.getInt("nid")}/")
    page.put("actionBar", JSONObject().put("links", links.put("share_link", page.getString("URL")))
        .put("object", JSONObject().put("id", file.getInt("nid")).put("type", type).put("extType", type).put("url", page.getString("URL")))
        .put("widgets", JSONObject().put("like", JSONObject().put("voted", if (vote > 0) 1 else 0))
            .put("dislike", JSONObject().put("voted", if (vote < 0) 1 else 0))))
    page.put("actionBarInfo", JSONObject().put("info", JSONObject().put("voteup", JSONObject().put("cnt", file.getInt("likes")))
        .put("votedown", JSONObject().put("cnt", file.optInt("dislikes")))))
    return JSONObject().put("widget", page).put("deferredCommentsType", commentTypes[type])
}

/** Sets the caller's vote on a file (0 takes it back) and moves the file's counts with it. */
private fun Call.setVote(vote: Int): JSONObject {
    val type = param("Ot")!!.toInt()
    val file = server.file(param("Oid")!!.toInt())
    val dir = server.files.getJSONArray("dirs").objects().first { it.getInt("nid") == file.getInt("dir") }
    if (dir.getInt("owner") == user().getInt("nid")) throw ApiError(21)
    val votes = server.comments.getJSONObject("votes")
    val mine = votes.optJSONObject("${type}_${file.getInt("nid")}") ?: JSONObject().also { votes.put("${type}_${file.getInt("nid")}", it) }
    val old = vote(type, file.getInt("nid"))
    file.put("likes", file.getInt("likes") - (if (old > 0) 1 else 0) + (if (vote > 0) 1 else 0))
    file.put("dislikes", file.optInt("dislikes") - (if (old < 0) 1 else 0) + (if (vote < 0) 1 else 0))
    mine.put("${user().getInt("nid")}", vote)
    return JSONObject()
}

val commentsRoutes = mapOf(
    // The comments of the file at url, a page (O, L) of them, or those with the ids IdS; Root_id gives the replies under that comment
    "comments/getContainer" to Route { call ->
        val type = call.param("Type")!!.toInt()
        val nid = Regex("/files/view/(\\d+)/").find(call.param("url") ?: "")?.groupValues?.get(1)?.toInt() ?: throw ApiError(20)
        val file = call.server.file(nid)
        val all = call.server.commentsOf(type, file.getInt("nid"))
        val root = call.param("Root_id")?.toInt() ?: 0
        val level = call.server.commentsOf(type, file.getInt("nid"), root)
        val ids = call.params["ids"]?.map { it.toInt() }
        val list = if (ids != null) all.filter { it.getInt("id") in ids }
            else level.drop(call.param("O")!!.toInt()).take(call.param("L")!!.toInt())
        val reply = JSONObject().put("comments", JSONObject().put("commentsCnt", all.size)
                .put("comments_list", JSONArray(list.map { call.commentWidget(it) })))
            .put("comments_cnt", all.size).put("root_cnt", call.server.commentsOf(type, file.getInt("nid"), 0).size)
            .put("subscribed", if (call.session != null && call.subscribed(file.getInt("type"), file.getInt("nid"))) 1 else 0)
        if (root != 0) reply.put("level_cnt", level.size)
        reply
    },
    // A new comment (Com) on the object Id, a reply (Cr) that goes under the top comment of its thread, or a new text (Ec) for the caller's own
    "comments/add" to Route(ck = true) { call ->
        val type = call.param("Type")!!.toInt()
        val id = call.param("Id")!!.toInt()
        call.server.file(id)
        val text = call.param("comment")?.trim() ?: ""
        // atT: the attached files, <id>_<type>
        val files = JSONArray(call.params["att"].orEmpty().map { call.server.file(it.substringBefore('_').toInt()).getInt("nid") })
        if (text.isEmpty() && files.length() == 0) throw ApiError(5)
        val list = call.server.comments.getJSONArray("comments")
        val replyTo = call.param("Cr")?.let { call.server.comment(it.toInt()) }
        val comment = call.param("Ec")?.let { ec ->
            list.objects().firstOrNull { it.getInt("id") == ec.toInt() && it.getInt("user") == call.user().getInt("nid") }
                ?.put("text", text) ?: throw ApiError(20)
        } ?: JSONObject().put("id", list.objects().maxOf { it.getInt("id") } + 1).put("type", type).put("object", id)
            .put("user", call.user().getInt("nid")).put("text", text).put("date", "только что")
            .put("ctime", System.currentTimeMillis() / 1000).also { list.put(it) }
        comment.put("files", files)
        if (replyTo != null && call.param("Ec") == null) {
            comment.put("reply", replyTo.getInt("id")).put("parent", replyTo.optInt("parent").takeIf { it != 0 } ?: replyTo.getInt("id"))
        }
        call.countOf(comment).put("widget", call.commentWidget(comment)).put("root_id", comment.optInt("parent"))
    },
    // The comment of the delete_link url, or Dc; it stays stored, so that uobj/restore can bring it back
    "comments/delete" to Route(ck = true) { call ->
        val id = call.param("Dc") ?: Regex("/comments/delete/(\\d+)/").find(call.param("url") ?: "")?.groupValues?.get(1)
        val comment = call.server.comment(id?.toInt() ?: throw ApiError(20))
        if (!call.mayDelete(comment)) throw ApiError(11)
        comment.put("deleted", 1)
        call.countOf(comment)
    },
    // Ot is the comment's type, Oid the comment
    "uobj/uobj/restore" to Route(ck = true) { call ->
        val comment = call.server.comment(call.param("Oid")!!.toInt())
        if (comment.getInt("type") != call.param("Ot")!!.toInt() || !call.mayDelete(comment)) throw ApiError(11)
        comment.put("deleted", 0)
        call.countOf(comment)
    },
    "voting/like" to Route(ck = true) { call -> call.setVote(if (call.param("Down") == "1") -1 else 1) },
    "voting/delete" to Route(ck = true) { call -> call.setVote(0) },
    "complaints/getReasonList" to Route { call -> JSONObject().put("reasons", call.server.comments.getJSONArray("reasons")) },
    // Reason must be one of the list's
    "complaints/fileComplain" to Route(auth = true) { call ->
        val reason = call.param("Reason")!!.toInt()
        if (call.server.comments.getJSONArray("reasons").objects().none { it.getInt("id") == reason }) throw ApiError(12)
        call.server.comments.getJSONArray("complaints").put(JSONObject().put("type", call.param("Type")!!.toInt())
            .put("id", call.server.file(call.param("Id")!!.toInt()).getInt("nid")).put("reason", reason)
            .put("descr", call.param("descrR") ?: "").put("user", call.user().getInt("nid")))
        JSONObject()
    },
    // A complaint about a comment (Ot a comment type, Oid the comment)
    "complaints/spamComplain" to Route(ck = true) { call ->
        val comment = call.server.comment(call.param("Oid")!!.toInt())
        if (comment.getInt("type") != call.param("Ot")!!.toInt()) throw ApiError(20)
        call.server.comments.getJSONArray("complaints").put(JSONObject().put("type", comment.getInt("type"))
            .put("id", comment.getInt("id")).put("user", call.user().getInt("nid")))
        JSONObject()
    },
)
