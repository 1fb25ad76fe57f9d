package com.mt.app.spaces.classes

import android.accounts.AccountManager
import android.accounts.IAccountAuthenticator
import android.accounts.IAccountAuthenticatorResponse
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.facebook.internal.FacebookInitProvider
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.AuthenticatorActivity
import com.mt.app.spaces.activities.authenticator.fragments.AuthenticationFragment
import com.mt.app.spaces.services.AccountAuthenticatorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class AccountAuthenticatorTest : AppTest() {
    @Before
    fun resetApp() = StartApp.resetPicasso()

    @After
    fun dropAccountManager() = AppAccountManager::class.java.getDeclaredField("sharedInstance").run { isAccessible = true; set(null, null) }

    private val results = ArrayList<Bundle>()
    private val errors = ArrayList<Int>()

    /** What AccountManager hands the authenticator: its answers land in results and errors. */
    private val response = object : IAccountAuthenticatorResponse.Stub() {
        override fun onResult(value: Bundle) { results.add(value) }
        override fun onRequestContinued() {}
        override fun onError(code: Int, message: String?) { errors.add(code) }
    }

    /**
     * The system's part, which Robolectric's AccountManager does not play: it finds the authenticator of the
     * account type in the manifest, binds its service (AccountManager holds ACCOUNT_MANAGER) and calls it.
     */
    private fun authenticator(): IAccountAuthenticator {
        val app = RuntimeEnvironment.getApplication()
        val declared = app.packageManager.queryIntentServices(Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.packageName), 0)
        assertEquals(AccountAuthenticatorService::class.java.name, declared.single().serviceInfo.name)
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER")
        val service = Robolectric.buildService(AccountAuthenticatorService::class.java).create().get()
        return IAccountAuthenticator.Stub.asInterface(service.onBind(Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)))
    }

    /** "Add account" in the system settings: the login screen that the authenticator names. */
    private fun addAccount(): AuthenticatorActivity {
        StartApp.pointAppAtServer()
        val authenticator = authenticator()
        // An account manager that the last test's app made after its end would answer with that app's account
        dropAccountManager()
        authenticator.addAccount(response, SpacesApp.instance.packageName, null, null, Bundle())
        val intent = results.removeAt(0).getParcelable<Intent>(AccountManager.KEY_INTENT)!!
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.mt.app.spaces.FacebookInitProvider")
        val login = Robolectric.buildActivity(AuthenticatorActivity::class.java, intent).setup().get()
        StartApp.settle(500)
        return login
    }

    @Test
    fun addAccountOpensTheLoginScreenWhichAnswersWithTheAccount() {
        val login = addAccount()
        SpacesApp.instance.acceptRules()
        val form = login.supportFragmentManager.fragments.filterIsInstance<AuthenticationFragment>().single().requireView()
        form.findViewById<EditText>(R.id.editLogin).setText("tester")
        form.findViewById<EditText>(R.id.editPassword).setText("tester-pass")
        form.findViewById<View>(R.id.btnLogin).performClick()
        StartApp.settle()
        assertEquals("tester", results.single().getString(AccountManager.KEY_ACCOUNT_NAME))
        assertEquals(SpacesApp.instance.packageName, results.single().getString(AccountManager.KEY_ACCOUNT_TYPE))
    }

    @Test
    fun backingOutOfTheLoginScreenAnswersCanceled() {
        val login = addAccount()
        login.onBackPressed()
        assertEquals(listOf(AccountManager.ERROR_CODE_CANCELED), errors)
        assertEquals(0, results.size)
    }

    @Test
    fun removingTheAccountInTheSettingsLogsOut() {
        StartApp.pointAppAtServer()
        val before = StartApp.server.sessions.keys.toSet()
        StartApp.logIn("tester", "tester-pass")
        val sid = StartApp.server.sessions.keys.single { it !in before }
        authenticator().getAccountRemovalAllowed(response, AppAccountManager.instance.account!!)
        StartApp.settle()
        assertEquals(true, results.single().getBoolean(AccountManager.KEY_BOOLEAN_RESULT))
        assertFalse(StartApp.server.sessions.containsKey(sid))
        assertFalse(AppAccountManager.instance.isAuth)
    }
}
