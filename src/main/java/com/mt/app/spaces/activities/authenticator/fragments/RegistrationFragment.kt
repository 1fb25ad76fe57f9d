/*
 * Runs the registration screen of the authenticator flow. It sends the typed contact to the
 * "api/reg" endpoint and, depending on the reply, switches between three stages (entry form,
 * phone-call instructions, already-registered notice) or hands the result to the hosting
 * AuthenticatorActivity. Social sign-in buttons open provider links, and the Facebook button goes
 * through the Facebook LoginManager callback registered in onCreate. Stage changes go through
 * showStage, which records a short history in prevStages so OnBackPressed can step back. View
 * fields are filled in onCreateView and cleared in onDestroyView, so async callbacks null-check
 * them before touching the UI.
 */
package com.mt.app.spaces.activities.authenticator.fragments

import android.accounts.AccountManager
import android.app.Activity
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AuthenticatorActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.fragments.RulesFragment
import com.mt.app.spaces.models.InfoModel
import org.json.JSONException

/**
 * Listens for clicks on its own buttons; most buttons route through onClick, but the Facebook
 * button gets a separate lambda listener.
 */
class RegistrationFragment : Fragment(), View.OnClickListener {

    /**
     * The Facebook SDK delivers login results only through a CallbackManager's onActivityResult,
     * so whatever receives the activity result must forward it to this instance for the callback
     * registered in onCreate to fire.
     */
    val callbackManager: CallbackManager = CallbackManager.Factory.create()

    private var loginTextField: TextView? = null
    private var registrationContainer: ViewGroup? = null
    private var phoneRegistrationContainer: ViewGroup? = null
    private var alreadyRegContainer: ViewGroup? = null
    private var phoneRegisterTextView: TextView? = null
    /**
     * Contact last sent by registrationOnServer; confirmOnServer and the result bundles reuse it,
     * so confirmOnServer must not run before a registration request has set it.
     */
    private var currentLogin: String? = null
    private var regText: TextView? = null

    /**
     * Server answer from the canSmsReg query; it starts at 1 and only decides which hint the login
     * field shows.
     */
    private var canSmsReg: Int = 1

    private var registrationLayout: LinearLayout? = null

    private var alreadyRegView: TextView? = null


    /**
     * Returns silently when the activity has no link for the provider id. Otherwise it opens the
     * link at once if the rules were accepted, or first shows the rules and continues on the UI
     * thread from the accept command.
     */
    private fun _OAuthClick(provider: Int) {

        if (!AuthenticatorActivity.mProvidersLinks.containsKey(provider)) {
            return
        }

        if (SpacesApp.getInstance().isRulesAccepted) {
            this.startOAuth(provider)
        } else {
            RulesFragment.setupAndShow(object : Command() {
                override fun execute() {
                    SpacesApp.runUI {
                        this@RegistrationFragment.startOAuth(provider)
                    }
                }
            })
        }
    }

    /**
     * Confirms a phone registration for currentLogin; the progress dialog is hidden on both
     * success and failure.
     */
    private fun confirmOnServer() {

        val params = ApiParams()
        params.put("contact", currentLogin!!)

        Toolkit.showProgressDialog(R.string.loading)

        ApiQuery.post(ApiQuery.getAction("api/reg"), "confirm", params)
                .onSuccess { query, response ->
                    Toolkit.hideProgressDialog()
                    // The result is only delivered when the fragment is still attached to an
                    // AuthenticatorActivity; otherwise the reply is dropped.
                    this.activity?.let { activity ->
                        if (activity is AuthenticatorActivity) {

                            if (loginTextField != null)
                                Toolkit.hideKeyboard(loginTextField!!)

                            val data = Bundle()
                            data.putString(AccountManager.KEY_ACCOUNT_NAME, currentLogin)
                            data.putInt("reg_type", REG_TYPE_PHONE)
                            // The password comes from the server reply, and need_cookie is set
                            // only on this confirm path, not on the plain registration result.
                            data.putString(AccountManager.KEY_PASSWORD, response.getString("password"))
                            data.putBoolean("need_cookie", true)

                            activity.onRegistrationResult(Activity.RESULT_OK, data)
                        }
                    }
                }
                .onFailure { query, err ->
                    Toolkit.hideProgressDialog()
                    // Without an error object there is no server code to translate, so a generic
                    // error string is shown instead.
                    if (err != null)
                        setError(ApiQuery.getCodeString(err))
                    else
                        setError(SpacesApp.s(R.string.error))
                }
                .execute()
    }

    /**
     * Maps ENTER_REG to ENTER_PHONE_REG and every other stage back to ENTER_REG.
     */
    private fun nextStage(curStage: Int): Int {
        return if (curStage == ENTER_REG)
            ENTER_PHONE_REG
        else
            ENTER_REG
    }

    /**
     * Inverse mapping: ENTER_PHONE_REG goes to ENTER_REG, and any other stage, including
     * ALREADY_REG, goes to ENTER_PHONE_REG.
     */
    private fun prevStage(curStage: Int): Int {
        return if (curStage == ENTER_PHONE_REG) ENTER_REG else ENTER_PHONE_REG
    }

    /**
     * Sends the typed contact to the "new" action and picks the next screen from the reply. With
     * retrieve set, the request also carries Retrieve=1.
     */
    internal fun registrationOnServer(retrieve: Boolean) {

        if (loginTextField == null)
            return

        val login = loginTextField!!.text.toString()
        // Stored before the request so the success handler and a later confirmOnServer use the
        // exact text that was sent.
        currentLogin = login

        val params = ApiParams()
        params.put("contact", login as Any)
        if (retrieve)
            params.put("Retrieve", 1)

        Toolkit.showProgressDialog(R.string.loading)

        ApiQuery.post(ApiQuery.getAction("api/reg"), "new", params)
                .onSuccess { query, response ->

                    Toolkit.hideProgressDialog()

                    // An already authorised account whose user is marked autoreg skips the stage
                    // flow: the browser opens a confirmation URL and the activity finishes.
                    val auth_type = AppAccountManager.getInstance().isAuth
                    if (auth_type) {
                        val user = SpacesApp.getInstance().user
                        if (user!!.isAutoreg) {

                            val reg_type = response!!.optInt("reg_type", 0)
                            // Stays empty for any reg_type other than phone or email, for example
                            // the default 0 when the field is missing.
                            var url: String? = ""
                            when (reg_type) {
                                REG_TYPE_EMAIL -> url = InfoModel.getInstance().getEmailConfirmUrl(currentLogin, SpacesApp.getInstance().ck)
                                REG_TYPE_PHONE -> url = InfoModel.getInstance().getPhoneConfirmUrl(currentLogin, SpacesApp.getInstance().ck)
                            }
                            SpacesApp.getInstance().startMainWithURL(url, false)
                            this.activity?.run { finish() }
                            return@onSuccess
                        }
                    }

                    val reg_type = response!!.optInt("reg_type", 0)

                    // A phone reply with call details switches to the phone stage and shows the
                    // call instructions. Every other reply is passed straight to the activity as a
                    // finished registration.
                    if (reg_type == REG_TYPE_PHONE && response.has("call_details")) {

                        SpacesApp.runUI {
                            // The view may have been destroyed while the request ran; the
                            // container check keeps showStage's non-null assertions from failing.
                            if (registrationContainer == null) return@runUI
                            showStage(nextStage(currentStage), false)

                            try {
                                val callDetails = response.getJSONObject("call_details")

                                // The text is the phone description, a blank line, then the
                                // restore note built from ttl_conan, each parsed as legacy HTML.
                                phoneRegisterTextView?.text = TextUtils.concat(
                                        HtmlCompat.fromHtml(SpacesApp.s(R.string.phone_reg_descr_1,
                                                callDetails.getString("phone_tel"),
                                                callDetails.getString("phone")), HtmlCompat.FROM_HTML_MODE_LEGACY),
                                        "\n",
                                        "\n",
                                        HtmlCompat.fromHtml(SpacesApp.s(R.string.restore_descr_2,
                                                callDetails.getString("ttl_conan")
                                        ), HtmlCompat.FROM_HTML_MODE_LEGACY)
                                )
                            } catch (e: JSONException) {
                                // A missing call_details key leaves the stage switched but the
                                // description text unchanged.
                                Log.e("ERROR", "FAILED CALL DETAILS $e")
                            }
                        }
                    } else {
                        this.activity?.let { activity ->
                            if (activity is AuthenticatorActivity) {

                                if (loginTextField != null)
                                    Toolkit.hideKeyboard(loginTextField!!)

                                val data = Bundle()
                                data.putString(AccountManager.KEY_ACCOUNT_NAME, currentLogin)
                                // Unlike confirmOnServer, this bundle carries the server's
                                // reg_type and no password.
                                data.putInt("reg_type", reg_type)
                                activity.onRegistrationResult(Activity.RESULT_OK, data)
                            }
                        }
                    }


                }
                .onFailure { query, err ->

                    Toolkit.hideProgressDialog()

                    if (err != null) {

                        // Code 3002 means the contact is already registered: the server's error
                        // text is shown in the already-registered stage instead of as a field
                        // error.
                        if (err.getInt("code") == 3002) {

                            val text = err.getString("error")

                            SpacesApp.runUI {
                                if (loginTextField != null)
                                    Toolkit.hideKeyboard(loginTextField!!)
                                // Guards showStage, which asserts that all containers are
                                // non-null.
                                if (alreadyRegContainer == null) return@runUI
                                alreadyRegView?.text = Toolkit.processText(text)
                                showStage(ALREADY_REG, false)
                            }
                        } else {
                            setError(ApiQuery.getCodeString(err))
                        }

                    } else {
                        setError(SpacesApp.s(R.string.error))
                    }
                }
                .execute()
    }

    /**
     * Shows an error on the login field while the entry form is visible. Otherwise, including when
     * the view is gone (null counts as GONE), it shows a toast.
     */
    private fun setError(text: String) {

        if ((registrationContainer?.visibility ?: View.GONE) == View.VISIBLE) {
            SpacesApp.runUI {
                loginTextField?.error = text
            }
        } else {
            SpacesApp.getInstance().showToast(text, Toast.LENGTH_SHORT)
        }
    }

    /**
     * Precondition: all three containers must exist, since each branch asserts them. Exactly one
     * container is made visible, and only the entry form gets 20dp bottom padding. An unknown
     * stage changes no views but is still recorded.
     */
    private fun showStage(stage: Int, dontRemember: Boolean) {
        when (stage) {
            ENTER_REG -> {
                registrationContainer!!.visibility = View.VISIBLE
                phoneRegistrationContainer!!.visibility = View.GONE
                alreadyRegContainer!!.visibility = View.GONE

                if (registrationLayout != null)
                    registrationLayout!!.setPadding(0, 0, 0, Toolkit.dpToPx(20))
            }
            ENTER_PHONE_REG -> {
                registrationContainer!!.visibility = View.GONE
                phoneRegistrationContainer!!.visibility = View.VISIBLE
                alreadyRegContainer!!.visibility = View.GONE

                if (registrationLayout != null)
                    registrationLayout!!.setPadding(0, 0, 0, 0)
            }
            ALREADY_REG -> {
                registrationContainer!!.visibility = View.GONE
                phoneRegistrationContainer!!.visibility = View.GONE
                alreadyRegContainer!!.visibility = View.VISIBLE

                if (registrationLayout != null)
                    registrationLayout!!.setPadding(0, 0, 0, 0)
            }
        }

        // Pushes the stage being left, capped at two entries. Example: ENTER_REG to
        // ENTER_PHONE_REG gives prevStages [1] and currentStage 2; a later move to ALREADY_REG
        // gives [1, 2].
        if (!dontRemember) {
            prevStages.add(currentStage)
            // A third entry drops the oldest, so at most two steps can be undone.
            if (prevStages.size > 2)
                prevStages.removeAt(0)
        }

        currentStage = stage
    }

    /**
     * Id 4 does nothing here; any other id opens its link from mProvidersLinks, cast to String.
     */
    private fun startOAuth(providerId: Int) {

        when (providerId) {
            4 ->
                return
            else -> {
                SpacesApp.getInstance().startMainWithURL(AuthenticatorActivity.mProvidersLinks[providerId] as String, true)
            }
        }
    }

    /**
     * Registers the Facebook login callback once per fragment instance. Cancel and error are
     * ignored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LoginManager.getInstance().registerCallback(callbackManager,
                object : FacebookCallback<LoginResult> {

                    override fun onSuccess(loginResult: LoginResult) {

                        (this@RegistrationFragment.activity as AuthenticatorActivity?)?.showProgressDialog(SpacesApp.s(R.string.loading))

                        // The success command is built before the token check, but login only runs
                        // when a current access token exists.
                        val success = AuthenticationFragment.SuccessCommand(this@RegistrationFragment.activity, null, null)
                        val token = AccessToken.getCurrentAccessToken()
                        if (token != null) {
                            AppAccountManager.getInstance().loginExternal(token.token, success, null)
                        }
                    }

                    override fun onCancel() {

                    }

                    override fun onError(exception: FacebookException) {
                    }
                })
    }

    /**
     * Inflates the layout, starts the canSmsReg query, and wires every button. Views it stores
     * here are released in onDestroyView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_registration, container, false)


        loginTextField = view.findViewById<View>(R.id.editLogin) as TextView?

        val params1 = ApiParams()

        // A nonzero can value lets the field accept email or phone, zero restricts it to email,
        // and a failed query falls back to email or phone.
        ApiQuery.post(ApiQuery.getAction("api/common"), "canSmsReg", params1)
                .onSuccess { query, response ->
                    canSmsReg = response!!.getInt("can")

                    SpacesApp.runUI {
                        if (canSmsReg != 0) {
                            loginTextField?.setHint(R.string.enter_email_or_phone)
                        } else {
                            loginTextField?.setHint(R.string.email)
                        }
                    }
                }
                .onFailure { query, err ->
                    loginTextField?.setHint(R.string.enter_email_or_phone)
                }
                .execute()

        // These casts are nullable, so a layout without one of these ids leaves the field null
        // rather than throwing here.
        registrationContainer = view.findViewById<View>(R.id.registration_container) as ViewGroup?
        phoneRegistrationContainer = view.findViewById<View>(R.id.phone_registration_container) as ViewGroup?
        alreadyRegContainer = view.findViewById<View>(R.id.already_registred_container) as ViewGroup?
        phoneRegisterTextView = view.findViewById<View>(R.id.phone_register_text_view) as TextView?
        phoneRegisterTextView?.let { textView ->
            textView.movementMethod = LinkMovementMethod.getInstance()
            // Makes phone numbers in the call instructions tappable, shown in the app's link
            // colour.
            Linkify.addLinks(textView, Linkify.PHONE_NUMBERS)
            textView.setLinkTextColor(SpacesApp.c(R.color.link))
        }

        view.findViewById<LinearLayout>(R.id.btnPhoneRegister).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.btnPhoneRegisterIcon).setColorFilter(SpacesApp.c(R.color.colorWhite), PorterDuff.Mode.SRC_IN)

        view.findViewById<LinearLayout>(R.id.btnRegister).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.btnRegisterIcon).setColorFilter(SpacesApp.c(R.color.colorWhite), PorterDuff.Mode.SRC_IN)

        var button: ImageView

        val oaContainer = view.findViewById<LinearLayout>(R.id.oauth_container)
        if (oaContainer != null) {
            // Only when the layout has an OAuth container: it is fixed at 185dp wide with a 20dp
            // top margin.
            val lp = LinearLayout.LayoutParams(Toolkit.dpToPx(185), LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.setMargins(0, Toolkit.dpToPx(20), 0, 0)
            oaContainer.layoutParams = lp
        }

        button = view.findViewById(R.id.vk)
        button.background.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.vk_button), PorterDuff.Mode.MULTIPLY)
        button.setOnClickListener(this)

        button = view.findViewById(R.id.odnk)
        button.background.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.ok_button), PorterDuff.Mode.MULTIPLY)
        button.setOnClickListener(this)

        button = view.findViewById(R.id.my_mir)
        button.background.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.mir_button), PorterDuff.Mode.MULTIPLY)
        button.setOnClickListener(this)

        // Applies only to the my_mir button, which is still the value of button at this point: a
        // 20x36dp base size with weight 1 and 8dp/18dp side margins.
        val marginParams1 = LinearLayout.LayoutParams(Toolkit.dpToPx(20), Toolkit.dpToPx(36))
        marginParams1.weight = 1f
        marginParams1.setMargins(Toolkit.dpToPx(8), 0, Toolkit.dpToPx(18), 0)
        button.layoutParams = marginParams1

        button = view.findViewById(R.id.fb)
        button.background.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.fb_button), PorterDuff.Mode.MULTIPLY)
        // The Facebook button uses this lambda instead of the fragment listener, and the same
        // rules gate applies before the Facebook login is requested.
        button.setOnClickListener {

            if (SpacesApp.getInstance().isRulesAccepted) {
                LoginManager.getInstance().logInWithReadPermissions(this@RegistrationFragment, callbackManager, listOf("public_profile", "user_friends", "email"))
            } else {
                RulesFragment.setupAndShow(object : Command() {
                    override fun execute() {
                        SpacesApp.runUI {
                            LoginManager.getInstance().logInWithReadPermissions(this@RegistrationFragment, callbackManager, listOf("public_profile", "user_friends", "email"))
                        }
                    }
                })
            }
        }
        // The Facebook button is set up but hidden.
        button.visibility = View.GONE

        val rulesTextView = view.findViewById<TextView>(R.id.rules)
        if (rulesTextView != null)
            rulesTextView.setOnClickListener(this)

        regText = view.findViewById<View>(R.id.reg_text) as TextView?

        registrationLayout = view.findViewById(R.id.registration_layout)

        // LinkMovementMethod lets links in the processed server text respond to taps.
        alreadyRegView = view.findViewById<TextView>(R.id.already_reg_text)
        alreadyRegView?.movementMethod = LinkMovementMethod.getInstance()

        return view
    }

    /**
     * Clears every stored view reference so callbacks that finish after the view is destroyed hit
     * their null checks instead of a dead hierarchy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        loginTextField = null
        registrationContainer = null
        phoneRegistrationContainer = null
        alreadyRegContainer = null
        phoneRegisterTextView = null
        regText = null
        registrationLayout = null
        alreadyRegView = null
    }

    /**
     * Every click first hides the registration hint text; regText is asserted, so clicks must only
     * arrive while the view exists.
     */
    override fun onClick(view: View) {
        regText!!.visibility = View.GONE

        when (view.id) {
            R.id.vk ->
                _OAuthClick(1)
            R.id.odnk ->
                _OAuthClick(2)
            R.id.my_mir ->
                _OAuthClick(3)
            R.id.fb ->
                _OAuthClick(4)
            R.id.rules ->
                RulesFragment.setupAndShow(null)
            // The phone-stage button confirms the registration started earlier with currentLogin.
            R.id.btnPhoneRegister ->
                confirmOnServer()
            R.id.btnRegister ->
                if (SpacesApp.getInstance().isRulesAccepted) {
                    // The activity gets two commands: one sends the registration with Retrieve,
                    // the other without. Which one runs is up to registerSMSReceiver. The same
                    // call is repeated after rules acceptance.
                    val activity = AuthenticatorActivity.sActivity?.get()
                    activity?.run {
                        registerSMSReceiver(object : Command() {
                            override fun execute() {
                                registrationOnServer(true)
                            }
                        }, object : Command() {
                            override fun execute() {
                                registrationOnServer(false)
                            }
                        })
                    }
                } else {
                    RulesFragment.setupAndShow(object : Command() {
                        override fun execute() {
                            SpacesApp.runUI {
                                val activity = AuthenticatorActivity.sActivity?.get()
                                activity?.run {
                                    registerSMSReceiver(object : Command() {
                                        override fun execute() {
                                            registrationOnServer(true)
                                        }
                                    }, object : Command() {
                                        override fun execute() {
                                            registrationOnServer(false)
                                        }
                                    })
                                }
                            }
                        }
                    })
                }
        }
    }

    /**
     * Returns true when it handled back by restoring the most recent stage without recording it.
     * Example: prevStages [1] and stage 2 become stage 1 with an empty list; a second back press
     * on ENTER_REG returns false.
     */
    fun OnBackPressed(): Boolean {

        if (currentStage != ENTER_REG && prevStages.size > 0) {
            showStage(prevStages[prevStages.size - 1], true)
            prevStages.removeAt(prevStages.size - 1)
            return true
        }

        return false
    }

    /**
     * Posts to the UI thread so it can be called from any thread; it does nothing once the view is
     * destroyed.
     */
    fun setRegText(str: String) {

        SpacesApp.runUI {
            regText?.visibility = View.VISIBLE
            regText?.text = str
        }
    }

    /**
     * Stage history written by showStage and read by OnBackPressed; it never holds more than two
     * entries.
     */
    private val prevStages = ArrayList<Int>(1)

    // Stage currently shown; each instance starts at the entry stage, like prevStages starts
    // empty.
    private var currentStage = ENTER_REG

    companion object {

        /**
         * Match the server's reg_type field; optInt's default of 0 equals neither value.
         */
        const val REG_TYPE_PHONE = 1
        const val REG_TYPE_EMAIL = 2

        /**
         * Stage ids used by showStage, nextStage and prevStage.
         */
        private const val ENTER_REG = 1
        private const val ENTER_PHONE_REG = 2
        private const val ALREADY_REG = 3

        private const val __STAGE_COUNT__ = 2
    }
}
