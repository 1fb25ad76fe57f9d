// Stands in for the site's API server: the paid services (the coin balance, turning ads off for coins,
// verifying a store purchase). The store itself is not reached: a purchase token is taken as the store
// hands it over, credited once and refused when it comes again.
package stubs.server

import org.json.JSONArray
import org.json.JSONObject

/** Ads-off periods: value (days) to price in coins. */
private val offtimes = linkedMapOf(1 to 5, 7 to 20, 30 to 60)

private fun Call.user() = session!!.user

private fun coins(user: JSONObject) = user.optJSONObject("cash") ?: JSONObject().put("money", 0).put("bonus", 0).also { user.put("cash", it) }

/** The tokens that were credited already, on the server's state. */
private fun credited(call: Call) = call.server.data.optJSONArray("purchaseTokens") ?: JSONArray().also { call.server.data.put("purchaseTokens", it) }

val servicesRoutes = mapOf(
    "services/getAdsOffInfo" to Route(auth = true) { call ->
        val cash = coins(call.user())
        JSONObject().put("cash", JSONObject().put("money", cash.getInt("money").toString()).put("bonus", cash.getInt("bonus").toString()))
            .put("offtime", JSONArray(offtimes.map { (days, cost) ->
                JSONObject().put("label", "$days дн.").put("cost_label", "$cost монет").put("value", days)
            }))
    },
    // Bonus coins are spent first; with too few coins nothing changes
    "services/adsOff" to Route(ck = true) { call ->
        val cost = offtimes[call.param("Offtime")?.toIntOrNull()] ?: throw ApiError(12)
        val cash = coins(call.user())
        val bonus = minOf(cash.getInt("bonus"), cost)
        if (cash.getInt("money") + bonus < cost) throw ApiError(6, JSONObject().put("error", "Недостаточно монет на счёте"))
        cash.put("bonus", cash.getInt("bonus") - bonus).put("money", cash.getInt("money") - (cost - bonus))
        call.user().getJSONObject("attributes").put("reklama_off", 1)
        JSONObject()
    },
    // Each puRchases is "coins<N>:<token>"; cancel is 0 when every one was credited now
    "services/verifyAndroidPurchase" to Route(auth = true) { call ->
        var cancel = 0
        for (purchase in call.params["purchases"].orEmpty()) {
            val (product, token) = (purchase.split(':', limit = 2) + "").let { it[0] to it[1] }
            val amount = product.removePrefix("coins").toIntOrNull()
            val tokens = credited(call)
            if (!product.startsWith("coins") || amount == null || token.isEmpty() || (0 until tokens.length()).any { tokens.getString(it) == token }) {
                cancel = 1
                continue
            }
            tokens.put(token)
            coins(call.user()).let { it.put("money", it.getInt("money") + amount) }
        }
        JSONObject().put("cancel", cancel)
    },
)
