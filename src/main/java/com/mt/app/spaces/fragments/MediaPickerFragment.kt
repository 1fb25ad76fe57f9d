/*
 * Shows a paged list or grid of folders and files returned by the "api/files" select request and
 * lets the user open folders or hand chosen files back to the calling activity. onCreate reads the
 * folder, type, return flag and limit from the bundle, then builds the adapter over the shared
 * mItems list. Each page load restarts a loader keyed by hashCode(); the loader posts the current
 * mPage, and onLoadFinished appends the results, stores the reported file count and advances the
 * page. When the adapter enters multi-check mode, an action mode starts, and its single action
 * returns the checked files through setResult before finishing the activity. Tapping a folder
 * opens a new instance of this fragment through WrapActivity with the same settings.
 */
package com.mt.app.spaces.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.jonasasx.list.AbsListFragment
import com.jonasasx.list.views.GridView
import com.jonasasx.list.views.ListView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.adapters.FilePickAdapter
import com.mt.app.spaces.classes.AsyncResult
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.interfaces.FragmentForWrap
import com.mt.app.spaces.loaders.FilesLoader
import com.mt.app.spaces.models.files.pick.BaseFilePickModel
import com.mt.app.spaces.models.files.pick.FileDirPickModel
import com.mt.app.spaces.models.files.pick.FilePickModel
import java.io.Serializable
import kotlin.math.ceil

/**
 * Acts as its own loader callbacks, item-click listener and adapter multi-check listener, so all
 * of them share the fields below.
 */
open class MediaPickerFragment :
    AbsListFragment(),
    LoaderManager.LoaderCallbacks<AsyncResult<ArrayList<out BaseFilePickModel>>>,
    AbsListFragment.OnListItemClickListener,
    FragmentForWrap,
    FilePickAdapter.MultiCheckListener {

    /**
     * Текущий режим отображения списка.
     * 0 - список, 1 - плитка
     */
    protected var mMode: Byte = 0

    /**
     * Корневая папка.
     */
    protected var mRootDirId: Int = 0

    protected var mRootUrl: String? = null

    /**
     * Текущая страница при постраничном выводе данных.
     */
    protected var mPage: Int = 1

    /**
     * Список выводимых элементов.
     * Передаётся в адаптер при его создании.
     */
    protected var mItems = ArrayList<BaseFilePickModel>()
    /**
     * Sent as "Ft" in every request. parseBundle also uses it to pick the display mode: 7 or 25
     * give the grid, any other value gives the list.
     */
    protected var mType = 25
    /**
     * Created in onCreate. getAdapter and the click handlers dereference it with !!, so they must
     * not run before onCreate.
     */
    protected var mAdapter: FilePickAdapter? = null
    /**
     * When true, tapping a single file returns it at once instead of doing nothing.
     */
    protected var mNeedReturn = false
    /**
     * Passed to the adapter and to every nested picker opened from a folder. The default is -1
     * when no limit is given.
     */
    protected var mLimit = -1
    /**
     * Holds the last filesCnt reported by the server. onLoadFinished compares it with the files
     * loaded so far to decide when paging ends.
     */
    private var mCount = 0
    /**
     * Built in onActivityCreated. onEnabled relies on it being non-null.
     */
    private var mActionModeCallback: ActionModeCallback? = null
    /**
     * Set while the adapter is in multi-check mode. It stays null otherwise, so every use is
     * null-safe.
     */
    private var mActionMode: ActionMode? = null
    /**
     * Only acts in grid mode. It aims for roughly 250 px per cell and rounds up, so a real screen
     * width of 1080 gives ceil(4.32) = 5 columns.
     */
    private fun setNumColumns() {
        if (mMode.toInt() == 1) {
            val width = Toolkit.getRealScreenSize().x
            val numColumns = ceil(width / 250.0).toInt()
            (listView as GridView).setNumColumns(numColumns)
        }
    }

    override fun getAdapter(): BaseAdapter {
        return mAdapter!!
    }

    /**
     * Базовые параметры запроса.
     */
    protected val defaultParams: ApiParams
        get() {
            // A new instance is built on every access, so the "P" value the loader puts into it
            // never carries over to the next request.
            val instance = ApiParams()
            instance.put("method", "select")
            instance.put("Ft", mType)
            // The "Dir" key is left out entirely while mRootDirId is 0.
            if (mRootDirId != 0) {
                instance.put("Dir", mRootDirId)
            }
            return instance
        }

    override fun getEmptyText(): CharSequence {
        return SpacesApp.s(R.string.no_files)
    }

    override fun getErrorDrawable(): Drawable? {
        return SpacesApp.d(R.drawable.ic_warning_light)
    }

    override fun getLoadMoreText(): CharSequence {
        return SpacesApp.s(R.string.load_more)
    }

    override fun getLoadingText(): CharSequence {
        return SpacesApp.s(R.string.loading)
    }

    /**
     * The title and subtitle are both empty strings.
     */
    override fun getSubtitle(): CharSequence {
        return ""
    }

    override fun getTitle(): CharSequence {
        return ""
    }

    override fun getTryAgainText(): CharSequence {
        return SpacesApp.s(R.string.try_again)
    }

    protected open val isLocal: Boolean
        /**
         * Нужно ли загружать локальный контент, а не контент с сервера.
         * @return true, если нужно загружать локальный контент
         */
        get() = false

    override fun isNeedSideMenu(): Boolean =
        false

    override fun isTop(): Boolean =
        false

    /**
     * The listView cast must match the mode chosen by setListMode in onCreate: GridView for mode
     * 1, ListView otherwise.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setNumColumns()
        if (mMode.toInt() == 1) {
            val view = listView as GridView
            view.setVerticalSpacing(8)
            view.setHorizontalSpacing(8)
            view.setPadding(8, 8, 8, 8)
            // A default ColorDrawable has a transparent color, so grid cells show no selection
            // highlight.
            view.setSelector(ColorDrawable())
        } else {
            val view = listView as ListView
            // The ARGB value is white at 0x66 alpha, which gives a faint one-pixel divider on the
            // dark background.
            view.setDivider(ColorDrawable(0x66FFFFFF))
            view.setDividerHeight(1)
        }
        // Created here so it exists before the adapter can call onEnabled.
        mActionModeCallback = ActionModeCallback(this)
    }

    /**
     * Drops any running load and restarts paging from page 1 on an empty list. mCount keeps its
     * old value until the next filesCnt arrives.
     */
    override fun onClear() {
        LoaderManager.getInstance(this).destroyLoader(hashCode())
        mItems.clear()
        mPage = 1
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Recomputes the grid column count for the new screen width, for example after rotation.
        setNumColumns()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setListMode, because mMode is derived from the type read here.
        parseBundle(savedInstanceState)
        // Выставляем выбранный режим отображения
        setListMode(mMode)
        // The adapter receives the same mItems instance, so items appended in onLoadFinished reach
        // it without being copied.
        val adapter = FilePickAdapter(requireActivity(), mItems)
        adapter.setMultiCheckListener(this)
        adapter.setLimit(mLimit)
        mAdapter = adapter
        setOnListItemClickListener(this)
    }

    override fun onCreateLoader(
        id: Int,
        args: Bundle?
    ): Loader<AsyncResult<ArrayList<out BaseFilePickModel>>> {
        // The anonymous loader reads mPage through its page getter at load time, so it always
        // requests the fragment's current page.
        val context = SpacesApp.context(activity)
        val loader: FilesLoader =
            object : FilesLoader(context) {
                override val page: Int
                    get() = mPage

                override fun loadInBackground(): AsyncResult<ArrayList<out BaseFilePickModel>> {
                    Log.v("LOADER", "start")
                    // data is assigned up front, so even a failed load carries an empty list;
                    // onLoadFinished checks the exception first.
                    val result = AsyncResult<ArrayList<out BaseFilePickModel>>()
                    val list = ArrayList<BaseFilePickModel>()
                    result.data = list
                    try {
                        val params = defaultParams
                        params.put("P", page)
                        val method = params.get("method")?.value
                        ApiQuery.post(ApiQuery.getAction("api/files"), method, params)
                            .onSuccess { _, response ->
                                val dirs = response.getJSONObject("select_widget").getJSONObject("listingW")
                                    .getJSONArray("dirs")
                                // Folders are added before files, so within each page every folder
                                // precedes the files. An entry that cannot be parsed is dropped
                                // without stopping the others.
                                for (i in 0 until dirs.length()) {
                                    try {
                                        val json = dirs.getJSONObject(i)
                                        val model = FileDirPickModel().setAttributes(json) as BaseFilePickModel
                                        onAfterCreate(model)
                                        list.add(model)
                                    } catch (e: Throwable) {
                                        // Элементы, которые не удалось разобрать, пропускаются
                                    }
                                }
                                val files = response.getJSONObject("select_widget").getJSONObject("listingW")
                                    .getJSONArray("files")
                                for (i in 0 until files.length()) {
                                    try {
                                        val json = files.getJSONObject(i)
                                        // The file's own JSON is applied after its "preview"
                                        // object, so for any shared key the file's own value is
                                        // applied last.
                                        val model = FilePickModel().resize(false)
                                            .setAttributes(json.getJSONObject("preview"))
                                            .setAttributes(json) as BaseFilePickModel
                                        onAfterCreate(model)
                                        list.add(model)
                                    } catch (e: Throwable) {
                                        // Элементы, которые не удалось разобрать, пропускаются
                                    }
                                }
                                // The total file count travels in result.object and becomes mCount
                                // in onLoadFinished.
                                result.`object` = response.getInt("filesCnt")
                            }
                            .onFailure { _, response ->
                                // A failure with a null response is still reported as an error.
                                result.exception = if (response != null) {
                                    LoadException(ApiQuery.getCodeString(response))
                                } else {
                                    LoadException(Exception("No response"))
                                }
                            }
                            .execute()
                        return result
                    } catch (e: Exception) {
                        result.exception = LoadException(e)
                        return result
                    }
                }

                // A no-op hook, called on every parsed model before it is added to the list.
                override fun onAfterCreate(model: BaseFilePickModel) {}
            }
        // Starts loading at once, since the loader has no cached result to deliver.
        loader.forceLoad()
        return loader
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        view?.apply {
            // Makes the root view focusable in touch mode and paints it with the dark background.
            isFocusableInTouchMode = true
            setBackgroundResource(R.color.dark_bg)
        }
        return view
    }

    override fun onDisabled(filePickAdapter: FilePickAdapter?) {
        // Ending the action mode also clears the adapter's checks through
        // ActionModeCallback.onDestroyActionMode.
        mActionMode?.finish()
    }

    override fun onEnabled(filePickAdapter: FilePickAdapter?) {
        // The cast is null-safe, so mActionMode stays null when the fragment is detached.
        mActionMode = (activity as AppCompatActivity?)?.startSupportActionMode(mActionModeCallback!!)
    }

    override fun onListItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        val item = mAdapter!!.getItem(position) as BaseFilePickModel
        // A folder opens a nested picker for that folder with the same type, return flag and
        // limit. A file is returned only when mNeedReturn is set and the adapter allows a click on
        // that view.
        if (item is FileDirPickModel) {
            startMediaPickerFragment(
                activity,
                item.outerId,
                mType,
                mNeedReturn,
                mLimit
            )
        } else if (item is FilePickModel) {
            if (mNeedReturn && mAdapter!!.canBeClicked(view)) {
                ArrayList<FilePickModel>().apply {
                    add(item)
                }.let { returnMultiple(it) }
            }
        }
    }

    /**
     * Nothing is cached from the loader, so there is nothing to release here.
     */
    override fun onLoaderReset(loader: Loader<AsyncResult<ArrayList<out BaseFilePickModel>>>) {}

    /**
     * Puts the list under the "list" extra, reports RESULT_OK and finishes the host activity, so
     * control goes back to whoever started it.
     */
    fun returnMultiple(list: ArrayList<FilePickModel>?) {
        val intent = Intent()
        intent.putExtra("list", list as Serializable?)
        requireActivity().setResult(Activity.RESULT_OK, intent)
        requireActivity().finish()
    }

    /**
     * Вызывается по завершении загрузки очередной страницы.
     * При ошибке сообщает о ней, иначе добавляет полученные элементы в список.
     * @param loader созданный лоадер
     * @param result результат загрузки
     */
    override fun onLoadFinished(
        loader: Loader<AsyncResult<ArrayList<out BaseFilePickModel>>>,
        result: AsyncResult<ArrayList<out BaseFilePickModel>>
    ) {
        // The finished loader is destroyed, so the next onLoadingStarted builds a new one instead
        // of redelivering this result.
        LoaderManager.getInstance(this).destroyLoader(hashCode())
        if (result.exception != null) {
            // При возникновении ошибки, выводим сообщение об ошибке
            finishLoading(result.exception)
        } else {
            // Иначе, получаем массив приходящих данных и их общее количество
            val part = result.data
            // An empty page leaves mItems, mPage and the no-more-data state unchanged and only
            // ends the loading indicator.
            if (!part.isNullOrEmpty()) {
                mItems.addAll(result.data!!)
                // Example: with filesCnt 50 and 20 files per page, the counts after each page are
                // 20, then 40, then 50, and only the third page calls setNoMoreData.
                if (result.`object` != null) {
                    mCount = result.`object` as Int
                }
                // mItems holds both directories and files; only the files are compared against
                // the last filesCnt received. mCount starts at 0, so without any filesCnt the
                // first non-empty page ends paging.
                if (mItems.count { it is FilePickModel } >= mCount) {
                    setNoMoreData()
                }
                // The page advances only after a non-empty page, so a retry after an error or an
                // empty page asks for the same page again.
                mPage++
            }
            finishLoading(null)
        }
    }

    override fun onLoadingStarted() {
        // Using hashCode() as the loader id keeps each fragment instance on its own loader.
        // restartLoader discards any loader still running under that id.
        LoaderManager.getInstance(this).restartLoader(hashCode(), null, this)
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen ends multi-selection and clears all checks.
        mActionMode?.finish()
    }

    override fun onResume() {
        super.onResume()
        // The host is told about the resume only when it is a WrapActivity.
        if (activity is WrapActivity) {
            (activity as WrapActivity?)?.onFragmentResume(this)
        }
    }

    override fun onSelectionChanged(
        filePickAdapter: FilePickAdapter?,
        set: Set<FilePickModel?>?
    ) {
        mActionMode?.let {
            if (set != null) {
                // The action mode title shows the number of checked files, or stays blank when
                // none are checked.
                it.setTitle(if (set.isNotEmpty()) set.size.toString() else "")
            }
        }
    }

    /**
     * Считывает параметры из сохранённого состояния или аргументов фрагмента.
     * Вызывается в [.onCreate]
     * @param savedInstanceState сохранённое состояние фрагмента
     */
    protected open fun parseBundle(savedInstanceState: Bundle?) {
        // The fragment arguments, when present, win over saved state. The fields keep their
        // defaults when both are null.
        val bundle = arguments ?: savedInstanceState
        if (bundle != null) {
            mRootDirId = bundle.getInt("id", mRootDirId)
            mNeedReturn = bundle.getBoolean("ret", mNeedReturn)
            mType = bundle.getInt("type", mType)
            // The mode comes from the type, never from the bundle. Type 25 gives 1 (grid), while
            // type 3 would give 0 (list).
            mMode = (if (mType == 7 || mType == 25) 1 else 0).toByte()
            // The limit falls back to -1 when the key is missing, whatever mLimit held before.
            mLimit = bundle.getInt("limit", -1)
        }
    }

    fun returnMultiple() {
        // The checked set is copied before the action mode finishes, because onDestroyActionMode
        // clears the adapter's checks.
        val list = ArrayList(mAdapter!!.checked)
        mActionMode?.finish()
        // When nothing is checked, the mode just closes and the activity stays open.
        if (list.isEmpty()) {
            return
        }
        returnMultiple(list)
    }

    /**
     * Holds the fragment directly so its menu action can return the selection and its teardown can
     * clear the adapter's checks.
     */
    private class ActionModeCallback(private val fragment: MediaPickerFragment) : ActionMode.Callback {
        override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
            // The mode has only the attach item, so any action click returns the checked files.
            fragment.returnMultiple()
            return true
        }

        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            val item = menu.add(
                Menu.NONE,
                R.id.attach,
                Menu.NONE,
                R.string.attach
            )
            // The attach action is always shown in the bar, with both its icon and its text.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
            item.setIcon(R.drawable.ic_ab_add)
            return true
        }

        override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            return true
        }

        override fun onDestroyActionMode(actionMode: ActionMode) {
            // Runs however the mode ends (the attach action, back, onPause or onDisabled), so no
            // checks survive outside action mode.
            fragment.mAdapter?.clearChecked()
        }
    }

    companion object {
        /**
         * Запускает фрагмент, предназначенный для выбора файлов.
         * @param context контекст, из которого запускается
         * @param id id выводимой папки
         * @param type тип выводимых файлов
         * @param ret нужно ли возвращать выбранные файлы
         * @param limit лимит на количество выбираемых файлов
         */
        fun startMediaPickerFragment(context: Context?, id: Int, type: Int, ret: Boolean, limit: Int) {
            // The keys match those read in parseBundle, where arguments take priority over saved
            // state, so the new fragment opens with exactly these values. A null context fails at
            // the !! below.
            val b = Bundle()
            b.putInt("id", id)
            b.putInt("type", type)
            b.putBoolean("ret", ret)
            b.putInt("limit", limit)
            WrapActivity.start(context!!, b, MediaPickerFragment::class.java)
        }
    }
}
