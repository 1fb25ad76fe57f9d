/*
 * Runs a four-stage flow that recovers account nicknames from a contact: enter the contact, choose
 * phone or email delivery, confirm with a code, then pick a nick from the returned list. A single
 * click handler posts restore_request to "api/reg" at every stage except ENTER_CODE, where it
 * posts restore_confirm with the parameters saved from the last restore_request response.
 * showStage switches which panel is visible and pushes the stage being left onto prevStages, which
 * OnBackPressed pops. A chosen account is returned to the host activity as ACCOUNT_NAME and
 * ACCOUNT_PASS extras on RESULT_OK before the activity finishes.
 */
package com.mt.app.spaces.activities.restore_nick.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.MeasureSpec
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiConst
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.views.ErrorEditText
import com.mt.app.spaces.views.containers.TabsField

import org.json.JSONException
import org.json.JSONObject

class RestoreNickFragment : Fragment(), View.OnClickListener {
	
	private var restoreTextField: ErrorEditText? = null
	private var codeTextField: ErrorEditText? = null
	private var restoreButton: LinearLayout? = null
	private var restoreButtonIcon: ImageView? = null
	private var restoreButtonText: TextView? = null
	private var usersList: LinearLayout? = null
	private var usersListTitle: TextView? = null
	private var blockedUsersList: LinearLayout? = null
	private var blockedUsersListTitle: TextView? = null
	private var codeContainer: LinearLayout? = null
	private var usersContainer: ScrollView? = null
	/**
	 * Set from the restore_request response: true for email, or for phone without call_details. At
	 * ENTER_CODE it decides whether codeTextField is shown and therefore whether a typed code is
	 * sent.
	 */
	private var needCodeField: Boolean = false
	/**
	 * Rebuilt on each successful restore_request with type and, when present, name and contact.
	 * Every entry is forwarded to restore_confirm, and the presence of "name" selects how the
	 * confirm response is handled.
	 */
	private var requestParams: Bundle? = null
	private var typeChooseContainer: LinearLayout? = null
	private var codeTitle: TextView? = null
	private var typeChoose: TabsField? = null
	/**
	 * History of stages left, most recent last, capped at __STAGE_COUNT__ entries by dropping the
	 * oldest.
	 */
	private val prevStages: ArrayList<Int> = ArrayList(1)
	
	/**
	 * Posted to the UI thread because it can be called from API callbacks. It sets the result
	 * extras, advances one stage and then finishes the hosting activity.
	 */
	private fun finish(name: String, password: String) {
		SpacesApp.runUI {
			val aData = Intent()
			aData.putExtra("ACCOUNT_NAME", name)
			aData.putExtra("ACCOUNT_PASS", password)
			
			requireActivity().setResult(Activity.RESULT_OK, aData)
			showStage(nextStage(currentStage), false)
			requireActivity().finish()
		}
	}
	
	
	/**
	 * Forward order 1→2→3→4. ENTER_NICK and any unknown value wrap to ENTER_CONTACT.
	 */
	private fun nextStage(curStage: Int): Int = when (curStage) {
		ENTER_CONTACT -> ENTER_TYPE
		ENTER_TYPE -> ENTER_CODE
		ENTER_CODE -> ENTER_NICK
		else -> ENTER_CONTACT
	}
	
	/**
	 * Reverse of nextStage. ENTER_CONTACT and any unknown value map to ENTER_NICK.
	 */
	private fun prevStage(curStage: Int): Int = when (curStage) {
		ENTER_TYPE -> ENTER_CONTACT
		ENTER_CODE -> ENTER_TYPE
		ENTER_NICK -> ENTER_CODE
		else -> ENTER_NICK
	}
	
	/**
	 * Each known stage leaves exactly one of the four panels visible and sets the button for that
	 * step. An unknown stage changes no views but still updates history and currentStage.
	 * dontRemember is true when going back, so the stage being popped is not pushed again.
	 */
	private fun showStage(stage: Int, dontRemember: Boolean) {
		when (stage) {
			ENTER_CONTACT -> {
				restoreTextField!!.visibility = VISIBLE
				typeChooseContainer!!.visibility = GONE
				codeContainer!!.visibility = GONE
				usersContainer!!.visibility = GONE
				
				restoreButton!!.visibility = VISIBLE
				restoreButtonIcon!!.setImageDrawable(SpacesApp.d(R.drawable.ic_shared))
				restoreButtonText!!.setText(R.string.docontinue)
			}
			
			ENTER_TYPE -> {
				restoreTextField!!.visibility = GONE
				typeChooseContainer!!.visibility = VISIBLE
				codeContainer!!.visibility = GONE
				usersContainer!!.visibility = GONE
				
				restoreButton!!.visibility = VISIBLE
				restoreButtonIcon!!.setImageDrawable(SpacesApp.d(R.drawable.ic_shared))
				restoreButtonText!!.setText(R.string.docontinue)
			}
			
			ENTER_CODE -> {
				restoreTextField!!.visibility = GONE
				typeChooseContainer!!.visibility = GONE
				codeContainer!!.visibility = VISIBLE
				usersContainer!!.visibility = GONE
				
				restoreButton!!.visibility = VISIBLE
				restoreButtonIcon!!.setImageDrawable(SpacesApp.d(R.drawable.ic_lock_open))
				restoreButtonText!!.setText(R.string.restore_access)
				// When the field is hidden, onClick leaves code null and the confirm request sends
				// 0 in its place.
				if (needCodeField) {
					codeTextField!!.visibility = VISIBLE
				} else {
					codeTextField!!.visibility = GONE
				}
			}
			
			ENTER_NICK -> {
				restoreTextField!!.visibility = GONE
				typeChooseContainer!!.visibility = GONE
				codeContainer!!.visibility = GONE
				usersContainer!!.visibility = VISIBLE
				
				restoreButton!!.visibility = GONE
			}
		}
		
		// The stage being left is pushed before currentStage is overwritten. With the cap of 4, a
		// fifth push removes the first entry.
		if (!dontRemember) {
			prevStages.add(currentStage)
			if (prevStages.size > __STAGE_COUNT__) {
				prevStages.removeAt(0)
			}
		}
		
		currentStage = stage
	}
	
	/**
	 * Returns true when it consumed the back press by returning to the last recorded stage. At
	 * ENTER_CONTACT or with no history it returns false, leaving the press to the caller.
	 */
	fun OnBackPressed(): Boolean {
		if (currentStage != ENTER_CONTACT && prevStages.size > 0) {
			showStage(prevStages[prevStages.size - 1], true)
			prevStages.removeAt(prevStages.size - 1)
			return true
		}
		
		return false
	}
	
	/**
	 * The tabs use the login_width dimension as their width. The result is an unrendered
	 * TabsField; onCreateView calls Render to obtain its container.
	 */
	protected fun createTabsField(title: CharSequence, tabs: Array<TabsField.Tab>, custom: Boolean): TabsField {
		return TabsField(context)
				.setTabs(tabs)
				.setTitle(title)
				.setTabsWidth(resources.getDimensionPixelSize(R.dimen.login_width))
	}
	
	/**
	 * The decision depends only on currentStage: ENTER_CODE confirms, every other stage requests.
	 */
	override fun onClick(v: View) {
		val phone = restoreTextField!!.getText().toString()
		
		// The type comes from the tabs only when the code or type panel is showing. At
		// ENTER_CONTACT both panels are hidden, so the first request carries no type.
		var type: String? = null as String?
		if (codeContainer!!.visibility == View.VISIBLE) {
			type = typeChoose!!.value
		} else if (typeChooseContainer!!.visibility == View.VISIBLE) {
			type = typeChoose!!.value
		}
		
		var code: String? = null as String?
		if (codeContainer!!.visibility == VISIBLE) {
			if (codeTextField!!.visibility == VISIBLE) {
				code = codeTextField!!.getText().toString()
			}
		}
		
		if (currentStage == ENTER_CODE) {
			val params = ApiParams()
			params.put("code", code ?: 0)
			// Adds the type, name and contact saved from the restore_request response.
			for (key in requestParams!!.keySet()) {
				val value = requestParams!![key]
				params.put(key, value!!)
			}
			
			Toolkit.showProgressDialog(R.string.loading)
			
			ApiQuery
				.post(ApiQuery.getAction("api/reg"), "restore_confirm", params)
				.onSuccess { forApi, response ->
					Toolkit.hideProgressDialog()
					
					val users_list = response.getJSONArray("users_list")
					// With a known nick, only a case-insensitive name match finishes the flow. If
					// no entry matches, nothing further happens after the progress dialog closes.
					if (requestParams!!.containsKey("name")) {
						val name_original = requestParams!!.getString("name")
						val users_list_count = users_list.length()
						
						for (i in 0 until users_list_count) {
							val user = users_list[i] as JSONObject
							val name = user.getString("name")
							
							if (name.equals(name_original, true)) {
								// optString gives "" for a missing or empty password, and then the
								// tm value is used instead. For example, tm "abc" yields
								// "/tm/abc".
								val password = if (user.optString("password") == "")
									"/tm/" + user.getString("tm")
								else
									user.optString("password")
								
								finish(name, password)
								break
							}
						}
					} else {
						val users_list_count = users_list.length()
						val names: MutableList<String> = mutableListOf()
						
						for (i in 0 until users_list_count) {
							val user = users_list[i] as JSONObject
							val name = user.getString("name")
							names.add(name)
						}
						
						// Exactly one account finishes at once. Zero or several accounts move to
						// ENTER_NICK with a list, which is empty for zero.
						if (names.size == 1) {
							val user = users_list[0] as JSONObject
							val password = if (user.optString("password") == "")
								"/tm/" + user.getString("tm")
							else
								user.optString("password")
							
							val name = user.getString("name")
							finish(name, password)
						} else {
							// View changes are posted to the UI thread. showStage advances from
							// ENTER_CODE to ENTER_NICK here.
							SpacesApp.runUI {
								showStage(nextStage(currentStage), false)
								Toolkit.hideKeyboard(view)
								usersList!!.removeAllViews()
								
								val inflater: LayoutInflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
								for (i in 0 until users_list_count) {
									val view = inflater.inflate(R.layout.list_view_element, null) as TextView
									view.text = names[i]
									
									// The row's displayed text is matched exactly against names in
									// users_list to recover the chosen entry's credentials.
									view.setOnClickListener {
										val selName = (it as TextView).text.toString()
										
										for (i in 0 until users_list_count) {
											try {
												val user = users_list[i] as JSONObject
												
												if (user.getString("name") == selName) {
													val password = if (user.optString("password") == "")
														"/tm/" + user.getString("tm")
													else
														user.optString("password")
													
													val name = user.getString("name")
													finish(name, password)
												}
											} catch (e: JSONException) {
												Log.e("ERROR", "Something very strange")
												break
											}
										}
									}
									
									usersList!!.addView(view)
								}
								
								// The list title follows the type saved from restore_request. Any
								// other type leaves the title unchanged.
								val type = requestParams!!.getString("type")
								if (EMAIL == type) {
									usersListTitle!!.text = getString(R.string.nick_list_title_email)
								} else if (PHONE == type) {
									usersListTitle!!.text = getString(R.string.nick_list_title_phone)
								}
								
								// Blocked accounts are listed as plain rows with no click handler.
								// The section is hidden when the key is absent or the array is
								// empty.
								if (response.has("blocked_users_list")) {
									try {
										val blocked_users_list = response.getJSONArray("blocked_users_list")
										val blocked_users_list_count = blocked_users_list.length()
										if (blocked_users_list_count > 0) {
											blockedUsersListTitle!!.visibility = VISIBLE
											val names_optional: MutableList<String> = mutableListOf()
											val blocked_users_list_size = blocked_users_list.length()
											
											for (i in 0 until blocked_users_list_size) {
												val user: JSONObject = blocked_users_list[i] as JSONObject
												val name = user.getString("name")
												names_optional.add(name)
											}
											
											blockedUsersList!!.removeAllViews()
											for (i in 0 until blocked_users_list_count) {
												val view: TextView = inflater.inflate(R.layout.list_view_element, null) as TextView
												view.text = names_optional[i]
												blockedUsersList!!.addView(view)
											}
											
											blockedUsersList!!.visibility = VISIBLE
										} else {
											blockedUsersListTitle!!.visibility = GONE
											blockedUsersList!!.visibility = GONE
										}
									} catch (e: JSONException) {
									}
								} else {
									blockedUsersListTitle!!.visibility = GONE
									blockedUsersList!!.visibility = GONE
								}
							}
						}
					}
				}
				.onFailure { code, error ->
					Toolkit.hideProgressDialog()
					
					// Failures without an error body close the progress dialog silently.
					if (error != null)
						SpacesApp.instance.showToast(ApiQuery.getCodeString(error), Toast.LENGTH_SHORT)
				}
				.execute()
		} else {
			// method and contact are always sent. type and Submit are added only once a delivery
			// type is known, which happens from ENTER_TYPE onward.
			val params = ApiParams()
			params.put("method", "restore_request")
			params.put("contact", phone)
			if (type != null) {
				params.put("type", type)
				params.put("Submit", 1)
			}
			
			Toolkit.showProgressDialog(R.string.loading)
			
			ApiQuery
				.post(ApiQuery.getAction("api/reg"), "restore_request", params)
				.onSuccess { forApi, response ->
					Toolkit.hideProgressDialog()
					
					// The server's type, not the tab choice, selects the code prompt below and is
					// what gets saved in requestParams.
					val type = response.getString("type")
					SpacesApp.runUI {
						if (type == "email") {
							needCodeField = true
							codeTitle!!.text = getString(R.string.send_code_on_email)
						} else if (type == "phone") {
							// With call_details no code field is shown. The prompt is built from
							// HTML strings using phone_tel, phone and ttl_conan, and also name
							// when the response has one.
							if (response.has("call_details")) {
								needCodeField = false
								try {
									val callDetails: JSONObject = response.getJSONObject("call_details")
									
									if (response.has("name")) {
										codeTitle!!.text = TextUtils.concat(Html.fromHtml(getString(R.string.restore_descr_with_nick_1, response.getString("name"), callDetails.getString("phone_tel"), callDetails.getString("phone"))),
											"\n",
											"\n",
											Html.fromHtml(getString(R.string.restore_descr_2, callDetails.getString("ttl_conan"))))
									} else {
										codeTitle!!.text = TextUtils.concat(Html.fromHtml(getString(R.string.restore_descr_1, callDetails.getString("phone_tel"), callDetails.getString("phone"))),
											"\n",
											"\n",
											Html.fromHtml(getString(R.string.restore_descr_2, callDetails.getString("ttl_conan"))))
									}
								} catch (e: JSONException) {
								}
							} else {
								needCodeField = true
								codeTitle!!.text = getString(R.string.send_code_on_phone)
							}
						}
						
						// The flow moves to ENTER_CODE for any returned type, even when neither
						// branch above set the prompt.
						showStage(ENTER_CODE, false)
					}
					
					requestParams = Bundle()
					requestParams!!.putString("type", type)
					// org.json's getString returns the text "null" for JSON null, so such values
					// are skipped rather than saved.
					if (response.has("name") && response.getString("name") != "null") requestParams!!.putString("name", response.getString("name"))
					if (response.has("contact") && response.getString("contact") != "null") requestParams!!.putString("contact", response.getString("contact"))
				}
				.onFailure { code, error ->
					Toolkit.hideProgressDialog()
					
					// Failures without a body, or whose body has no readable code, only close the
					// progress dialog.
					if (error != null) {
						try {
							val error_code = error.getInt("code")
							SpacesApp.runUI {
								// ERR_RESTORE_TYPE_REQUIRED advances one stage instead of reporting an error.
								// From ENTER_CONTACT it moves to ENTER_TYPE, where the delivery
								// type is chosen.
								if (error_code == ApiConst.API_CODE.REG.ERR_RESTORE_TYPE_REQUIRED)
									showStage(nextStage(currentStage), false)
								else {
									// While the contact field is visible, the error is shown
									// inline on it. At later stages a toast is used instead.
									if (restoreTextField!!.visibility == View.VISIBLE) {
										restoreTextField!!.setError(ApiQuery.getCodeString(error))
									} else
										SpacesApp.instance.showToast(ApiQuery.getCodeString(error), Toast.LENGTH_SHORT)
								}
							}
						} catch (e: JSONException) {
						}
					}
				}
				.execute()
		}
	}
	
	/**
	 * Sums the measured heights of all adapter rows, adds the dividers between them plus 100 px,
	 * and sets the result as the list height. One row view is reused as convertView. For example,
	 * 3 rows of 50 px with 2 px dividers give 150 + 4 + 100 = 254.
	 */
	fun setListViewHeightBasedOnChildren(listView: ListView) {
		val listAdapter = listView.adapter ?: return
		
		val desiredWidth = MeasureSpec.makeMeasureSpec(listView.width, MeasureSpec.UNSPECIFIED)
		var totalHeight = 0
		var view: View? = null
		for (i in 0 until listAdapter.count) {
			view = listAdapter.getView(i, view, listView)
			if (i == 0)
				// Layout params are set only on the first view, because later rows are expected to
				// reuse that same view.
				view.layoutParams = ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
			
			view.measure(desiredWidth, MeasureSpec.UNSPECIFIED)
			totalHeight += view.measuredHeight
		}
		val params = listView.layoutParams
		params.height = totalHeight + listView.dividerHeight * (listAdapter.count - 1) + 100
		listView.layoutParams = params
	}
	
	/**
	 * Because currentStage is shared in the companion object, each new fragment resets it along
	 * with requestParams.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		requestParams = Bundle()
		currentStage = ENTER_CONTACT
	}
	
	/**
	 * Binds views and gives codeTitle clickable phone-number links. The tab selector is built and
	 * attached only while typeChoose is still null.
	 */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val v = inflater.inflate(R.layout.fragment_restore_nick, container, false)
		restoreTextField = v.findViewById(R.id.restoreNickEdit)
		codeTextField = v.findViewById(R.id.codeEdit)
		codeTitle = v.findViewById(R.id.code_text_view)
		
		codeTitle?.let {
			it.movementMethod = LinkMovementMethod.getInstance()
			Linkify.addLinks(it, Linkify.PHONE_NUMBERS)
			it.setLinkTextColor(SpacesApp.c(R.color.link))
		}
		
		restoreButton = v.findViewById(R.id.btnRestore)
		restoreButton?.setOnClickListener(this)
		
		restoreButtonIcon = v.findViewById(R.id.btnRestoreIcon)
		restoreButtonIcon?.setColorFilter(SpacesApp.c(R.color.colorWhite), PorterDuff.Mode.SRC_IN)
		
		restoreButtonText = v.findViewById(R.id.btnRestoreText)
		usersList = v.findViewById(R.id.users_list)
		usersListTitle = v.findViewById(R.id.users_list_title)
		blockedUsersListTitle = v.findViewById(R.id.blocked_users_title)
		blockedUsersList = v.findViewById(R.id.blocked_users_list)
		codeContainer = v.findViewById(R.id.code_container)
		usersContainer = v.findViewById(R.id.users_container)
		
		val container: LinearLayout = v.findViewById(R.id.container)
		if (typeChoose == null) {
			val email_tab = TabsField.Tab(getString(R.string.email), EMAIL)
			typeChoose = createTabsField(getString(R.string.code_get_way), arrayOf(
				TabsField.Tab(getString(R.string.phone), PHONE),
				email_tab
			), false)
			typeChooseContainer = typeChoose!!.Render()
			typeChooseContainer?.visibility = GONE
			// Email is preselected by simulating a click on its tab, so typeChoose.value is
			// "email" until the user changes it.
			typeChoose!!.onClick(email_tab.view!!)
			container.addView(typeChooseContainer)
		}
		
		return v
	}
	
	companion object {
		/**
		 * Maximum length of prevStages.
		 */
		private const val __STAGE_COUNT__ = 4
		/**
		 * currentStage lives in the companion object, so every instance of this fragment shares it
		 * and it outlives a single view. Each new fragment resets it to ENTER_CONTACT in onCreate.
		 */
		private var currentStage = ENTER_CONTACT
		/**
		 * The numeric order of the stage constants matches the order in which nextStage steps
		 * through them.
		 */
		private const val ENTER_CONTACT = 1
		private const val ENTER_TYPE = 2
		private const val ENTER_CODE = 3
		private const val ENTER_NICK = 4
		
		/**
		 * Tab values sent as "type", and the values compared with the saved type to choose the
		 * users list title.
		 */
		private const val EMAIL = "email"
		private const val PHONE = "phone"
	}
}
