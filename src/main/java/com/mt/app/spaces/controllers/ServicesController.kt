/*
 * Keeps each Android purchase (product id plus token) in a JSON array stored in shared preferences
 * under "unverified_purchases" before asking the server to verify it. Entries are removed by token
 * only after a successful server reply. A failed request leaves them stored so that
 * retryVerification can resend all of them in one request. haveUnverifiedPurchases reports whether
 * any remain. verifyLock serializes the append and the removal, each of which reads, rewrites and
 * saves that string. The remaining methods post the ads-off and adult-confirm service requests to
 * the same API action.
 */
package com.mt.app.spaces.controllers

import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ServicesController {

    /**
     * The purchase is saved first and posted second, so it stays recorded if the request fails or
     * the process dies. On success it is removed by token. On failure the entry stays and onFail
     * runs.
     */
    fun verifyOnServer(productId: String, purchaseToken: String, onFail: Runnable) {
        // add to unverified purchases
        synchronized(verifyLock) {
            try {
                val preferences = SpacesApp.getInstance().sharedPreferences
                val unverifiedPurchases = preferences.getString("unverified_purchases", "")
                val unverifiedPurchase = JSONObject()
                unverifiedPurchase.put("product", productId)
                unverifiedPurchase.put("token", purchaseToken)
                val verifyPurchases: JSONArray
                // A missing or empty stored string starts a fresh array. Otherwise the entry is
                // appended, so calling this twice with the same token stores it twice.
                if (!TextUtils.isEmpty(unverifiedPurchases)) {
                    verifyPurchases = JSONArray(unverifiedPurchases)
                } else {
                    verifyPurchases = JSONArray()
                }
                verifyPurchases.put(unverifiedPurchase)
                SpacesApp.getInstance().sharedPreferences.edit().putString("unverified_purchases", verifyPurchases.toString()).apply()
            } catch (e: JSONException) {
                // If the stored string does not parse, nothing is written, but the server request
                // below is still sent.
                Log.e("ERROR","RECEIPT VERIFY PROBLEM $e")
            }

        }

        // verify purchase
        ApiQuery.post(ApiQuery.getAction("api/services"), "verifyAndroidPurchase", ApiParams().also {
            // The purchase is sent as "product:token", so product "p1" with token "t9" becomes
            // "p1:t9".
            it.put("puRchases", productId + ":" + purchaseToken)
        }).onSuccess { _, response ->
            removeFromUnverified(listOf(purchaseToken))
            // The entry is removed whatever "cancel" holds; the success toast appears only when it
            // is 0.
            if (response.getInt("cancel") == 0) {
                SpacesApp.getInstance().showToast(SpacesApp.s(R.string.payment_success), Toast.LENGTH_SHORT)
            }
        }.onFailure { api, errorString ->
            onFail.run()
        }.execute()
    }

    /**
     * Shared by the append and the removal so that neither overwrites the other's saved string and
     * loses an entry.
     */
    private val verifyLock = Object()
    /**
     * Rebuilds the array with only the entries whose token is not in tokens. For example, stored
     * [{token a}, {token b}] with tokens [a] leaves [{token b}]. Removing every entry saves "[]",
     * not an empty string.
     */
    private fun removeFromUnverified(tokens: List<String>) {
        synchronized(verifyLock) {
            try {
                val preferences = SpacesApp.getInstance().sharedPreferences
                val unverifiedPurchases = preferences.getString("unverified_purchases", "")
                if (!TextUtils.isEmpty(unverifiedPurchases)) {
                    val array = JSONArray()
                    val verifyPurchases = JSONArray(unverifiedPurchases)
                    val count = verifyPurchases.length()
                    for (i in 0 until count) {
                        val unverifiedPurchase = JSONObject(verifyPurchases.getString(i))
                        if (!tokens.contains(unverifiedPurchase.getString("token"))) {
                            array.put(unverifiedPurchase)
                        }
                    }
                    SpacesApp.getInstance().sharedPreferences.edit().putString("unverified_purchases", array.toString()).apply()
                }
            } catch (e: JSONException) {
                Log.e("ERROR","RECEIPT VERIFY PROBLEM $e")
            }

        }
    }

    /**
     * With nothing stored it returns at once, and neither callback runs.
     */
    fun retryVerification(onSuccess: Runnable, onFail: Runnable) {
        val preferences = SpacesApp.getInstance().sharedPreferences
        val unverifiedPurchases = preferences.getString("unverified_purchases", "")
        if (TextUtils.isEmpty(unverifiedPurchases)) return
        val tokens = ArrayList<String>()
        val verifyParams = ApiParams()
        try {
            val verifyPurchases = JSONArray(unverifiedPurchases)
            val count = verifyPurchases.length()
            for (i in 0 until count) {
                val unverifiedPurchase = JSONObject(verifyPurchases.getString(i))
                val token = unverifiedPurchase.getString("token")
                // Every entry is put under the same "puRchases" key, in the same "product:token"
                // form as verifyOnServer.
                verifyParams.put("puRchases", unverifiedPurchase.getString("product") + ":" + token)
                // Only the tokens collected here are removed on success, so entries added while
                // the request is in flight stay stored.
                tokens.add(token)
            }
        } catch (e: JSONException) {
            // If parsing stops at a bad entry, the entries read before it are still sent.
            Log.e("ERROR","RECEIPT VERIFY PROBLEM $e")
        }
        // verify purchase
        ApiQuery.post(ApiQuery.getAction("api/services"), "verifyAndroidPurchase", verifyParams).onSuccess { _, _ ->
            removeFromUnverified(tokens)
            onSuccess.run()
        }.onFailure { api, errorString ->
            onFail.run()
        }.execute()
    }

    /**
     * Returns true only when the stored string parses as an array with at least one entry. The
     * "[]" left by removeFromUnverified gives false.
     */
    fun haveUnverifiedPurchases(): Boolean {
        val preferences = SpacesApp.getInstance().sharedPreferences
        val unverifiedPurchases = preferences.getString("unverified_purchases", "")
        if (TextUtils.isEmpty(unverifiedPurchases)) return false
        try {
            val verifyPurchases = JSONArray(unverifiedPurchases)
            return verifyPurchases.length() > 0
        } catch (e: JSONException) {
            Log.e("ERROR","RECEIPT VERIFY PROBLEM $e")
        }
        return false
    }

    /**
     * On success it flags the current user, if one exists, posts ADS_OFF and then runs onSuccess.
     * No failure handler is attached, so nothing runs on failure.
     */
    fun adsOff(offtime: Int, onSuccess: Runnable) {
        val params = ApiParams()
        params.put("CK", SpacesApp.getInstance().ck)
        params.put("Offtime", offtime)
        ApiQuery.post(ApiQuery.getAction("api/services"), "adsOff", params)
                .onSuccess { api, result ->
                    val user = SpacesApp.getInstance().user
                    user?.setReklamaOff(true)
                    Observation.getInstance().post(Observation.ADS_OFF)
                    onSuccess.run()
                }
                .execute()
    }

    /**
     * onSuccess runs only when the request succeeds.
     */
    fun adultConfirm(onSuccess: Runnable) {
        val params = ApiParams()
        params.put("CK", SpacesApp.getInstance().ck)
        ApiQuery.post(ApiQuery.getAction("api/services"), "adultConfirm", params)
                .onSuccess { _, _ ->
                    onSuccess.run()
                }
                .execute()
    }
}
