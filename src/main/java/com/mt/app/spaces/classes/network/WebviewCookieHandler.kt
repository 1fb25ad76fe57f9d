/*
 * Bridges OkHttp's cookie jar to the WebView cookie store, so HTTP responses and web pages share
 * one set of cookies per URL.
 */
package com.mt.app.spaces.classes.network

import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class WebviewCookieHandler : CookieJar {
    private val webviewCookieManager = CookieManager.getInstance()
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val urlString = url.toString()
        for (cookie in cookies) {
            webviewCookieManager.setCookie(urlString, cookie.toString())
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val cookies = webviewCookieManager.getCookie(url.toString())
        // getCookie returns one "a=1; b=2" string, which is split on ";" and parsed against the
        // request URL; pieces that fail to parse are dropped by mapNotNull.
        return if (cookies?.isNotEmpty() == true) cookies.split(";").mapNotNull { Cookie.parse(url, it) } else emptyList()
    }
}
