// Stands in for the site's API server: the feed calls (objects of the user's feed, removing them), over lenta.json.
package stubs.server

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The feed objects of every user, read from lenta.json on the first feed call; a removed one has "garbage": 1. */
private fun feed(call: Call): List<JSONObject> = (call.server.data.optJSONObject("lenta")
    ?: JSONObject(File("stubs/server/lenta.json").readText().replace("{host}", call.server.host)).also { call.server.data.put("lenta", it) })
    .getJSONArray("objects").objects().filter { it.getInt("owner") == call.session!!.user.getJSONObject("attributes").getInt("nid") }

private fun wire(item: JSONObject) = JSONObject(item.toString()).apply { remove("owner") }

private fun me(call: Call) = call.session!!.user.getJSONObject("attributes").getInt("nid")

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
        val shown = feed(call).filter { it.optInt("garbage") == 0 && subscribed(call, it) && (aid == null || it.getInt("author_id") == aid && it.getString("author_type") == call.param("At")) }
            .sortedByDescending { it.getInt("sort_value") }
        val reply = JSONObject().put("count", shown.size)
            .put("objects", JSONArray(shown.drop(call.param("O")!!.toInt()).take(call.param("L")!!.toInt()).map { wire(it) }))
        shown.firstOrNull()?.takeIf { aid != null }?.let { reply.put("author", JSONObject().put("author_id", aid).put("author_type", it.getInt("author_type"))
            .put("name", it.getString("real_author_name"))) }
        reply
    },
    "lenta/getObjectsByIds" to Route(auth = true) { call ->
        val ids = call.params["oids"].orEmpty()
        JSONObject().put("objects", JSONArray(feed(call).filter { it.getInt("id").toString() in ids && subscribed(call, it) }.map { wire(it) }))
    },
    // Oid removes one object (Cancel=1 brings it back), Sure=1 clears the whole feed
    "lenta/objectDelete" to Route(ck = true) { call ->
        if (call.param("Sure") == "1") feed(call).forEach { it.put("garbage", 1) }
        else {
            val item = feed(call).firstOrNull { it.getInt("id").toString() == call.param("Oid") } ?: throw ApiError(20)
            item.put("garbage", if (call.param("Cancel") == "1") 0 else 1)
        }
        JSONObject()
    },
    "lenta/getAuthors" to Route(auth = true) { call ->
        feed(call)
        val list = subscriptions(call).filter { it.getInt("owner") == me(call) && inList(it, call.param("List")?.toInt() ?: 0) }.reversed()
        JSONObject().put("subscriptions_cnt", list.size).put("authors_list", JSONArray(list.drop(call.param("O")!!.toInt()).take(call.param("L")!!.toInt()).map {
            wire(it).apply { remove("types"); put("sure_delete_subscr_message", "Отписаться от «${it.getString("name")}»?") }
        }))
    },
    "lenta/authorDelete" to Route(ck = true) { call ->
        feed(call)
        val sub = subscription(call, call.param("Aid")?.toInt(), call.param("At")?.toInt()) ?: throw ApiError(20)
        val list = call.server.data.getJSONObject("lenta").getJSONArray("subscriptions")
        list.remove(list.objects().indexOf(sub))
        JSONObject().put("readersCnt", readersCnt(call, sub.getInt("author_id"), sub.getInt("author_type"))).put("sortsEnabled", 1)
    },
    // A user author (At 11) of the site, or one that the feed knows; every event type of it at first
    "lenta/authorAdd" to Route(ck = true) { call ->
        feed(call)
        val aid = call.param("Aid")!!.toInt()
        val at = call.param("At")!!.toInt()
        if (subscription(call, aid, at) == null) {
            val name = call.server.data.getJSONArray("users").objects().map { it.getJSONObject("attributes") }.firstOrNull { at == 11 && it.getInt("nid") == aid }?.getString("name")
                ?: call.server.data.getJSONObject("lenta").getJSONArray("objects").objects().firstOrNull { it.getInt("author_id") == aid && it.getInt("author_type") == at }?.getString("real_author_name")
                ?: throw ApiError(20)
            val list = call.server.data.getJSONObject("lenta").getJSONArray("subscriptions")
            list.put(JSONObject().put("owner", me(call)).put("nid", list.objects().maxOf { it.getInt("nid") } + 1).put("author_type", at)
                .put("author_id", aid).put("name", name).put("types", JSONArray(eventTypes.keys)))
        }
        JSONObject().put("readersCnt", readersCnt(call, aid, at))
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
