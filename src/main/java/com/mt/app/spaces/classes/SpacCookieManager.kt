/*
 * Wraps the WebView cookie manager and a lazily created persistent cookie store behind one shared
 * instance from getInstance. OnAppRestart re-enables cookies and rewrites the sandbox, json and
 * dpr cookies for Const.host. getCookies builds the store on first use. Every write goes through
 * addCookie, and getWebViewCookie reads values back for Const.domain.
 */
package com.mt.app.spaces.classes

import android.text.TextUtils
import android.webkit.CookieManager
import com.loopj.android.http.PersistentCookieStore
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.consts.Const
import okhttp3.Cookie
import okhttp3.internal.toCanonicalHost

class SpacCookieManager {
    val cookieManager: CookieManager = CookieManager.getInstance()

    private var cookieStore: PersistentCookieStore? = null

    companion object {
        private var instance:SpacCookieManager? = null
        @JvmStatic
        fun getInstance(): SpacCookieManager{
            if (instance == null)
                instance = SpacCookieManager()
            return instance!!
        }

        const val COOKIE_SID = "sid"

    }


    private fun generateCookies(){
        if(cookieStore == null){
            cookieStore = PersistentCookieStore(SpacesApp.instance.applicationContext)
        }
        addCookie("json", "1", Const.host)
    }

    fun OnAppRestart(){
        cookieManager.setAcceptCookie(true)
        val sid = SpacesApp.instance.sharedPreferences.getString("sandbox", "")
        // The sandbox cookie is written only when the stored preference is non-empty; a missing
        // key reads as "".
        if(!TextUtils.isEmpty(sid ?: "")){
            addCookie("sandbox", sid ?: "", Const.host)
        }
        addCookie("json", "1", Const.host)
        addCookie("dpr", Toolkit.dpr.toString(), Const.host)
    }

    fun addCookie(name: String, value: String, host: String){
        // okhttp's Cookie.Builder.domain throws for hosts it cannot canonicalize, so such hosts
        // are skipped here.
        if (host.toCanonicalHost() == null) return
        val cc = Cookie.Builder().domain(host).path("/").name(name).value(value).build()
        cookieManager.setCookie("." + host, cc.toString())
        cookieManager.setCookie(host, cc.toString())
    }

    fun getCookies(): PersistentCookieStore? {
        if(cookieStore == null){
            generateCookies()
        }
        return cookieStore
    }

    fun getWebViewCookie(name: String?): String? {
        val cookies = cookieManager.getCookie(Const.domain) ?: return null
        val cookiesArr = cookies.split(";")
        for (i in cookiesArr.indices){
            // Matches by substring, so the first entry containing name wins. It returns the piece
            // after the first "=", for example "abc" from " sid=abc".
            if (cookiesArr[i].contains(name!!)) {
                return cookiesArr[i].split("=")[1]
            }
        }
        return null
    }

}
