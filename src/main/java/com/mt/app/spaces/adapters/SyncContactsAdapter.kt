package com.mt.app.spaces.adapters

import android.accounts.Account
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.SyncResult
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import android.util.SparseArray
import android.util.SparseIntArray

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.ThreadPool
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.controllers.SyncContactsController
import com.mt.app.spaces.fragments.SyncFragment
import com.mt.app.spaces.models.sync_contacts.SyncContactModel
import com.mt.app.spaces.models.sync_contacts.SyncItem
import com.mt.app.spaces.notification.NotificationObject

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class SyncContactsAdapter(context: Context, autoInitialize: Boolean) : AbstractThreadedSyncAdapter(context, autoInitialize) {

	private fun getString(id: Int, vararg params: Any): CharSequence {
		return SpacesApp.s(id, *params)
	}

	/**
	 * ACTION_SYNC_COMPLETE pairs with ACTION_SYNC_START, which is posted when a sync starts.
	 */
	internal fun onFinish() {
		sProcessing = false
		Observation.getInstance().post(Observation.ACTION_SYNC_COMPLETE)
	}

	private fun pushNotification(count: Int) {
		val title = SpacesApp.s(R.string.your_friends_at_spaces)
		// Toolkit.declination picks one of three plural forms by count.
		val msg = Toolkit.declination(count, arrayOf(
				SpacesApp.s(R.string.found_new_friend_1, count.toString()),
				SpacesApp.s(R.string.found_new_friend_2, count.toString()),
				SpacesApp.s(R.string.found_new_friend_5, count.toString())
		))
		val rtitle = SpacesApp.s(R.string.your_friends_at_spaces)

		val intent = Intent(context, WrapActivity::class.java)
		intent.putExtra("fragment", SyncFragment::class.java.name)

		val args = Bundle()
		args.putBoolean("no_sync", true)
		intent.putExtra("extra_bundle", args)

		NotificationObject(SpacesApp.getInstance().applicationContext, "sync", 0, title, msg, rtitle, null).setNotificationIntent(intent).send()
	}

	private fun syncContacts(notify: Boolean) {
		// Nothing runs unless SyncFragment is active; this early return skips onFinish, so
		// sProcessing keeps whatever value onPerformSync set.
		if (!SyncFragment.active) {
			return
		}

		val added = ArrayList<Int>()
		val list = ArrayList<SyncItem>()
		val map = SparseArray<SyncItem>()
		val groups = SparseIntArray()
		val resolver = context.contentResolver

		var cursor: Cursor? = resolver.query(ContactsContract.Groups.CONTENT_SUMMARY_URI, arrayOf(ContactsContract.Groups._ID, ContactsContract.Groups.TITLE), null, null, null)

		if (cursor != null) {
			while (cursor.moveToNext()) {
				val `val` = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE))
				val title = `val`.lowercase(Locale.getDefault())
				// Family groups rank highest, then friends, then work contacts, then everything else
				val priority = if (title.contains("family") || title.contains("семья")) 5
				else if (title.contains("friends") || title.contains("друзья")) 4
				else if (title.contains("colleagues") || title.contains("coworkers") || title.contains("коллеги") || title.contains("работа")) 3
				else 2
				val grId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Groups._ID))

				groups.put(grId, priority)
			}

			cursor.close()
		}

		cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER), null, null, null)
		// Entry does not override equals or hashCode, so this set keeps every entry in insertion
		// order and removes no duplicates.
		val repeat = LinkedHashSet<Entry>()
		val count = cursor!!.count
		var i = 0

		if (cursor.count > 0) {
			while (cursor.moveToNext()) {
				SyncContactsController.notifyStatus(getString(R.string.iterating_contacts, ++i, count))

				val id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID))
				val name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
				var priorityFrom: Byte = 0

				run {
					val grpCursor = resolver.query(
							ContactsContract.Data.CONTENT_URI, arrayOf(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID),
							ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
							arrayOf(id.toString(), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE), null)

					if (grpCursor != null) {
						while (grpCursor.moveToNext()) {
							val grId = grpCursor.getInt(grpCursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID))
							// Unknown group ids fall back to the current priority, so they never
							// lower it. The contact keeps the highest priority among its groups.
							val prior = groups.get(grId, priorityFrom.toInt())

							if (prior > priorityFrom) {
								priorityFrom = prior.toByte()
							}
						}

						grpCursor.close()
					}
				}

				if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
					// A contact with a phone but no ranked group gets priority 1. A contact
					// without a phone keeps 0 even if it has emails.
					if (priorityFrom.toInt() == 0) {
						priorityFrom++
					}

					val pCur = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER), ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", arrayOf(id.toString()), null)

					if (pCur != null) {
						while (pCur.moveToNext()) {
							val phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
							repeat.add(Entry(id, Entry.TYPE_PHONE, name, phone))

							val contact = SyncContactModel()
							val uri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id.toLong()), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)

							contact.setAvatar(uri.toString())
							contact.setName(name)
							contact.innerAddress = phone
							contact.priority = priorityFrom
							// The map holds one model per contact id, so each later phone, and
							// then each email, replaces the previous one. The last address read is
							// the one matched against the server reply.
							map.put(id, contact)
						}

						pCur.close()
					}
				}

				val emailCursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, arrayOf(ContactsContract.CommonDataKinds.Email.DATA), ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", arrayOf(id.toString()), null)

				if (emailCursor != null) {
					while (emailCursor.moveToNext()) {
						val email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))
						repeat.add(Entry(id, Entry.TYPE_EMAIL, name, email))

						val sc = SyncContactModel()
						val uri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id.toLong()), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)
						sc.setAvatar(uri.toString())
						sc.setName(name)
						sc.innerAddress = email
						sc.priority = priorityFrom
						map.put(id, sc)
					}

					emailCursor.close()
				}
			}
		}

		cursor.close()

		// No phones or emails were found, so all stored sync contacts are cleared and the run ends
		// here.
		if (repeat.isEmpty()) {
			SpacesApp.runBackground { SpacesApp.base().syncContactDao().deleteAll() }
			SpacesApp.runUI {
				SyncContactsController.setEmptyText(SpacesApp.s(R.string.empty_sync))
				onFinish()
			}
		} else {
			val iter = repeat.iterator()
			// Batches form a chain: NetworkRunnable sends, DbRunnable stores, then hands the same
			// shared iterator to the next NetworkRunnable until it is exhausted.
			ThreadPool.post(NetworkRunnable(iter, list, map, added, 0, count, notify))
		}
	}

	override fun onPerformSync(account: Account, extras: Bundle, authority: String, provider: ContentProviderClient, syncResult: SyncResult) {
		// Syncing happens only for a session user marked as synchronized.
		if (SpacesApp.getInstance().user != null && SpacesApp.getInstance().user!!.isSynchronized) {
			sProcessing = true
			Observation.getInstance().post(Observation.ACTION_SYNC_START)
			syncContacts(extras.getBoolean("notify", false))
		}
	}

	private class Entry(var id: Int, var type: Byte, var name: String, var data: String) {

		override fun toString(): String {
			return this.id.toString() + "," + type + "," + data + "," + name
		}

		companion object {
			const val TYPE_PHONE: Byte = 1
			const val TYPE_EMAIL: Byte = 2
		}
	}

	private inner class NetworkRunnable(private val iterator: Iterator<Entry>,
	                                    private val list: ArrayList<SyncItem>,
	                                    private val map: SparseArray<SyncItem>,
	                                    private val added: ArrayList<Int>,
	                                    private val start: Int,
	                                    private val total: Int,
	                                    private val notify: Boolean) : Runnable {

		override fun run() {
			val next = LinkedHashSet<Entry>()
			var i = 0

			// At most 100 entries are sent per request. For example, 250 entries go out in three
			// requests of 100, 100 and 50.
			while (i < 100 && iterator.hasNext()) {
				next.add(iterator.next())
				i++
			}

			SyncContactsController.notifyStatus(getString(R.string.searching_contacts))

			val params = ApiParams()
			params.put("method", "syncContacts")
			params.put("CK", SpacesApp.getInstance().ck)
			params.put("coNtacts", next)

			// A failed request ends the sync at once. The remaining batches are never sent, and
			// AfterRunnable does not run, so no stored rows are deleted.
			ApiQuery.post(ApiQuery.getAction("api/sync"), "syncContacts", params).onSuccess { _, response -> SpacesApp.runBackground(DbRunnable(list, map, response, added, iterator, start, total, notify)) }.onFailure { _, _ -> onFinish() }.execute()
		}
	}

	private inner class DbRunnable(private val list: ArrayList<SyncItem>,
	                               private val map: SparseArray<SyncItem>,
	                               private val response: JSONObject,
	                               private val added: ArrayList<Int>,
	                               private val iterator: Iterator<Entry>,
	                               private val start: Int,
	                               private val total: Int,
	                               private val notify: Boolean) : Runnable {

		override fun run() {
			var i = 0

			try {
				val contacts = response.getJSONArray("contacts")
				// The list is cleared for each batch, so the empty check below only reflects the
				// current reply.
				this.list.clear()
				val count = contacts.length()

				while (i < count) {
					val jsonObject = contacts.getJSONObject(i)
					val id = jsonObject.getInt("inner_id")
					val nid = jsonObject.getInt("nid")

					// Reply items whose inner_id is not a local contact id are skipped.
					val sc = map.get(id) as SyncContactModel?
					if (sc != null) {
						// The local display name is saved before setAttributes and put back
						// afterwards, so server data does not replace it.
						val name = sc.getName()

						sc.setAttributes(jsonObject)
						sc.setName(name)
						sc.setTextAddr(nid.toString())

						this.list.add(sc)
						this.added.add(sc.getOuterId())

						val entity = SpacesApp.base().syncContactDao().getById(sc.getOuterId().toLong())
						val model = if (entity != null) SyncContactModel.fromEntity(entity) else null

						if (model == null) {
							sc.save()
						} else {
							// The seen flag of the stored row survives the merge, so contacts
							// already seen are not counted as unseen again.
							val seen = model.isSeen
							model.mergeAttributesFrom(sc)
							model.isSeen = seen
							model.save()
						}

						Observation.getInstance().post(Observation.ACTION_SYNC_PROGRESS)
						SyncContactsController.notifyDataSetChanged()
						SyncContactsController.notifyStatus(getString(R.string.saving_contacts, start + i, total))
					}
					i++
				}

				if (list.isEmpty()) {
					SyncContactsController.setEmptyText(SpacesApp.s(R.string.empty_sync))
				}
			} catch (e: JSONException) {
				Log.e("ERROR", e.toString())
			}

			if (iterator.hasNext()) {
				// The next progress offset grows by the number of reply items handled. If parsing
				// throws partway, it grows only by the items handled before the error.
				ThreadPool.post(NetworkRunnable(iterator, list, map, added, start + i, total, notify))
			} else {
				SpacesApp.runBackground(AfterRunnable(added, notify))
			}
		}
	}

	private inner class AfterRunnable(private val added: ArrayList<Int>, private val notify: Boolean) : Runnable {

		override fun run() {
			// The added list collects the outer ids matched across all batches; every stored
			// contact not among them is removed.
			SpacesApp.base().syncContactDao().deleteAllExcept(added)
			val unseen = SyncContactModel.unseen

			if (unseen > 0) {
				// A notification is sent only when the sync screen is not shown and the caller
				// passed notify.
				if (!SyncFragment.active && notify) {
					pushNotification(unseen)
				}
			}

			onFinish()
		}
	}

	companion object {

		var sProcessing: Boolean = false
	}
}
