/*
 * Drives the sign-in screen: it validates the login and password fields and hands them to
 * AppAccountManager, or starts a provider login by URL or through the Facebook LoginManager. Every
 * sign-in path builds a SuccessCommand and a FailCommand and passes them to the account manager.
 * The success command moves the user into MainActivity and may save the credentials. The fail
 * command re-enables the login button and can swap the form for a frozen-account panel. View
 * references live only between onCreateView and onDestroyView, so each public setter checks them
 * for null inside a runUI block.
 */
package com.mt.app.spaces.activities.authenticator.fragments

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.common.api.ResolvableApiException
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AuthenticatorActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiConst
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.fragments.RulesFragment
import com.mt.app.spaces.views.ErrorEditText
import org.json.JSONException
import org.json.JSONObject

class AuthenticationFragment : Fragment(), View.OnClickListener, View.OnKeyListener {
    /**
     * Doubles as a re-entry guard: submit disables it before signing in, and it is enabled again
     * on a validation error or by FailCommand.
     */
    private var mainButton: Button? = null
    /**
     * Created once per fragment instance; the Facebook callback is registered on it in onCreate
     * and it is passed to every Facebook login call.
     */
    private val callbackManager = CallbackManager.Factory.create()
    private var freezeLayout: LinearLayout? = null
    private var freezeText: TextView? = null
    private var unfreezeButton: Button? = null
    private var cancelButton: Button? = null
    private var regText: TextView? = null
    private var formLayout: LinearLayout? = null
    private var passwordTextField: ErrorEditText? = null
    private var loginTextField: ErrorEditText? = null
    /**
     * Read from the SPECIAL_SITE_LINK argument; when null, the without-login button opens
     * Const.domain instead.
     */
    private var mSpecialSiteLink: String? = null

    /**
     * Does nothing for a provider id that has no entry in mProvidersLinks. Otherwise it starts at
     * once if the rules are accepted, or defers the start until the rules dialog runs its command.
     */
    private fun _OAuthClick(pProviderId: Int) {
        if (AuthenticatorActivity.mProvidersLinks.containsKey(pProviderId)) {
            if (SpacesApp.instance.isRulesAccepted == true) {
                startOAuth(pProviderId)
            } else {
                RulesFragment.setupAndShow(object : Command() {
                    override fun execute() {
                        SpacesApp.runUI { startOAuth(pProviderId) }
                    }
                })
            }
        }
    }

    private fun startOAuth(pProviderId: Int) {
        // Provider 4 is never opened by URL; its link only serves as a presence check elsewhere,
        // and the fb button has its own LoginManager listener.
        if (pProviderId != 4) {
            SpacesApp.instance.startMainWithURL(
                AuthenticatorActivity.mProvidersLinks[pProviderId], true
            )
        }
    }

    fun clearPasswordFocus() {
        // Runs through runUI, so it can be called from any thread; it does nothing after
        // onDestroyView has nulled the field.
        SpacesApp.runUI { if (passwordTextField != null) passwordTextField!!.clearFocus() }
    }

    override fun onClick(v: View) {
        // Any click, whatever its target, first clears credentialsNeed on the authenticator
        // activity.
        val activity = SpacesApp.instance.currentActivity
        if (activity is AuthenticatorActivity) {
            activity.credentialsNeed = false
        }
        when (v.id) {
            R.id.btnLogin -> if (SpacesApp.instance.isRulesAccepted == true) {
                submit(false)
            } else {
                RulesFragment.setupAndShow(object : Command() {
                    override fun execute() = SpacesApp.runUI { submit(false) }
                })
            }
            R.id.restore_nick -> if (activity is AuthenticatorActivity) {
                activity.restoreNick.launch(Unit)
            }
            R.id.without_login -> SpacesApp.instance.startMainWithURL(
                mSpecialSiteLink ?: Const.domain, true
            )
            R.id.vk -> _OAuthClick(1)
            R.id.odnk -> _OAuthClick(2)
            R.id.my_mir -> _OAuthClick(3)
            R.id.fb -> _OAuthClick(4)
            // The rules dialog opens only when mProvidersLinks holds key 4, and it is given no
            // follow-up command.
            R.id.rules -> if (AuthenticatorActivity.mProvidersLinks.containsKey(4)) {
                RulesFragment.setupAndShow(null)
            }
        }
    }

    /**
     * Inner class, so it reads and changes this fragment's view fields. Username and password are
     * null for external logins, which keeps the frozen-account panel from appearing on those
     * paths.
     */
    inner class FailCommand(
        private val username: String?,
        private val password: String?,
        private val successCommand: SuccessCommand
    ) : Command() {
        override fun execute() {
            // The code is read before posting to runUI, so the UI block only works with a captured
            // value.
            val code = getInt("code")
            SpacesApp.runUI {
                // For a frozen account, the form and registration text are hidden, and a panel
                // formatted with the username is shown in their place.
                if (code == ApiConst.API_CODE.COMMON.ERR_USER_IS_FROZEN && username != null && password != null) {
                    if (freezeText != null) {
                        freezeText!!.text = HtmlCompat.fromHtml(
                            SpacesApp.s(R.string.freeze_text, username),
                            HtmlCompat.FROM_HTML_MODE_LEGACY
                        )
                    }
                    if (freezeLayout != null) freezeLayout!!.visibility = View.VISIBLE
                    if (unfreezeButton != null) {
                        unfreezeButton!!.setOnClickListener {
                            // Retries with the same username, password and success command through
                            // signInFrozen; the nested fail command only re-enables the login
                            // button.
                            AppAccountManager.instance.signInFrozen(
                                SpacesApp.context(activity),
                                username,
                                password,
                                successCommand,
                                object : Command() {
                                    override fun execute() {
                                        if (mainButton != null) mainButton!!.isEnabled = true
                                    }
                                })
                        }
                    }
                    if (cancelButton != null) {
                        cancelButton!!.setOnClickListener {
                            // Cancel restores the form and hides the panel but leaves regText
                            // hidden.
                            if (freezeLayout != null) freezeLayout!!.visibility = View.GONE
                            if (formLayout != null) formLayout!!.visibility = View.VISIBLE
                        }
                    }
                    if (formLayout != null) formLayout!!.visibility = View.GONE
                    if (regText != null) regText!!.visibility = View.GONE
                }
                // Runs on every failure, frozen or not, so the button is always usable again
                // afterwards.
                if (mainButton != null) mainButton!!.isEnabled = true
                if (formLayout != null) formLayout!!.requestFocus()
            }
        }
    }

    /**
     * Nested rather than inner, so it holds only the activity passed in and none of the fragment's
     * views. Username and password are null when the login came from Facebook.
     */
    class SuccessCommand(
        private val activity: FragmentActivity?,
        private val username: String?, private val password: String?
    ) : Command() {
        override fun execute() {
            // Returns when there is no activity, and it acts only when that activity is an
            // AuthenticatorActivity.
            val act: AppCompatActivity = (activity ?: return) as AppCompatActivity
            if (act is AuthenticatorActivity) {
                // The combined flags start MainActivity in a fresh task and clear the existing
                // one, carrying the activity's finishBundle along.
                MainActivity.startMainActivityWithFlags(
                    act,
                    act.finishBundle,
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                )
                var avatar: String? = null
                try {
                    val accountJson = AppAccountManager.instance.accountUserJson
                    if (accountJson != null) {
                        val json = JSONObject(accountJson)
                        // getString throws JSONException when "avatar" is missing; the catch logs
                        // it and avatar stays null, so the credential is saved without a picture.
                        avatar = json.getString("avatar")
                    }
                } catch (e: JSONException) {
                    Log.e("ERROR", "Strange info in user account json")
                }
                // Credentials are saved only for password logins; external logins pass nulls and
                // skip this block.
                if (username != null && password != null) {
                    val credential = Credential.Builder(username)
                        .setPassword(password)
                        .apply { if (avatar != null) setProfilePictureUri(Uri.parse(avatar)) }
                        .build()
                    val mCredentialsClient = act.credentialsClient
                    if (mCredentialsClient != null) {
                        val task = mCredentialsClient.save(credential)
                        if (task != null) {
                            task.addOnCompleteListener { task ->
                                if (!task.isSuccessful) {
                                    val e = task.exception
                                    // Only a resolvable save failure is passed to the activity;
                                    // any other failure is dropped silently.
                                    if (e is ResolvableApiException) act.resolveResult(
                                        e,
                                        3
                                    )
                                }
                            }
                        }
                    }
                }
                // finishBundle is cleared only after it has been passed to MainActivity, and then
                // the authenticator closes.
                act.finishBundle = null
                act.finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The registration is tied to callbackManager, so only logins started with that same
        // manager (the fb button's) reach this callback.
        LoginManager.getInstance().registerCallback(
            callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    (activity as AuthenticatorActivity?)?.showProgressDialog(
                        SpacesApp.s(
                            R.string.loading
                        )
                    )
                    // Commands get null credentials, so success skips the credential save and
                    // failure skips the freeze panel.
                    val success = SuccessCommand(activity, null, null)
                    val fail = FailCommand(null, null, success)
                    val token = AccessToken.getCurrentAccessToken()
                    // Without a current access token, loginExternal is not called.
                    if (token != null) {
                        AppAccountManager.instance.loginExternal(token.token, success, fail)
                    }
                }

                override fun onCancel() {}
                override fun onError(exception: FacebookException) {}
            })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_authentification, container, false)
        view.requestFocus()
        mainButton = view.findViewById(R.id.btnLogin)
        mainButton!!.setOnClickListener(this)
        view.findViewById<TextView>(R.id.restore_nick).setOnClickListener(this)
        freezeLayout = view.findViewById(R.id.freeze_layout)
        freezeText = view.findViewById(R.id.freeze_text)
        unfreezeButton = view.findViewById(R.id.unfreeze_button)
        cancelButton = view.findViewById(R.id.cancel_button)
        regText = view.findViewById(R.id.reg_text)
        val oauthLayout = view.findViewById<LinearLayout>(R.id.oauth_container)
        if (oauthLayout != null) {
            // The OAuth row gets a fixed 185dp width with a 20dp top margin, whatever size the
            // layout file declares.
            val layoutParams = LinearLayout.LayoutParams(Toolkit.dpToPx(185), ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins(0, Toolkit.dpToPx(20), 0, 0)
            oauthLayout.layoutParams = layoutParams
        }
        val btnVK = view.findViewById<ImageView>(R.id.vk)
        // MULTIPLY tints the shared background drawable with each provider's brand colour while
        // keeping its shape.
        btnVK.background.colorFilter =
            PorterDuffColorFilter(SpacesApp.c(R.color.vk_button), PorterDuff.Mode.MULTIPLY)
        btnVK.setOnClickListener(this)
        val btnOK = view.findViewById<ImageView>(R.id.odnk)
        btnOK.background.colorFilter =
            PorterDuffColorFilter(SpacesApp.c(R.color.ok_button), PorterDuff.Mode.MULTIPLY)
        btnOK.setOnClickListener(this)
        val btnMR = view.findViewById<ImageView>(R.id.my_mir)
        btnMR.background.colorFilter =
            PorterDuffColorFilter(SpacesApp.c(R.color.mir_button), PorterDuff.Mode.MULTIPLY)
        btnMR.setOnClickListener(this)
        // Weight 1 with a 20dp base width lets the my_mir button take the row's spare width, with
        // 8dp and 18dp side margins.
        val layoutParams = LinearLayout.LayoutParams(Toolkit.dpToPx(20), Toolkit.dpToPx(36))
        layoutParams.weight = 1f
        layoutParams.setMargins(Toolkit.dpToPx(8), 0, Toolkit.dpToPx(18), 0)
        btnMR.layoutParams = layoutParams
        val btnFB = view.findViewById<ImageView>(R.id.fb)
        btnFB.background.colorFilter =
            PorterDuffColorFilter(SpacesApp.c(R.color.fb_button), PorterDuff.Mode.MULTIPLY)
        // This listener replaces the fragment as the fb button's click handler, so its clicks
        // never reach onClick. The button is hidden right after, so the handler only matters if it
        // is shown again.
        btnFB.setOnClickListener {
            if (SpacesApp.instance.isRulesAccepted == true) {
                LoginManager.getInstance().logInWithReadPermissions(
                    this@AuthenticationFragment,
                    callbackManager,
                    listOf("public_profile", "user_friends", "email")
                )
            } else {
                RulesFragment.setupAndShow(object : Command() {
                    override fun execute() {
                        SpacesApp.runUI {
                            LoginManager.getInstance().logInWithReadPermissions(
                                this@AuthenticationFragment,
                                callbackManager,
                                listOf("public_profile", "user_friends", "email")
                            )
                        }
                    }
                })
            }
        }
        btnFB.visibility = View.GONE
        formLayout = view.findViewById(R.id.form_layout)
        view.findViewById<ImageButton>(R.id.without_login)?.setOnClickListener(this)
        passwordTextField = view.findViewById(R.id.editPassword)
        if (passwordTextField != null) {
            passwordTextField!!.setOnKeyListener(this)
            passwordTextField!!.setOnEditorActionListener { v, actionId, event ->
                if (actionId == 2) {
                    onClick(mainButton!!)
                    return@setOnEditorActionListener true
                }
                false
            }
        }
        loginTextField = view.findViewById(R.id.editLogin)
        if (loginTextField != null) {
            loginTextField!!.setOnKeyListener(this)
        }
        if (arguments != null) {
            val login = requireArguments().getString("ACCOUNT_NAME")
            val password = requireArguments().getString("ACCOUNT_PASS")
            // A preset account name fills in the login and locks that field; the password is
            // filled in only alongside it and may be null.
            if (login != null) {
                loginTextField?.setText(login)
                loginTextField?.isEnabled = false
                passwordTextField?.setText(password)
            }
            mSpecialSiteLink = requireArguments().getString("SPECIAL_SITE_LINK", null)
        }
        view.findViewById<TextView>(R.id.rules)?.setOnClickListener(this)
        return view
    }

    /**
     * Nulling every view reference makes later runUI callbacks and setters into no-ops instead of
     * touching a detached view hierarchy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mainButton = null
        freezeLayout = null
        freezeText = null
        unfreezeButton = null
        cancelButton = null
        regText = null
        formLayout = null
        passwordTextField = null
        loginTextField = null
    }

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Only key-up of Enter is handled, so one press acts once. Enter in the login field moves
        // focus to the password field, and Enter in the password field submits.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
            when (v.id) {
                R.id.editLogin -> passwordTextField?.requestFocus()
                R.id.editPassword -> onClick(mainButton!!)
                else -> return false
            }
            return true
        }
        return false
    }

    /**
     * Ignores a null credential. It fills the fields only while both exist; the login field is
     * filled even if it was locked by a preset account.
     */
    fun processRetrievedCredential(credential: Credential?) {
        if (credential != null) {
            SpacesApp.runUI {
                if (loginTextField != null && passwordTextField != null) {
                    loginTextField!!.setText(credential.id)
                    passwordTextField?.setText(credential.password)
                }
            }
        }
    }

    /**
     * Removes the stored account and then, on the UI thread, empties both fields and unlocks the
     * login field that a preset ACCOUNT_NAME may have disabled.
     */
    fun removeAccount() {
        AppAccountManager.instance.removeAccount(activity as? AppCompatActivity)
        SpacesApp.runUI {
            if (loginTextField != null && passwordTextField != null) {
                loginTextField!!.setText("")
                loginTextField?.setEnabled(true)
                passwordTextField?.setText("")
            }
        }
    }

    fun setLogin(pLogin: String?) {
        SpacesApp.runUI { if (loginTextField != null) loginTextField!!.setText(pLogin) }
    }

    fun setPassword(pPassword: String?, submit: Boolean, needCookie: Boolean) {
        SpacesApp.runUI {
            if (passwordTextField != null) passwordTextField!!.setText(pPassword)
            // Submitting inside the same runUI block ensures validation sees the password that was
            // just set.
            if (submit) submit(needCookie)
        }
    }

    fun setRegText(pText: String?) {
        SpacesApp.runUI {
            // Makes the registration text visible before setting it, so a null text shows an empty
            // view.
            if (regText != null) regText!!.visibility = View.VISIBLE
            regText?.setText(pText)
        }
    }

    fun submit() = submit(false)

    /**
     * Proceeds only when the button is enabled (or absent) and the login field exists. Both fields
     * are always checked, so both can get errors in one pass. For example, an empty login with
     * password "x" gives isError true, sets the login error, re-enables the button and never calls
     * signIn.
     */
    fun submit(needCookie: Boolean) {
        if ((mainButton == null || mainButton!!.isEnabled) && loginTextField != null) {
            mainButton?.isEnabled = false
            var isError = false
            val login = loginTextField!!.text.toString()
            if (TextUtils.isEmpty(login)) {
                isError = true
                loginTextField!!.error = getString(R.string.empty_login)
            }
            val password = passwordTextField!!.text.toString()
            if (TextUtils.isEmpty(password)) {
                isError = true
                passwordTextField!!.error = getString(R.string.empty_password)
            }
            if (!isError) {
                // The success command is also given to FailCommand so that the unfreeze retry can
                // finish through the same path.
                val success = SuccessCommand(activity, login, password)
                val fail = FailCommand(login, password, success)
                AppAccountManager.instance.signIn(
                    SpacesApp.context(activity), login, password, needCookie,
                    success, fail
                )
            } else {
                if (mainButton != null) mainButton!!.isEnabled = true
            }
        }
    }
}
