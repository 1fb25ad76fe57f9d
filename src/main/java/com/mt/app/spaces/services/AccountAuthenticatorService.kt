package com.mt.app.spaces.services

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.mt.app.spaces.classes.AccountAuthenticator

/** Binds AccountManager to the authenticator of the app's account type (xml/authenticator). */
class AccountAuthenticatorService : Service() {
    private var authenticator: AccountAuthenticator? = null

    override fun onCreate() {
        authenticator = AccountAuthenticator(this)
    }

    override fun onBind(intent: Intent): IBinder? {
        return authenticator!!.iBinder
    }
}
