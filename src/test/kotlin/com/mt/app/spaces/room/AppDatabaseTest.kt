package com.mt.app.spaces.room

import android.app.Application
import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppDatabaseTest {
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
            .allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    @Test
    fun contactsPageNewestFirstPerTable() {
        val dao = db.contactDao()
        dao.insert(listOf(ContactEntity(0, 1, 0, 10, byteArrayOf(1)), ContactEntity(0, 2, 0, 30, byteArrayOf(2)),
                ContactEntity(0, 3, 1, 20), ContactEntity(1, 1, 0, 40)))
        assertEquals(listOf(2L, 1L), dao.getContacts(0, 0, 0, 10).map { it.id })
        assertEquals(listOf(1L), dao.getContacts(0, 0, 1, 10).map { it.id })
        assertArrayEquals(byteArrayOf(2), dao.getContact(2, 0).data)
        dao.insert(ContactEntity(0, 2, 0, 5, byteArrayOf(9)))
        assertEquals(listOf(1L, 2L), dao.getContacts(0, 0, 0, 10).map { it.id })
        dao.deleteContactsByIds(0, listOf(1, 2))
        assertEquals(listOf(3L), dao.getContactsByIds(0, listOf(1, 2, 3)).map { it.id })
    }

    @Test
    fun garbageContactsAndMessagesAreKeptApart() {
        db.contactGarbageDao().insert(GarbageContactEntity(0, 7, 0, 1, byteArrayOf(7)))
        assertEquals(listOf(7L), db.contactGarbageDao().getContacts(0, 0, 10).map { it.id })
        assertEquals(0, db.contactDao().getContacts(0, 0, 0, 10).size)

        val messages = db.messageDao()
        messages.insert(listOf(MessageEntity(0, 100, 7, 1, byteArrayOf(1)), MessageEntity(0, 101, 7, 2, byteArrayOf(2))))
        assertEquals(2, messages.getMessages(7, 0, 0, 10).size)
        messages.clearContact(7, 0)
        assertEquals(0, messages.getMessages(7, 0, 0, 10).size)
    }
}
