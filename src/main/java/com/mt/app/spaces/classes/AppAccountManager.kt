/*
 * Manages the app's Android system account, whose type is the package name, and treats the first
 * account of that type as the logged-in user. The account holds a password and a JSON string of
 * user attributes, from which sid and nid are read back. signIn, signInFrozen (through SignInTask)
 * and loginExternal post to api/session; on success signAccount calls addAccount, which clears any
 * existing session first, then copies the attributes into the app user, stores sid cookies and
 * refreshes badge and UI. logout posts to the server and then calls clearAccount, which wipes user
 * state, removes the accounts, broadcasts a logout intent and may redirect to
 * AuthenticatorActivity.
 */
package com.mt.app.spaces.classes

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AuthenticatorActivity
import com.mt.app.spaces.classes.api.ApiConst
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.controllers.ContactsController
import com.mt.app.spaces.controllers.SyncContactsController
import com.mt.app.spaces.notification.NotificationUtils
import com.mt.app.spaces.services.SpacFCMService
import me.leolin.shortcutbadger.ShortcutBadger
import org.json.JSONException
import org.json.JSONObject
import java.util.regex.Pattern

/**
 * Only one instance is built, lazily, through getInstance; it wraps the AccountManager of the
 * application context.
 */
class AppAccountManager private constructor(context: Context) {
    private val accountManager: AccountManager = AccountManager.get(context)

    var isAuthError = false

    /**
     * Reads and writes go through the current account; with no account the getter returns null and
     * the setter silently does nothing.
     */
    private var accountPassword: String?
        get() {
            var result: String? = null
            val account = account
            if (account != null) {
                result = accountManager.getPassword(account)
            }
            return result
        }
        set(password) {
            val account = account
            if (account != null) {
                accountManager.setPassword(account, password)
            }
        }
    /**
     * Parses the stored user JSON on every access; null when there is no JSON, it does not parse,
     * or it has no usable "sid".
     */
    private val userSid: String?
        get() {
            val userJson = accountUserJson ?: return null
            try {
                val user = JSONObject(userJson)
                return user.getString("sid")
            } catch (ex: JSONException) {
                Log.e("ERROR", "Strange info in user account json")
            }
            return null
        }

    /**
     * Same parsing as userSid but yields 0 instead of null on any failure, e.g. {"nid":42} gives
     * 42 while {} or missing JSON gives 0.
     */
    val userId: Int
        get() {
            val userJson = accountUserJson ?: return 0
            try {
                val user = JSONObject(userJson)
                return user.getInt("nid")
            } catch (ex: JSONException) {
                Log.e("ERROR", "Strange info in user account json")
            }
            return 0
        }

    val accountUserName: String?
        get() {
            val account = account
            return account?.name
        }

    /**
     * Stored as account user data under KEY_USER_ATTRS, so it exists only while the account does.
     */
    var accountUserJson: String?
        get() {
            val account = account
            return if(account != null) {
                accountManager.getUserData(account, KEY_USER_ATTRS)
            } else {
                null
            }

        }
        set(user) {
            val account = account
            if (account != null) {
                accountManager.setUserData(account, KEY_USER_ATTRS, user)
            }
        }

    /**
     * Queried from AccountManager on every access; if several accounts of the type exist, the one
     * at index 0 is used.
     */
    val account: Account? get() {
        val accounts = accountManager.getAccountsByType(ACCOUNT_TYPE)
        return if (accounts.size > 0) {
            accounts[0]
        } else {
            null
        }
    }

    /**
     * True as soon as any account of the type exists, even if its user JSON is missing.
     */
    val isAuth: Boolean get() {
        val accounts = accountManager.getAccountsByType(ACCOUNT_TYPE)
        return accounts.size > 0
    }

    /**
     * Returns false with no side effects for a null or empty username; otherwise returns whether
     * addAccountExplicitly created the account.
     */
    fun addAccount(username: String?, password: String?, userdata: String?, bundle: Bundle?): Boolean {
        if (TextUtils.isEmpty(username)) {
            return false
        }

        // Если пользователь логинится из под другого аккаунта, то удалим текущий и залогиним нового.
        if (isAuth) {
            // clearAccount(false) may also start AuthenticatorActivity, unless the current
            // activity already is one.
            clearAccount(false)
        }
        val account = Account(username, ACCOUNT_TYPE)
        try {
            val isSucceed = accountManager.addAccountExplicitly(account, password, bundle)
            // User data and password are written to the account just created, and only when
            // addAccountExplicitly created it.
            if (isSucceed) {
                accountManager.setUserData(account, KEY_USER_ATTRS, userdata)
                accountManager.setPassword(account, password)
            }
            // синхронизация контактов каждые 4 часа
            ContentResolver.addPeriodicSync(account, AUTHORITY, Bundle(), 14400L)
            // The periodic sync (14400 s, i.e. 4 h) and syncable flag are set even when
            // addAccountExplicitly returned false.
            ContentResolver.setIsSyncable(account, AUTHORITY, 1)
            return isSucceed
        } catch (se:SecurityException) {
            //Вылезла ошибка, когда возникли различия между cache auth token и аккаунтом только что созданным
            Log.e("ERROR", "Cache auth token different from just created "+ se.message)
        }

        // Reached only when a SecurityException was caught.
        return false
    }

    /**
     * Synchronized, and a no-op when no account exists, so repeated calls after the account is
     * gone do nothing.
     */
    @Synchronized
    fun clearAccount(notRedirect: Boolean) {
        if (!isAuth) {
            return
        }
        SpacesApp.getInstance().user!!.clearAttributes()
        // Both setters resolve the account on each call, so they must run before clearUserAuth
        // removes it; afterwards they would silently do nothing.
        AppAccountManager.getInstance().accountPassword = null
        AppAccountManager.getInstance().accountUserJson = null
        val currentActivity = SpacesApp.getInstance().currentActivity

        AppAccountManager.getInstance().clearUserAuth(currentActivity)
        ContactsController.onLogout()
        SyncContactsController.onLogout()
        NotificationUtils.cancel()
        SpacesApp.getInstance().topPanelCounterModel.reset()
        AudioCenter.getInstance().forceStop()

        // Badge reset is optional; a SecurityException from the badge library is swallowed so
        // logout continues.
        try {
            IconCountManager.getInstance().onLogout()
            ShortcutBadger.applyCount(SpacesApp.getInstance(), 0)
        } catch (iae: SecurityException) {
            // счетчик на иконке не обязателен
        }
        // The LOGOUT broadcast (package name plus ".LOGOUT") reaches only receivers holding the
        // ACCESS_DATA permission.
        SpacesApp.getInstance().sendBroadcast(Intent().apply {
            action = SpacesApp.getInstance().packageName+".LOGOUT"
        }, "com.mt.spcs.permission.ACCESS_DATA")

        // Redirects only when the caller allows it, an activity is current and it is not already
        // the login screen; NEW_TASK with CLEAR_TASK drops the existing back stack.
        if (!notRedirect && currentActivity != null && currentActivity !is AuthenticatorActivity) {
            val intent = Intent(currentActivity, AuthenticatorActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                putExtra("tab_id", 0)
            }
            SpacesApp.getInstance().startActivity(intent)
        }
    }

    fun clearUserAuth(activity: AppCompatActivity?) {
        removeAccount(activity)
    }

    /**
     * Removes every account of the type, not just the one returned by account; no callback is
     * passed, so the result is not observed here.
     */
    fun removeAccount(activity: AppCompatActivity?) {
        val accounts = accountManager.getAccountsByType(ACCOUNT_TYPE)
        for (account in accounts) {
            accountManager.removeAccount(account, activity, null, null)
        }
    }

    /**
     * Uses the singleton rather than this; when a sid exists it is set as a "sid" cookie on the
     * main host and on each host in ANOTHER_HOSTS, otherwise nothing is stored.
     */
    fun addAuthCookieToStore() {
        if (getInstance().isAuth) {
            val sid = getInstance().userSid
            if (sid != null) {
                SpacCookieManager.getInstance().addCookie("sid", sid, Const.getHost())
                for (host in Const.SPACES.ANOTHER_HOSTS) {
                    SpacCookieManager.getInstance().addCookie("sid", sid, host)
                }
            }

        }
    }

    /**
     * Configured through needCookie() or unfreeze() before execute(); each flag adds its own
     * request parameter in userSignIn.
     */
    private class SignInTask(var username: String,
                             var password: String, var afterLoginCommand: Command, var afterFailCommand: Command) {
        var needCookie = false
        var unfreeze = false
        private var exception: Exception? = null
        /**
         * Reset to false right before the query, so the !! read at the end of userSignIn does not
         * fail.
         */
        private var signInSuccess: Boolean? = null

        /**
         * Синхронный вход через api/session.
         *
         * @param username
         * логин.
         * @param password
         * пароль.
         * @return удалось ли подписать аккаунт.
         */
        private fun userSignIn(username: String, password: String): Boolean {
            val params = ApiParams()

            // A password ending in "/tm/" plus 32 lowercase hex characters, with an optional
            // trailing slash, is sent as a tm code in group 2 instead of login and password.
            val tmMatcher = Pattern.compile("^(.*?)/tm/([a-f0-9]{32})/?$").matcher(password)
            if (tmMatcher.matches()) {
                //авторизация по tm-коду
                params.put("tm", tmMatcher.group(2)!!)
            } else {
                //авторизация по логину и паролю
                params.put("login", username)
                params.put("password", password)
            }

            if (unfreeze) {
                params.put("Unfreeze", 1)
            }

            if (needCookie) {
                params.put("Call_reg", 1)
            }

            // The push token is sent as "rid" only when Play services are available and the token
            // is non-empty.
            val token = if (Toolkit.isGooglePlayServicesAvailable(SpacesApp.getInstance().applicationContext)) {
                SpacFCMService.getToken(SpacesApp.getInstance().applicationContext)
            } else {
                null
            }
            if (!TextUtils.isEmpty(token)) {
                params.put("rid", token!!)
            }

            if (Const.PROTOCOL_HTTP == Const.getProtocol()) {
                params.put("force_http", 1)
            }

            signInSuccess = false
            // The result is read right after execute(), so it reflects the callbacks only when
            // they have already run by then.
            ApiQuery.post(ApiQuery.getAction("api/session"), "login", params).forceSync()
                    .onCaptchaSuccess { response, data -> if (signInSuccess!!) afterLoginCommand.execute() else afterFailCommand.execute() }
                    .onSuccess { response, data ->
                        val code = data!!.getInt("code")
                        // The server code is stored on the fail command so it can act on it when
                        // execute() runs it.
                        afterFailCommand.setInt("code", code)
                        var attrs: String? = null
                        val attributes = data.optJSONObject("attributes")
                        if (attributes != null) {
                            attrs = attributes.toString()
                            // Creates the system account with the typed password, which is the tm
                            // string itself for tm logins.
                            val successSignAccount = signAccount(attributes.getString("name"), password, attributes)
                            if(!successSignAccount) {
                                signInSuccess = false
                                // Account creation failed: the result stays false and no toast is
                                // shown.
                                return@onSuccess
                            }
                        }

                        if (attrs == null) {
                            // A missing attributes object counts as failure; code -1 shows the
                            // site-unavailable text, any other code its server message.
                            val message = if (code == -1) SpacesApp.s(R.string.site_not_avail) else ApiQuery.getCodeString(data)
                            SpacesApp.getInstance().showToast(message, Toast.LENGTH_SHORT)
                        } else {
                            signInSuccess = true
                        }
                    }
                    .onFailure { response, data ->
                        if (data != null) {
                            // When data is null only the log line runs and signInSuccess stays
                            // false.
                            val code = data.getInt("code")
                            afterFailCommand.setInt("code", code)
                            signInSuccess = false

                            // A frozen user's code suppresses the toast only. afterFailCommand still runs from
                            // execute() because signInSuccess is false.
                            if (code != ApiConst.API_CODE.COMMON.ERR_USER_IS_FROZEN) {
                                val message = if (code == -1) SpacesApp.s(R.string.site_not_avail) else ApiQuery.getCodeString(data)
                                SpacesApp.getInstance().showToast(message, Toast.LENGTH_SHORT)
                            }
                        }
                        Log.e("ERROR", "STATUS CODE $response")
                    }
                    .execute()

            return signInSuccess!!
        }

        /**
         * Runs off the UI thread; an exception from userSignIn is stored and treated as failure,
         * and either command then runs from the background block, unlike loginExternal which uses
         * runUI.
         */
        fun execute() {
            SpacesApp.runBackground {
                val result: Boolean = try {
                    userSignIn(username, password)
                } catch (e: Exception) {
                    exception = e
                    false
                }

                // Hides the progress dialog that signIn or signInFrozen showed before starting the
                // task.
                Toolkit.hideProgressDialog()
                if (result) {
                    // The "entered" preference is written only on a successful sign-in.
                    SpacesApp.getInstance().getSharedPreferences(Const.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean("entered", true).apply()
                    afterLoginCommand.execute()
                } else {
                    afterFailCommand.execute()
                }
            }
        }

        /**
         * Returns this so it can be chained before execute().
         */
        fun needCookie(need: Boolean): SignInTask {
            this.needCookie = need
            return this
        }

        /**
         * Sets the "Unfreeze" request flag; there is no way to clear it again.
         */
        fun unfreeze(): SignInTask {
            this.unfreeze = true
            return this
        }
    }

    @JvmOverloads
    fun logout(rid: String?, type: Int? = null) {
        // With no rid given, the push token is used when Play services are available; "T" is sent
        // only when type is non-null.
        var rid = rid
        if (rid == null) {
            rid = if (Toolkit.isGooglePlayServicesAvailable(SpacesApp.getInstance().applicationContext)) {
                SpacFCMService.getToken(SpacesApp.getInstance().applicationContext)
            } else {
                null
            }
        }

        val params = ApiParams()
        if (rid != null) {
            params.put("rid", rid)
        }
        if (type != null) {
            params.put("T", type)
        }

        // The dialog is hidden in both callbacks below.
        Toolkit.showProgressDialog(R.string.loading)

        ApiQuery.post(ApiQuery.getAction("api/session"), "logout", params)
                .onSuccess { response, data ->
                    Toolkit.hideProgressDialog()
                    // The local account is cleared only after the server confirms logout; on
                    // failure it stays signed in and an error is set.
                    clearAccount(false)
                }.onFailure { response, data ->
                    Toolkit.hideProgressDialog()
                    if (data != null) {
                        SpacesApp.getInstance().setError(ApiQuery.getCodeString(data))
                    } else {
                        SpacesApp.getInstance().setError(SpacesApp.s(R.string.error))
                    }
                }.execute()
    }

    /**
     * Same response handling as SignInTask.userSignIn but asynchronous: each outcome dispatches
     * its command through runUI, and afterFailCommand may be null.
     */
    fun loginExternal(token: String, afterLoginCommand: Command, afterFailCommand: Command?) {
        val params = ApiParams()
        params.put("token", token)
        // "S" is always 4 for this login path.
        params.put("S", 4)
        val rid = if (Toolkit.isGooglePlayServicesAvailable(SpacesApp.getInstance().applicationContext)) {
            SpacFCMService.getToken(SpacesApp.getInstance().applicationContext)
        } else {
            null
        }
        if (!TextUtils.isEmpty(rid)) {
            params.put("rid", rid!!)
        }

        ApiQuery.post(ApiQuery.getAction("api/session"), "loginExternal", params)
                .onCaptchaSuccess { response, data -> SpacesApp.runUI { afterLoginCommand.execute() } }
                .onSuccess { response, data ->
                    val code = data!!.getInt("code")
                    if (afterFailCommand != null) {
                        afterFailCommand.setInt("code", code)
                    }

                    var attrs: String? = null
                    val attributes = data.optJSONObject("attributes")
                    if (attributes != null) {
                        attrs = attributes.toString()

                        // External logins store no password on the account.
                        if (!signAccount(attributes.getString("name"), null, attributes)) {
                            SpacesApp.runUI {
                                afterFailCommand?.execute()
                            }
                            return@onSuccess
                        }
                    }

                    // Missing attributes mean failure: a toast with the server message, or the
                    // site-unavailable text for code -1, then the fail command.
                    if (attrs == null) {
                        val message = if (code == -1) SpacesApp.s(R.string.site_not_avail) else ApiQuery.getCodeString(data)
                        SpacesApp.getInstance().showToast(message, Toast.LENGTH_SHORT)
                        SpacesApp.runUI {
                            afterFailCommand?.execute()
                        }
                    } else {
                        SpacesApp.runUI { afterLoginCommand.execute() }
                    }
                }
                .onFailure { response, data ->
                    if(data != null) {
                        val code = data.getInt("code")
                        if (afterFailCommand != null) {
                            afterFailCommand.setInt("code", code)
                        }

                        // A frozen user's code suppresses the toast, but the fail command below
                        // still runs.
                        if (code != ApiConst.API_CODE.COMMON.ERR_USER_IS_FROZEN) {
                            val message = if (code == -1) SpacesApp.s(R.string.site_not_avail) else ApiQuery.getCodeString(data)
                            SpacesApp.getInstance().showToast(message, Toast.LENGTH_SHORT)
                        }
                    }

                    Log.e("ERROR", "STATUS CODE $response")

                    // Runs on every failure, including when data is null.
                    SpacesApp.runUI {
                        afterFailCommand?.execute()
                    }
                }
                .execute()
    }

    companion object {
        private const val KEY_USER_ATTRS = "USER_ATTRS"

        const val AUTHORITY = "com.android.contacts"
        /**
         * Created lazily in getInstance without synchronization.
         */
        private var sharedInstance: AppAccountManager? = null
        /**
         * Evaluated once when the companion initializes, so SpacesApp must already exist by then.
         */
        private val ACCOUNT_TYPE: String = SpacesApp.getInstance().packageName

        val instance: AppAccountManager
            /**
             * Property form of getInstance(), exposed to Java as instance().
             */
            @JvmName("instance") get() = getInstance()

        @JvmStatic
        fun getInstance(): AppAccountManager {
            // The application context is used, never an activity.
            if (sharedInstance == null) {
                sharedInstance = AppAccountManager(SpacesApp.getInstance().applicationContext)
            }
            return sharedInstance!!
        }

        @Synchronized
        fun registerGcmToBackend(context: Context) {
            // Does nothing without Play services or without a non-empty token; the server response
            // is not handled.
            if(!Toolkit.isGooglePlayServicesAvailable(context)) return
            val token = SpacFCMService.getToken(SpacesApp.getInstance().applicationContext)
            if (!TextUtils.isEmpty(token)) {
                val params = ApiParams()
                params.put("rid", token!!)
                ApiQuery.post(ApiQuery.getAction("api/session"), "addGCMKey", params).execute()
            }
        }

        @JvmOverloads
        fun signAccount(name: String?, password: String?, attributes: JSONObject?, addRid: Boolean = false):Boolean {
            if (attributes == null) {
                return false
            }
            //Если добавить аккаунт не получилось, не будем продолжать залогинивание
            val success = getInstance().addAccount(
                    name,
                    password,
                    attributes.toString(),
                    Bundle.EMPTY)
            if(!success) return false
            // Must follow addAccount, which clears the previous session including the in-memory
            // user attributes.
            SpacesApp.getInstance().user!!.setAttributes(attributes)
            // передадим полученные куки
            getInstance().addAuthCookieToStore()

            try {
                // обновить счетчик на иконке приложения
                IconCountManager.getInstance().onLogin(SpacesApp.getInstance().user!!.userId)
                ShortcutBadger.applyCount(SpacesApp.getInstance(), IconCountManager.getInstance().count)
            } catch (iae: SecurityException) {
                // счетчик на иконке не обязателен
            }
            val activity = SpacesApp.getInstance().currentActivity
            if (activity != null) {
                activity.reloadActionBar()
                activity.updateSidebar()
            }

            if (addRid) {
                // The push token is registered only when the caller passes addRid = true.
                registerGcmToBackend(SpacesApp.getInstance().applicationContext)
            }
            return true
        }
    }

    /**
     * Попытка авторизовать аккаунт
     *
     * @param username
     * имя пользователя
     * @param password
     * пароль
     */
    fun signIn(context: Context, username: String, password: String, needCookie: Boolean, afterLoginCommand: Command, afterFailCommand: Command) {
        // The dialog shown here is hidden in SignInTask.execute once the request ends.
        Toolkit.showProgressDialog(R.string.loading, context)
        SignInTask(username, password, afterLoginCommand, afterFailCommand).needCookie(needCookie).execute()
    }

    fun signInFrozen(context: Context, username: String, password: String, afterLoginCommand: Command, afterFailCommand: Command) {
        Toolkit.showProgressDialog(R.string.loading, context)
        // Unlike signIn, needCookie stays false here and the "Unfreeze" flag is sent.
        SignInTask(username, password, afterLoginCommand, afterFailCommand).unfreeze().execute()
    }
}
