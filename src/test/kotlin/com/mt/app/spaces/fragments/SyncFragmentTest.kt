package com.mt.app.spaces.fragments

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.ISyncContext
import android.content.ISyncAdapter
import android.content.SyncResult
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mt.app.spaces.AppTest
import com.mt.app.spaces.R
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.activities.MailDialogActivity
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.services.ContactsSyncAdapterService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.objects

/** The phone book of the device, which Robolectric lacks: one contact with an e-mail, in no group. */
class PhoneBook : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val cursor = MatrixCursor(projection)
        when (uri) {
            ContactsContract.Contacts.CONTENT_URI -> cursor.addRow(arrayOf(7, "Вторая", "0"))
            ContactsContract.CommonDataKinds.Email.CONTENT_URI -> cursor.addRow(arrayOf("second@mail.example"))
        }
        return cursor
    }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

class SyncFragmentTest : AppTest() {
    @Before
    fun resetApp() = StartApp.resetPicasso()

    @After
    fun dropAccountManager() = AppAccountManager::class.java.getDeclaredField("sharedInstance").run { isAccessible = true; set(null, null) }

    /** The system's part: it runs a requested sync through the sync adapter service that the manifest names. */
    private fun runRequestedSync(extras: Bundle) {
        val account = AppAccountManager.instance.account!!
        assertEquals(1, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests)
        val binder = Robolectric.buildService(ContactsSyncAdapterService::class.java).create().get().onBind(Intent("android.content.SyncAdapter"))
        // the adapter takes calls from the system's sync manager only
        ShadowBinder.setCallingUid(Process.SYSTEM_UID)
        ISyncAdapter.Stub.asInterface(binder).startSync(object : ISyncContext.Stub() {
            override fun sendHeartbeat() {}
            override fun onFinished(result: SyncResult) {}
        }, ContactsContract.AUTHORITY, account, extras)
        ShadowBinder.reset()
        StartApp.settle()
    }

    /**
     * The logged-in user grants the contacts permission; a user who never synchronized taps "synchronize",
     * for the others the screen asks for the sync itself. Then the system runs it.
     */
    private fun syncedFinder(synchronized: Int): WrapActivity {
        StartApp.server.data.getJSONArray("users").getJSONObject(0).getJSONObject("attributes").put("synchronized", synchronized)
        StartApp.pointAppAtServer()
        StartApp.logIn("tester", "tester-pass")
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        val app = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra("type", 2).putExtra("url", "https://${StartApp.server.host}/friends/")).setup().get()
        // the user lets the app read the contacts: the friends finder opens
        main.onRequestPermissionsResult(3, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val wrap = Robolectric.buildActivity(WrapActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        StartApp.settle(1000)
        if (synchronized == 0) views(wrap.window.decorView).single { it.id == R.id.btnSync }.performClick()
        runRequestedSync(Bundle().apply { if (synchronized == 1) putBoolean("notify", true) })
        return wrap
    }

    private fun row(wrap: WrapActivity) = views(wrap.window.decorView).first { it is TextView && it.text.toString() == "Вторая" }.parent.parent as View

    private fun records() = StartApp.server.data.getJSONArray("syncRecords").objects()

    @Test
    fun phoneBookMatchIsListedAndOfferedFriendship() {
        val wrap = syncedFinder(0)
        val row = row(wrap)
        assertEquals("second@mail.example", row.findViewById<TextView>(R.id.addr).text.toString())
        // offer friendship with a message
        row.performClick()
        StartApp.settle(500)
        val actions = ShadowDialog.getLatestDialog() as AlertDialog
        actions.listView.performItemClick(null, 0, 0)
        StartApp.settle(500)
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        views(offer.window!!.decorView).filterIsInstance<EditText>().single().setText("Привет, это я")
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StartApp.settle()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.friendship_send), ShadowToast.getTextOfLatestToast())
        val record = records().single { it.getInt("owner") == 101 && it.getInt("friend") == 102 }
        assertEquals(2, record.getInt("status"))
        assertEquals("Привет, это я", record.getString("message"))
    }

    @Test
    fun newContactsAloneGetNoOtherContactsDivider() {
        val texts = StartApp.texts(syncedFinder(0).window.decorView)
        assertEquals(listOf("Новые контакты", "Вторая"), texts.filter { it == "Вторая" || it.endsWith("контакты") })
    }

    @Test
    fun logoutClearsTheFinderList() {
        val wrap = syncedFinder(0)
        row(wrap)
        AppAccountManager.getInstance().clearAccount(true)
        StartApp.settle()
        assertEquals(false, views(wrap.window.decorView).any { it is TextView && it.text.toString() == "Вторая" })
    }

    @Test
    fun acceptingTheFriendsOfferMakesFriendsWhoseMailOpens() {
        // the other user has already offered friendship from their phone book
        StartApp.server.data.put("syncRecords", org.json.JSONArray()
            .put(org.json.JSONObject("{contact_id: 1, owner: 101, friend: 102, status: 1, message: ''}"))
            .put(org.json.JSONObject("{contact_id: 2, owner: 102, friend: 101, status: 2, message: 'Давай дружить'}")))
        val wrap = syncedFinder(1)
        row(wrap).performClick()
        StartApp.settle(500)
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Давай дружить", offer.findViewById<TextView>(android.R.id.message)!!.text.toString())
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StartApp.settle()
        assertEquals(2, records().single { it.getInt("owner") == 101 }.getInt("status"))
        // friends now: the first action writes to the friend, who has no mail contact yet
        row(wrap).performClick()
        StartApp.settle(500)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        StartApp.settle()
        val mail = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.last()
        assertEquals(MailDialogActivity::class.java.name, mail.component!!.className)
        assertEquals(102, mail.getParcelableExtra<ContactModel>("data")!!.userId)
    }
}
