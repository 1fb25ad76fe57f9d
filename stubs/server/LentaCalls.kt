// Stands in for the site's API server: the feed calls (objects of the user's feed, removing them), over lenta.json.
package stubs.server

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The feed objects of every user, read from lenta.json on the first feed call; a removed one has "garbage": 1. */
private fun feed(call: Call): List<JSONObject> = (call.server.data.optJSONObject("lenta")
    ?: JSONObject(File("stubs/server/lenta.json").readText().replace("{host}", call.server.host)).also { call.server.data.put("lenta", it) })
    .getJSONArray("objects").objects().filter { it.getInt("owner") == call.session!!.user.getJSONObject("attributes").getInt("nid") }

/** The lenta data: "objects" of every user's feed, "blocked" authors of each user. */
private fun lenta(call: Call): JSONObject = call.server.data.optJSONObject("lenta")
    ?: JSONObject(File("stubs/server/lenta.json").readText().replace("{host}", call.server.host)).also { call.server.data.put("lenta", it) }

private fun me(call: Call) = call.session!!.user.getJSONObject("attributes").getInt("nid")

private fun blocked(call: Call) = lenta(call).getJSONArray("blocked").objects().filter { it.getInt("owner") == me(call) }

private fun isBlocked(call: Call, item: JSONObject) =
    blocked(call).any { it.getInt("author_id") == item.getInt("real_author_id") && it.getInt("author_type") == item.getInt("real_author_type") }

/** An object shows its first item; the rest come with lenta/getItems through its more link. */
private fun wire(item: JSONObject) = JSONObject(item.toString()).apply {
    remove("owner")
    val items = getJSONArray("items")
    if (items.length() > 1) {
        put("items", JSONArray().put(items.get(0)))
        put("more_items_link", JSONObject().put("url", "").put("text", "Ещё ${items.length() - 1}"))
    }
}

private fun Call.author() = param("Aid")!!.toInt() to param("At")!!.toInt()

private fun subscriptions(call: Call) = call.server.data.getJSONObject("lenta").getJSONArray("subscriptions").objects()

/** The caller's subscription to the author At/Aid, whose types are the event types that the feed shows of it. */
private fun subscription(call: Call, aid: Int?, at: Int?) =
    subscriptions(call).firstOrNull { it.getInt("owner") == me(call) && it.getInt("author_id") == aid && it.getInt("author_type") == at }

/** The feed shows what the caller's subscriptions let through. */
private fun subscribed(call: Call, item: JSONObject) =
    subscription(call, item.getInt("author_id"), item.getInt("author_type"))?.let { item.getInt("event_type") in types(it) } == true

private fun types(sub: JSONObject) = sub.getJSONArray("types").let { t -> (0 until t.length()).map { t.getInt(it) } }

/** The event types a subscription can let through, with their names in the settings form. */
private val eventTypes = linkedMapOf(128 to "Записи в дневнике", 524288 to "Фотографии", 32768 to "Файлы", 65536 to "Музыка")

/** Subscription lists: 0 all, 1 collections, else an author type. */
private fun inList(sub: JSONObject, list: Int) = list == 0 || sub.getInt("author_type") == list ||
    list == 1 && sub.getInt("author_type") in listOf(1, 2, 3, 24)

private fun readersCnt(call: Call, aid: Int, at: Int) =
    subscriptions(call).count { it.getInt("author_id") == aid && it.getInt("author_type") == at }.toString()

val lentaRoutes = mapOf(
    // The feed, newest first; Aid and At give one author's part of it
    "lenta/getObjects" to Route(auth = true) { call ->
        val aid = call.param("Aid")?.toInt()
        val shown = feed(call).filter { it.optInt("garbage") == 0 && !isBlocked(call, it) && subscribed(call, it) && (aid == null || it.getInt("author_id") == aid && it.getString("author_type") == call.param("At")) }
            .sortedByDescending { if (aid == null && call.param("Sort") == "2") it.getInt("rating") else it.getInt("sort_value") }
        // The general feed sorts all / best (Sort=2: by rating)
        val reply = JSONObject().put("count", shown.size).put("sortsEnabled", if (aid == null) 1 else 0).put("haveBlockedAuthors", if (blocked(call).isEmpty()) 0 else 1)
            .put("objects", JSONArray(shown.drop(call.param("O")!!.toInt()).take(call.param("L")!!.toInt()).map { wire(it) }
                .onEach { if (aid == null && call.param("Sort") == "2") it.put("sort_value", it.getInt("rating")) }))
        shown.firstOrNull()?.takeIf { aid != null }?.let { reply.put("author", JSONObject().put("author_id", aid).put("author_type", it.getInt("author_type"))
            .put("name", it.getString("real_author_name"))) }
        reply
    },
    "lenta/getObjectsByIds" to Route(auth = true) { call ->
        val ids = call.params["oids"].orEmpty()
        JSONObject().put("objects", JSONArray(feed(call).filter { it.getInt("id").toString() in ids && subscribed(call, it) }.map { wire(it) }))
    },
    // The feed's newest object, as the "popular in your feed" notification shows it
    "lenta/getObjectForNotification" to Route(auth = true) { call ->
        val item = feed(call).filter { it.optInt("garbage") == 0 }.maxByOrNull { it.getInt("sort_value") }?.getJSONArray("items")?.getJSONObject(0)
        val objects = JSONArray()
        item?.let { objects.put(JSONObject().put("header", it.getString("header")).put("body", it.getString("subject")).put("image", "")) }
        JSONObject().put("objects", objects).put("url", item?.getString("readUrl") ?: "").put("no_big_picture", false)
    },
    // Oid removes one object (Cancel=1 brings it back) and offers to unsubscribe from or block its author; Sure=1 clears the whole feed
    "lenta/objectDelete" to Route(ck = true) { call ->
        if (call.param("Sure") == "1") feed(call).forEach { it.put("garbage", 1) }
        else {
            val item = feed(call).firstOrNull { it.getInt("id").toString() == call.param("Oid") } ?: throw ApiError(20)
            item.put("garbage", if (call.param("Cancel") == "1") 0 else 1)
            val name = item.getString("real_author_name")
            return@Route JSONObject().put("delete_subscr_message", "Отписаться от $name").put("sure_delete_subscr_message", "Отписаться от $name?")
                .put("author_block_link", JSONObject().put("url", "").put("text", name))
        }
        JSONObject()
    },
    // The rest of an object's items from offset O
    "lenta/getItems" to Route(auth = true) { call ->
        val item = feed(call).firstOrNull { it.getInt("id").toString() == call.param("Oid") } ?: throw ApiError(20)
        val rest = item.getJSONArray("items").objects().drop(call.param("O")?.toInt() ?: 0)
        JSONObject().put("items", JSONObject().put("list", JSONArray(rest)).put("tile", JSONArray()))
    },
    // A blocked author's objects stay out of the user's feed; the list links the author's page
    "lenta/authorBlock" to Route(ck = true) { call ->
        val (aid, at) = call.author()
        val item = feed(call).firstOrNull { it.getInt("real_author_id") == aid && it.getInt("real_author_type") == at } ?: throw ApiError(20)
        if (!isBlocked(call, item)) lenta(call).getJSONArray("blocked").put(JSONObject().put("owner", me(call)).put("nid", aid)
            .put("author_id", aid).put("author_type", at).put("name", item.getString("real_author_name"))
            .put(if (at == 10) "comm_link" else "mysiteURL", item.getJSONObject("author_widget").getString("siteLink")))
        JSONObject()
    },
    "lenta/authorBlockDelete" to Route(ck = true) { call ->
        val (aid, at) = call.author()
        val all = lenta(call).getJSONArray("blocked")
        for (i in all.length() - 1 downTo 0) all.getJSONObject(i).let {
            if (it.getInt("owner") == me(call) && it.getInt("author_id") == aid && it.getInt("author_type") == at) all.remove(i)
        }
        JSONObject()
    },
    "lenta/getBlockedAuthors" to Route(auth = true) { call ->
        val list = blocked(call)
        JSONObject().put("cnt", list.size).put("authors", JSONArray(list.drop(call.param("O")?.toInt() ?: 0).take(call.param("L")?.toInt() ?: 10)
            .map { JSONObject(it.toString()).apply { remove("owner") } }))
    },
    "lenta/getAuthors" to Route(auth = true) { call ->
        feed(call)
        val list = subscriptions(call).filter { it.getInt("owner") == me(call) && inList(it, call.param("List")?.toInt() ?: 0) }.reversed()
        JSONObject().put("subscriptions_cnt", list.size).put("authors_list", JSONArray(list.drop(call.param("O")!!.toInt()).take(call.param("L")!!.toInt()).map {
            JSONObject(it.toString()).apply { remove("owner"); remove("types"); put("sure_delete_subscr_message", "Отписаться от «${it.getString("name")}»?") }
        }))
    },
    // Unsubscribing ends the subscription and drops the author's objects from the feed; At 39 is a shared zone dir, which loses a follower too
    "lenta/authorDelete" to Route(ck = true) { call ->
        val readers = if (call.param("At") == "39") call.followDir(call.param("Aid")!!.toInt(), false) else null
        feed(call)
        val (aid, at) = call.author()
        val sub = subscription(call, aid, at) ?: throw ApiError(20)
        val list = lenta(call).getJSONArray("subscriptions")
        list.remove(list.objects().indexOf(sub))
        val all = lenta(call).getJSONArray("objects")
        for (i in all.length() - 1 downTo 0) all.getJSONObject(i).let {
            if (it.getInt("owner") == me(call) && it.getInt("author_id") == aid && it.getInt("author_type") == at) all.remove(i)
        }
        JSONObject().put("readersCnt", readers ?: readersCnt(call, aid, at)).put("sortsEnabled", 1)
    },
    // A user author (At 11) of the site, or one that the feed knows; every event type of it at first. At 39 is a shared zone dir, which gains a follower too
    "lenta/authorAdd" to Route(ck = true) { call ->
        val readers = if (call.param("At") == "39") call.followDir(call.param("Aid")!!.toInt(), true) else null
        feed(call)
        val aid = call.param("Aid")!!.toInt()
        val at = call.param("At")!!.toInt()
        if (subscription(call, aid, at) == null) {
            val name = call.server.data.getJSONArray("users").objects().map { it.getJSONObject("attributes") }.firstOrNull { at == 11 && it.getInt("nid") == aid }?.getString("name")
                ?: call.server.data.getJSONObject("lenta").getJSONArray("objects").objects().firstOrNull { it.getInt("author_id") == aid && it.getInt("author_type") == at }?.getString("real_author_name")
                ?: if (at == 39) dir(call, aid).getString("name") else throw ApiError(20)
            val list = call.server.data.getJSONObject("lenta").getJSONArray("subscriptions")
            list.put(JSONObject().put("owner", me(call)).put("nid", list.objects().maxOf { it.getInt("nid") } + 1).put("author_type", at)
                .put("author_id", aid).put("name", name).put("types", JSONArray(eventTypes.keys)))
        }
        JSONObject().put("readersCnt", readers ?: readersCnt(call, aid, at))
    },
    "lenta/getSettingsForm" to Route(ck = true) { call ->
        feed(call)
        val types = types(subscription(call, call.param("Aid")?.toInt(), call.param("At")?.toInt()) ?: throw ApiError(20))
        JSONObject().put("needDeleteButton", 1).put("form", JSONObject().put("inputs", JSONArray(eventTypes.map { (type, title) ->
            JSONObject().put("value", type).put("title", title).put("is_checked", if (type in types) 1 else 0)
        })))
    },
    // TyPes: the event types to show, one of the form's each
    "lenta/updateSettings" to Route(ck = true) { call ->
        feed(call)
        val sub = subscription(call, call.param("Aid")?.toInt(), call.param("At")?.toInt()) ?: throw ApiError(20)
        val types = call.params["types"].orEmpty().map { it.toInt() }
        if (types.any { it !in eventTypes }) throw ApiError(12)
        sub.put("types", JSONArray(types))
        JSONObject()
    },
)
