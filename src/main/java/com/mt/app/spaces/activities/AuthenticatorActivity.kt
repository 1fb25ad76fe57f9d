/*
 * The activity hosts the login and registration screens as two pages of a pager, and it answers an
 * AccountManager authenticator request when it finishes. In onCreate it checks any existing
 * session with the server. If the session is valid it opens the main screen; if authorisation is
 * missing it clears the account and asks the Google credentials client for a saved password. It
 * also fetches registration text and OAuth provider links. Results from several sources all end in
 * AuthenticationFragment: saved credentials, the resolution dialog, registration, nick restore,
 * and a password parsed from an SMS caught by the SMS Retriever receiver. Both broadcast receivers
 * are unregistered in onDestroy, and a flag blocks a second resolution launch until the first
 * result returns.
 */
package com.mt.app.spaces.activities

import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialRequest
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.CredentialsClient
import com.google.android.gms.auth.api.credentials.CredentialsOptions
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.authenticator.fragments.AuthenticationFragment
import com.mt.app.spaces.activities.authenticator.fragments.RegistrationFragment
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.RestrictedOnGlobalLayoutListener
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiConst
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.consts.OAuthConst
import com.mt.app.spaces.result_contracts.RestoreNickResultContract
import com.mt.app.spaces.views.SpacViewPager
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern

@Suppress("deprecation", "unused")
class AuthenticatorActivity : AppActivity(), View.OnClickListener {
    /**
     * The pager is shared by setCurrentTab, onBackPressed, onClick and the SMS dialog, which all
     * read its current item to decide which fragment to act on.
     */
    var mPager: SpacViewPager? = null
    private var authTabs: TabLayout? = null
    private var mWithoutLoginButton: ImageButton? = null
    /**
     * Passed to MainActivity.startMainActivity after a successful session check; restoreNick also
     * sets it, with type 2 and a URL, before submitting the login.
     */
    var finishBundle: Bundle? = null

    private var smsListener: SmsListener? = null
    /**
     * Records whether smsListener was registered, so onDestroy unregisters it only in that case.
     */
    private var isSmsRegistred: Boolean = false
    /**
     * Holds the last position handed to the adapter's getItem, which runs when a page is created,
     * so it need not match the visible page.
     */
    private var currentFragmentIndex: Int = 0
    private var authenticationFragment: AuthenticationFragment? = null
    private var registrationFragment: RegistrationFragment? = null

    /**
     * Set after a resolution intent is launched and cleared by both result callbacks; while it is
     * true, resolveResult returns without launching anything.
     */
    private var mIsResolving: Boolean = false

    /**
     * Finishes this activity when the package-scoped FINISH_AUTH broadcast arrives. It is
     * registered in onCreate with a broadcast permission, so only senders holding that permission
     * reach it.
     */
    private val authReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (SpacesApp.instance.packageName + ".FINISH_AUTH" == intent.action) {
                this@AuthenticatorActivity.finish()
            }
        }
    }
    /**
     * onCreate defaults this to "Full access" when no ARG_AUTH_TYPE extra is given.
     */
    private var authType: String? = null

    /**
     * Page positions in the pager; getItem and getPageTitle map each one to its fragment and tab
     * title.
     */
    object FRAGMENT_INDEX {
        const val AUTHENTICATOR = 0
        const val REGISTRATION = 1
    }

    /**
     * Taken from the launching intent when AccountManager starts this screen; finish() reports to
     * it once and then nulls it.
     */
    private var accountAuthenticatorResponse: AccountAuthenticatorResponse? = null
    private var accountAuthenticatorResultBundle: Bundle? = null
    /**
     * When the intent supplies ARG_SPECIAL_SITE_LINK, browsing without login opens that link
     * instead of the default domain.
     */
    private var mSpecialSiteLink: String? = null

    /**
     * Created in onCreate; credentialRequest does nothing while this is still null.
     */
    var credentialsClient: CredentialsClient? = null
        private set
    /**
     * Set to true when a credential request starts and to false on any click handled by onClick,
     * so a request that completes after the user has touched the screen is ignored.
     */
    var credentialsNeed = true

    private fun _withoutLogin() {
        val link = mSpecialSiteLink ?: Const.getDomain()
        SpacesApp.instance.startMainWithURL(link, true)
    }

    /**
     * Asks for saved password credentials. On success the credential goes to the login fragment. A
     * resolvable failure launches the account picker through resolveResult with
     * REQUEST_RESOLVE_SL, and other failures are dropped.
     */
    private fun credentialRequest() {
        val request = CredentialRequest.Builder()
            .setPasswordLoginSupported(true)
            .build()
        credentialsNeed = true
        credentialsClient?.let {
            val task = it.request(request)

            task?.addOnCompleteListener { requestCredentialTask ->
                if (!credentialsNeed) return@addOnCompleteListener

                if (requestCredentialTask.isSuccessful) {
                    authenticationFragment!!.processRetrievedCredential(requestCredentialTask.result.credential)
                } else {
                    if (requestCredentialTask.exception is ResolvableApiException) {
                        resolveResult(requestCredentialTask.exception as ResolvableApiException,
                            REQUEST_RESOLVE_SL)
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the pager is missing or already shows the requested tab; otherwise the
     * page change is posted to the UI thread.
     */
    private fun setCurrentTab(currentTab: Int) {
        val pager = mPager ?: return

        if (currentTab != pager.currentItem) {
            SpacesApp.runUI { pager.currentItem = currentTab }
        }
    }

    /**
     * The AccountManager caller gets exactly one answer: the result bundle (the account, once
     * logged in), otherwise a cancel. The response is nulled so a second finish() reports nothing.
     */
    override fun finish() {
        if (accountAuthenticatorResponse != null) {
            // With no explicit result bundle, one is built from the current account's name and
            // type; if there is no account either, the caller receives ERROR_CODE_CANCELED
            // instead.
            accountAuthenticatorResultBundle = accountAuthenticatorResultBundle ?: AppAccountManager.instance.account?.let {
                Bundle().apply { putString(AccountManager.KEY_ACCOUNT_NAME, it.name); putString(AccountManager.KEY_ACCOUNT_TYPE, it.type) }
            }
            accountAuthenticatorResultBundle?.let {
                accountAuthenticatorResponse!!.onResult(it)
            } ?: run {
                accountAuthenticatorResponse!!.onError(AccountManager.ERROR_CODE_CANCELED, "canceled")
            }
            accountAuthenticatorResponse = null
        }
        super.finish()
    }

    /**
     * Runs only for RESULT_OK with a non-empty login. It switches to the login tab and replaces
     * the stored account with the new login. If a password came back, it is filled in along with
     * needCookie and a toast is shown; otherwise a dialog explains where the password was sent.
     */
    fun onRegistrationResult(resultCode: Int, data: Bundle) {
        if (resultCode == RESULT_OK) {
            val login = data.getString("authAccount")
            if (TextUtils.isEmpty(login)) return
            // 1 - registration by phone, 2 - registration by e-mail
            val registrationType = data.getInt("reg_type", 2)
            val password = data.getString("password")
            val needCookie = data.getBoolean("need_cookie", false)

            SpacesApp.runUI {
                setCurrentTab(FRAGMENT_INDEX.AUTHENTICATOR)
                authenticationFragment?.removeAccount()
                authenticationFragment?.setLogin(login)
                if (!TextUtils.isEmpty(password)) {
                    authenticationFragment?.setPassword(password, true, needCookie)
                    val str = getString(R.string.registration_on_phone_by_call)
                    SpacesApp.instance.showToast(str, 0)
                } else {
                    // A missing reg_type defaults to 2, so the e-mail message is chosen; the
                    // chosen message is formatted with the login as its argument.
                    val messageRes = when (registrationType) {
                        1 -> R.string.registration_on_phone
                        2 -> R.string.registration_on_email
                        else -> 0
                    }
                    AlertDialog.Builder(this, R.style.Theme_Spaces_Dialog)
                        .setTitle(R.string.registration)
                        .setMessage(String.format(getString(messageRes), login))
                        .setPositiveButton(android.R.string.ok) { dialog, which -> }
                        .create()
                        .show()
                }
            }
        }
    }

    /**
     * On the registration page, the back press is first offered to the registration fragment, and
     * the activity handles it only when the fragment returns false.
     */
    override fun onBackPressed() {
        var isHandled = false
        if (mPager?.currentItem == FRAGMENT_INDEX.REGISTRATION) {
            registrationFragment?.also {
                isHandled = it.OnBackPressed()
            }
        }
        if (!isHandled) {
            super.onBackPressed()
        }
    }

    /**
     * Any click routed here cancels use of a pending credential result. A tap on the content
     * background while the login page shows clears the password focus.
     */
    override fun onClick(v: View) {
        credentialsNeed = false
        when (v.id) {
            android.R.id.content ->
                if (mPager?.currentItem == FRAGMENT_INDEX.AUTHENTICATOR) {
                    authenticationFragment?.clearPasswordFocus()
                }
            R.id.without_login -> _withoutLogin()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        isNeedSideMenu = false
        super.onCreate(savedInstanceState)
        // A session counts as authenticated only when the account manager reports one and the
        // current user was not auto-registered; noAccount means neither a name nor a password
        // extra was passed.
        val isAuth = AppAccountManager.instance.isAuth && !SpacesApp.instance.user!!.isAutoreg
        val noAccount = intent.getStringExtra(ARG_ACCOUNT_NAME) == null
                && intent.getStringExtra(ARG_ACCOUNT_PASSWORD) == null
        // A session check that returns code 0 sets finishBundle to open the domain, starts the
        // main activity and finishes this screen, so the login form is never used.
        if (isAuth) {
            val params = ApiParams()
            ApiQuery.post(ApiQuery.getAction("api/session"), "check", params)
                .onSuccess{ query, json ->
                    if (json.getInt("code") == 0) {
                        val bundle = Bundle().also {
                            it.putInt("type", 2)
                            it.putString("url", Const.getDomain())
                        }
                        finishBundle = bundle
                        MainActivity.startMainActivity(this, finishBundle)
                        this@AuthenticatorActivity.finish()
                    }
                }
                .onFailure { query, error ->
                    if (error != null) {
                        val code = error.getInt("code")
                        // When authorisation is required or the session is gone, the stored account is cleared and saved
                        // credentials are offered instead.
                        if (code == ApiConst.API_CODE.AUTH.ERR_AUTH_REQUIRED || code == ApiConst.API_CODE.AUTH.ERR_SESSION_NOT_FOUND) {
                            AppAccountManager.instance.clearAccount(true)
                            credentialRequest()
                        }
                    }
                }
                .execute()
        }

        // The client is built with the save dialog force-enabled, and credentialRequest and the
        // resolution launchers go through it.
        credentialsClient = Credentials.getClient(this, CredentialsOptions.Builder()
            .forceEnableSaveDialog()
            .build())

        registerReceiver(authReceiver, IntentFilter(SpacesApp.instance.packageName + ".FINISH_AUTH"), "com.mt.spcs.permission.ACCESS_DATA", null)

        accountAuthenticatorResponse =
            intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)
        // Tells the AccountManager caller that the request is being handled by this screen's UI.
        accountAuthenticatorResponse?.onRequestContinued()

        setContentView(R.layout.fragment_login)
        // The login fragment receives the account name and password extras unchanged as its
        // arguments, each of which may be null.
        authenticationFragment = AuthenticationFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_ACCOUNT_NAME, intent.getStringExtra(ARG_ACCOUNT_NAME))
                putString(ARG_ACCOUNT_PASSWORD, intent.getStringExtra(ARG_ACCOUNT_PASSWORD))
            }
        }
        mSpecialSiteLink = intent.getStringExtra(ARG_SPECIAL_SITE_LINK)

        registrationFragment = RegistrationFragment()

        // Only intents carrying the "authback" extra fetch the registration text, and a response
        // without "text" leaves both fragments unchanged.
        if (intent.hasExtra("authback")) {
            ApiQuery.post(ApiQuery.getAction("api/common"), "getRegText", ApiParams())
                .onSuccess { _, json ->
                    if (json.has("text")) {
                        val text = json.getString("text")
                        authenticationFragment?.setRegText(text)
                        registrationFragment?.setRegText(text)
                    }
                }
                .onFailure { _, _ -> }
                .execute()
        }

        mPager = findViewById(R.id.login_pager)
        // The adapter has exactly two pages and returns the held fragment instances rather than
        // creating new ones, so later calls on authenticationFragment and registrationFragment
        // reach the pages on screen.
        mPager?.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount(): Int {
                return 2
            }

            override fun getItem(position: Int): Fragment {
                var fragment: Fragment? = null
                when (position) {
                    FRAGMENT_INDEX.AUTHENTICATOR -> fragment = authenticationFragment
                    FRAGMENT_INDEX.REGISTRATION -> fragment = registrationFragment
                }
                currentFragmentIndex = position
                return fragment!!
            }

            override fun getPageTitle(position: Int): CharSequence {
                when (position) {
                    FRAGMENT_INDEX.AUTHENTICATOR -> return SpacesApp.s(R.string.auth_tab_enter)
                    FRAGMENT_INDEX.REGISTRATION -> return SpacesApp.s(R.string.auth_tab_reg)
                }
                return ""
            }
        }

        mPager?.apply {
            viewTreeObserver?.addOnGlobalLayoutListener(
                RestrictedOnGlobalLayoutListener(
                    this,
                    420,
                    this@AuthenticatorActivity
                )
            )
        }

        // On small forms the without-login button is hidden; otherwise its clicks go to onClick,
        // which routes R.id.without_login to _withoutLogin.
        mWithoutLoginButton = findViewById<ImageButton>(R.id.without_login)?.apply {
            if (Toolkit.isSmallForForm()) {
                visibility = View.GONE
            } else {
                setOnClickListener(this@AuthenticatorActivity)
            }
        }

        authTabs = findViewById(R.id.login_tab_layout)
        authTabs?.setupWithViewPager(mPager)
        // Start-tab example: with "entered" true and no "tab_id" extra the login tab opens; with
        // "entered" false it is registration; a "tab_id" extra overrides both.
        val hasEnter = SpacesApp.instance.sharedPreferences.getBoolean("entered", false)
        val defaultTab = if (hasEnter) FRAGMENT_INDEX.AUTHENTICATOR else FRAGMENT_INDEX.REGISTRATION
        val startTab = intent.getIntExtra("tab_id", defaultTab)
        mPager?.currentItem = startTab
        findViewById<View>(android.R.id.content).setOnClickListener(this)

        authType = intent.getStringExtra(ARG_AUTH_TYPE)
        if (authType == null) {
            authType = "Full access"
        }
        // For each provider in OAuthConst.PROVIDER_TO_LINK_NAME whose link name appears in the
        // response's urls object, the URL is stored in the shared mProvidersLinks under the
        // provider key. Providers absent from the response keep any earlier value.
        ApiQuery.post(ApiQuery.getAction("api/common"), "getOAuthLinks", ApiParams())
            .onSuccess { _, json ->
                val urls = json.getJSONObject("urls")
                for ((key, value) in OAuthConst.PROVIDER_TO_LINK_NAME) {
                    if (urls.has(value)) {
                        mProvidersLinks[key] = urls.getString(value)
                    }
                }
            }
            .onFailure { _, _ -> }
            .execute()

        // Saved credentials are requested at startup only when logged out and no account was
        // passed; when logged in, they are requested only after the session check fails with an
        // auth error.
        if (!isAuth && noAccount) {
            credentialRequest()
        }
        // The listener is only created here; registerSMSReceiver registers it. sActivity is a weak
        // reference, so the companion object does not keep the activity alive.
        smsListener = SmsListener()
        sActivity = WeakReference<AuthenticatorActivity>(this)
    }

    /**
     * The exit item is added every time, but it gets the white-tinted icon and the menu is shown
     * only on small forms, because false is returned otherwise.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val exit = menu.add(0, R.id.exit, 0, R.string.exit)
        if (Toolkit.isSmallForForm()) {
            val drawable = SpacesApp.d(R.drawable.ic_audioplayer_remove)
            drawable.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP)
            exit.icon = drawable
            exit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            return true
        }
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is swallowed here; if the SMS listener throws, authReceiver is not reached.
        try {
            if (isSmsRegistred) {
                unregisterReceiver(smsListener)
                isSmsRegistred = false
            }
            unregisterReceiver(authReceiver)
        } catch (iae: IllegalArgumentException) {
        }
    }

    /**
     * Exit leaves through _withoutLogin, opening the site without logging in, and then the default
     * menu handling still runs.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.exit) {
            _withoutLogin()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Acts only on SMS_RETRIEVED with a SUCCESS status, and ignores other codes. It searches the
     * message for "Parol: " followed by word characters, so "Parol: ab12cd" yields ab12cd. After
     * the user confirms, the password is filled in only if the login page is showing at that
     * moment.
     */
    private inner class SmsListener : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
                val extras = intent.extras!!
                val smsRetrieverStatus = extras[SmsRetriever.EXTRA_STATUS] as Status?

                when (smsRetrieverStatus!!.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        val message = extras[SmsRetriever.EXTRA_SMS_MESSAGE] as String?
                        if (message != null) {
                            val me = this@AuthenticatorActivity
                            val p = Pattern.compile("Parol: ([\\w]+)")
                            val m = p.matcher(message)
                            if (m.find()) {
                                val pass = m.group(1)

                                AlertDialog.Builder(me, R.style.Theme_Spaces_Dialog)
                                    .setTitle(R.string.registration)
                                    .setMessage(R.string.registration_pass_received)
                                    .setPositiveButton(R.string.yes) { dialog, which ->
                                        if (me.mPager!!.currentItem == FRAGMENT_INDEX.AUTHENTICATOR) {
                                            me.authenticationFragment!!.setPassword(pass, true, false)
                                        }
                                    }
                                    .setNegativeButton(R.string.no, null)
                                    .create()
                                    .show()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers the SMS listener, starts the retriever and reports exactly one of onSuccess or
     * onFail. task2.cancel() returns true only if the timer task has not yet run, so a retriever
     * answer within 2000 ms decides the outcome. Otherwise the timer calls onFail on the Timer's
     * own thread, and a later retriever callback does nothing.
     */
    fun registerSMSReceiver(onSuccess: Command, onFail: Command) {
        val intentFilter = IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
        registerReceiver(smsListener, intentFilter)
        isSmsRegistred = true
        val client = SmsRetriever.getClient(this)
        val task = client.startSmsRetriever()

        val timer = Timer()
        val task2 = object: TimerTask() {
            override fun run() {
                timer.cancel()
                onFail.execute()
            }
        }

        task.addOnSuccessListener {
            val pending = task2.cancel()
            timer.cancel()
            if (pending) onSuccess.execute()
        }
        task.addOnFailureListener {
            val pending = task2.cancel()
            timer.cancel()
            if (pending) onFail.execute()
        }
        timer.schedule(task2, 2000)
    }

    /**
     * After the user picks an account in the resolution UI, the chosen credential goes to the
     * login fragment; the resolving flag is cleared whatever the result.
     */
    private val credentialResolveForResult =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val credential = result.data?.getParcelableExtra<Credential>(Credential.EXTRA_KEY)
                authenticationFragment?.processRetrievedCredential(credential)
            }
            mIsResolving = false
        }

    /**
     * Shows a toast with the outcome of the save-credential resolution and clears the resolving
     * flag so another resolution can start.
     */
    private val credentialSaveForResult =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                SpacesApp.instance.showToast("Credential Save Success", 0)
            } else {
                SpacesApp.instance.showToast("Credential Save Failed", 0)
            }
            mIsResolving = false
        }

    /**
     * The request code picks the launcher: REQUEST_SAVE_SL for saving a credential and
     * REQUEST_RESOLVE_SL for picking one. The flag is set after launching, so repeated failures do
     * not open stacked dialogs.
     */
    fun resolveResult(rae: ResolvableApiException, requestCode: Int) {
        if (mIsResolving) return

        try {
            val request = IntentSenderRequest.Builder(rae.resolution).build()
            when (requestCode) {
                REQUEST_SAVE_SL ->
                    credentialSaveForResult.launch(request)
                REQUEST_RESOLVE_SL ->
                    credentialResolveForResult.launch(request)
            }
            mIsResolving = true
        } catch (e: IntentSender.SendIntentException) {
            Log.e("ERROR", "STATUS: Failed to send resolution.", e)
        }
    }

    /**
     * A non-null result fills the login and password and submits them at once. finishBundle then
     * sends the user to the password settings page after login; a null result does nothing.
     */
    val restoreNick: ActivityResultLauncher<Unit> =
        registerForActivityResult(RestoreNickResultContract()) { result ->
            result?.let {
                val login = it.getString(ARG_ACCOUNT_NAME)
                val password = it.getString(ARG_ACCOUNT_PASSWORD)
                finishBundle = Bundle().apply {
                    putInt("type", 2)
                    putString("url", Const.getDomain() + "settings/password/?Daopv=1")
                }
                authenticationFragment?.let { fragment ->
                    fragment.setLogin(login)
                    fragment.setPassword(password, false, false)
                    fragment.submit()
                }
            }
        }

    /**
     * The request codes are passed to resolveResult, and the ARG_ keys name both the intent extras
     * and the login fragment's arguments.
     */
    companion object {
        const val REQUEST_RESOLVE_SL = 2
        const val REQUEST_SAVE_SL = 3
        const val ARG_ACCOUNT_NAME = "ACCOUNT_NAME"
        const val ARG_ACCOUNT_PASSWORD = "ACCOUNT_PASS"
        const val ARG_AUTH_TYPE = "AUTH_TYPE"
        const val ARG_SPECIAL_SITE_LINK = "SPECIAL_SITE_LINK"
        var sActivity: WeakReference<AuthenticatorActivity>? = null

        /**
         * Filled by each onCreate from the OAuth links response and shared by all instances, keyed
         * by the provider keys of OAuthConst.PROVIDER_TO_LINK_NAME.
         */
        val mProvidersLinks: MutableMap<Int, String> = HashMap()
    }
}
