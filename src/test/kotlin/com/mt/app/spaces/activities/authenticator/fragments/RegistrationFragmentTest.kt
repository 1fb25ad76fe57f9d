package com.mt.app.spaces.activities.authenticator.fragments

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.facebook.internal.FacebookInitProvider
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.AuthenticatorActivity
import com.mt.app.spaces.classes.AppAccountManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.objects
import stubs.server.reg

class RegistrationFragmentTest : AppTest() {
    @Before
    fun resetApp() {
        StartApp.resetPicasso()
    }

    @After
    fun dropAccountManager() = AppAccountManager::class.java.getDeclaredField("sharedInstance").run { isAccessible = true; set(null, null) }

    /** The guest taps "Enter" on the home page; a first-time user lands on the registration tab. */
    private fun openRegistration(): AuthenticatorActivity {
        val home = StartApp.launch().get()
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.mt.app.spaces.FacebookInitProvider")
        home.findViewById<View>(R.id.menu_enter).performClick()
        val login = Robolectric.buildActivity(AuthenticatorActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        StartApp.settle(500)
        assertEquals(AuthenticatorActivity.FRAGMENT_INDEX.REGISTRATION, login.mPager!!.currentItem)
        return login
    }

    private fun <T : androidx.fragment.app.Fragment> page(login: AuthenticatorActivity, type: Class<T>) =
        login.supportFragmentManager.fragments.filterIsInstance(type).single().requireView()

    /** Types the contact and taps "Registration"; the app waits up to 2 s for the SMS retriever first. */
    private fun register(login: AuthenticatorActivity, contact: String) {
        SpacesApp.instance.acceptRules()
        page(login, RegistrationFragment::class.java).findViewById<EditText>(R.id.editLogin).setText(contact)
        page(login, RegistrationFragment::class.java).findViewById<View>(R.id.btnRegister).performClick()
        StartApp.settle(4000)
    }

    /** What the stand-in sent to this address by letter or SMS. */
    private fun sentTo(contact: String) = reg(StartApp.server).getJSONArray("outbox").objects().last { it.getString("to") == contact }.getString("text")

    @Test
    fun emailRegistrationSendsTheLetterAndTheNewUserLogsIn() {
        val login = openRegistration()
        register(login, "newcomer@mail.example")
        assertEquals("Пароль отправлен на почту newcomer@mail.example",
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(AuthenticatorActivity.FRAGMENT_INDEX.AUTHENTICATOR, login.mPager!!.currentItem)
        val form = page(login, AuthenticationFragment::class.java)
        assertEquals("newcomer@mail.example", form.findViewById<EditText>(R.id.editLogin).text.toString())
        // the user reads the password in the letter and logs in with it
        form.findViewById<EditText>(R.id.editPassword).setText(sentTo("newcomer@mail.example").substringAfter("Parol: "))
        form.findViewById<View>(R.id.btnLogin).performClick()
        StartApp.settle()
        val user = StartApp.server.data.getJSONArray("users").objects().last()
        assertEquals(user.getJSONObject("attributes").getString("name"), AppAccountManager.instance.account!!.name)
    }

    @Test
    fun phoneRegistrationShowsTheNumberToCallAndConfirmingLogsIn() {
        val login = openRegistration()
        register(login, "+79995550011")
        val page = page(login, RegistrationFragment::class.java)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.phone_registration_container).visibility)
        assertTrue(page.findViewById<TextView>(R.id.phone_register_text_view).text.contains("8 800 000-00-00"))
        page.findViewById<View>(R.id.btnPhoneRegister).performClick()
        StartApp.settle()
        val user = StartApp.server.data.getJSONArray("users").objects().last()
        assertEquals("+79995550011", user.getJSONArray("contacts").getString(0))
        assertEquals(user.getJSONObject("attributes").getString("name"), AppAccountManager.instance.account!!.name)
    }

    @Test
    fun phoneRegistrationOnAReopenedLoginScreenShowsTheNumberToCallAgain() {
        val first = openRegistration()
        register(first, "+79995550011")
        val login = Robolectric.buildActivity(AuthenticatorActivity::class.java, first.intent).setup().get()
        StartApp.settle(500)
        register(login, "+79995550012")
        assertEquals(View.VISIBLE, page(login, RegistrationFragment::class.java).findViewById<View>(R.id.phone_registration_container).visibility)
    }

    @Test
    fun takenContactShowsAlreadyRegisteredAndAMalformedOneTheCodesMessage() {
        val login = openRegistration()
        val users = StartApp.server.data.getJSONArray("users").length()
        register(login, "not a contact")
        val page = page(login, RegistrationFragment::class.java)
        assertEquals("Неверный контакт", page.findViewById<EditText>(R.id.editLogin).error.toString())
        register(login, "tester@mail.example")
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.already_registred_container).visibility)
        assertTrue(page.findViewById<TextView>(R.id.already_reg_text).text.contains("tester@mail.example уже зарегистрирован"))
        // Back returns to the form and the login screen stays
        login.onBackPressed()
        assertEquals(listOf(View.GONE, View.VISIBLE, false), listOf(page.findViewById<View>(R.id.already_registred_container).visibility,
            page.findViewById<View>(R.id.btnRegister).visibility, login.isFinishing))
        assertEquals(users, StartApp.server.data.getJSONArray("users").length())
    }
}
