package com.mt.app.spaces.models.base

import android.os.Parcel
import com.mt.app.spaces.StartApp
import com.mt.app.spaces.classes.ByteBufferDesc
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.mail.TalkInfoModel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PJModelTest {
    /** The app of each case sets the Picasso singleton again. */
    @After
    fun resetPicasso() = StartApp.resetPicasso()

    private fun ContactModel.fields() = listOf(outerId, userId, name, newCnt, gender, list, getLastTime(), isBlocked,
            lastMessage?.outerId, lastMessage?.text?.toString(), lastMessage?.isUnread)

    @Test
    fun contactRoundTripsThroughTheStoredBytesAndAParcel() {
        val json = JSONObject("""{"nid": 7, "user_id": 101, "name": "Иван", "new_cnt": 2, "gender": 1, "list": 1,
            "last_time": 1700000000, "blocked": 1, "last_message_widget": {"nid": 55, "text": "Привет", "not_read": 1}}""")
        val contact = ContactModel(json)
        // as the controllers keep it in Room: the entity's data bytes and back
        val stored = ContactModel.fromEntity(contact.entity)
        assertEquals(contact.fields(), stored.fields())
        assertEquals(listOf(7, 101, "Иван", 2, 1.toByte(), 1, 1700000000, true, 55, "Привет", true), stored.fields())

        val parcel = Parcel.obtain()
        parcel.writeParcelable(stored, 0)
        parcel.setDataPosition(0)
        val restored = parcel.readParcelable<ContactModel>(ContactModel::class.java.classLoader)!!
        parcel.recycle()
        assertEquals(stored.fields(), restored.fields())
    }

    @Test
    fun talkInfoAndItsMembersRoundTripThroughPackedBytes() {
        val info = TalkInfoModel().apply { setAttributes(JSONObject("""{"name": "Чат", "rootDir": 12, "noAvatar": 1, "isCreator": 1,
            "members": [{"id": 102, "name": "second", "can_delete": 5, "mail_talk_inactive": 1}]}""")) }
        val bytes = ByteBufferDesc(info.objectSize).also { info.pack(it) }.array()
        val back = TalkInfoModel().unpack(ByteBufferDesc(bytes), true, true)
        val member = back.members!!.single()
        assertEquals(listOf("Чат", 12, true, true, 102, true, true),
            listOf(back.title, back.rootDir, back.noAvatar(), back.isCreator, member.outerId, member.canDelete(), member.isInactive()))
    }
}
