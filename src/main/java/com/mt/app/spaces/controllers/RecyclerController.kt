/*
 * Loads sorted models into a recycler adapter in pages, using three message queues: a database
 * thread, a shared low-priority network thread and the main thread. loadData checks the busy, end
 * and error flags before it starts anything. performDBLoad then reads cached rows, hands them to
 * the adapter and chains performNetworkLoad, which fetches fresh data, saves it to the database
 * and asks for refreshes of items already shown. Subclasses supply the load parameters and the
 * actual reads and writes by overriding the open hooks. stop drops queued work and blocks further
 * posts until loadData calls run on the handlers again.
 */
package com.mt.app.spaces.controllers

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.base.SortedModel
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

abstract class RecyclerController<IP : RecyclerController.InitParam, LP : RecyclerController.LoadParam> : BaseRecyclerAdapter.OnRetryListener
{
    var initParam: IP? = null
        private set
    @JvmName("obtainInitParam") fun getInitParam() = initParam
    // Set by loadData and cleared by addItemsToAdapter or a network failure; while it is true,
    // another loadData call only reports an empty load to the adapter.
    @Volatile private var mLoading: Boolean = false
    // A non-null error blocks loadData until onRetry clears it.
    private var mError: Exception? = null
    @JvmField var mUiHandler: StoppableHandler
    @JvmField protected var mNetworkHandler: StoppableHandler
    @JvmField protected var mDbHandler: StoppableHandler
    // Once true, both the database step and the network step skip their reads and just report an
    // empty load.
    @Volatile private var mNoMoreData: Boolean = false
    @Volatile private var mRefreshing: Boolean = false
    private val mObservers = ConcurrentLinkedQueue<WeakReference<Observer>>()
    @Volatile private var mItemAdd: Boolean = false

    private val mAdapter: BaseRecyclerAdapter<*, *>

    interface Observer
    {
        fun onDataChanged(countChange: Boolean, noMoreData: Boolean)
    }

    open class InitParam
    {

    }

    // Ids are added only after a refresh returns something, so later network loads leave these
    // models out of the refresh set.
    internal val mRefreshed =
        mutableSetOf<Int>() //Id моделей, которые мы уже просили обновить

    private var mTags = CopyOnWriteArrayList<String>()

    constructor(adapter: BaseRecyclerAdapter<*, *>)
    {
        // The threads come from the companion object, but each controller gets its own handlers on
        // them, so removeCallbacksAndMessages in stop clears only this controller's queued work.
        mDbHandler = StoppableHandler(sDbThread!!.looper)
        mNetworkHandler = StoppableHandler(sNetworkThread!!.looper)
        mUiHandler = StoppableHandler(Looper.getMainLooper())
        mAdapter = adapter
        mAdapter.resetFirstLoad()

        mAdapter.setOnRetryListener(this)
        mAdapter.setNoMoreDataToBegin(false)
    }

    private fun clearError()
    {
        setError(null)
    }


    protected open fun prepareParams(params: LP)
    {

    }

    private fun performDBLoad(lp: LP)
    {
        // Runs on the database thread; the end flag is checked again here because it may have
        // changed after loadData queued this task.
        mDbHandler.post {
            if (mNoMoreData)
            {
                mUiHandler.post { mAdapter.newDataLoaded(false, lp.reverse) }
                return@post
            }

            // Cached models reach the adapter before the network answers; the true flag is passed
            // only when the cache gave something and a network load follows.
            val dbModels = loadFromDB(lp)
            addItemsToAdapter(dbModels)
            if (isNetworkEnabled())
            {

                if (dbModels.isNotEmpty())
                {
                    mUiHandler.post { mAdapter.newDataLoaded(true, lp.reverse) }
                }
                performNetworkLoad(lp)
            }
            else
            {
                mUiHandler.post { mAdapter.newDataLoaded(false, lp.reverse) }
            }
        }

    }

    protected open fun isNetworkEnabled(): Boolean
    {
        return true
    }

    @Throws(LoadException::class)
    protected open fun loadFromNetwork(lp: LP): ControllerList<out SortedModel>
    {
        return ControllerList<SortedModel>()
    }

    protected open fun loadFromDB(lp: LP): List<SortedModel>
    {
        return ArrayList()
    }

    protected open fun refreshItems(lp: LP, items: Set<SortedModel>): List<SortedModel>
    {
        return ArrayList()
    }

    protected open fun saveItemsToDB(db: Collection<SortedModel>)
    {
    }

    private fun performNetworkLoad(lp: LP)
    {
        mNetworkHandler.post {
            if (mNoMoreData)
            {
                mUiHandler.post { mAdapter.newDataLoaded(false, lp.reverse) }
                return@post
            }

            try
            {
                val apiModels = loadFromNetwork(lp)

                // On a reverse load, a page that is not full or is empty means nothing is left
                // before the first item.
                if ((!apiModels.isFull || apiModels.isEmpty()) && lp.reverse)
                {
                    mUiHandler.post { mAdapter.setNoMoreDataToBegin(true) }
                }


                // A reverse load from offset 0 also has nothing before it, whatever the page size.
                if (lp.reverse && lp.offset == 0)
                {
                    mUiHandler.post { mAdapter.setNoMoreDataToBegin(true) }
                }

                // Example: the adapter holds models 1, 2 and 3, mRefreshed holds 1, and the page
                // returns a model equal to 3; only model 2 is sent to refreshItems.
                val modelsToRefresh = mutableSetOf<SortedModel>()

                //Составляем список моделей, которые нужно обновить с сервера (все кроме тех, что мы только что получили);
                mAdapter.applyToItems {
                    if (!mRefreshed.contains(it.outerId))
                    {
                        modelsToRefresh.add(it)
                    }
                }

                //Выпиливаем из списка модели, которые сейчас добавим в адаптер
                if (apiModels.isNotEmpty())
                {
                    for (item in apiModels)
                    {
                        modelsToRefresh.remove(item)
                    }
                }
                addItemsToAdapter(apiModels)

                // The save runs on the database thread before the refresh and the final UI update
                // are queued, so both follow the save.
                mDbHandler.post {
                    saveItemsToDB(apiModels)
                    if (modelsToRefresh.isNotEmpty())
                    {
                        // Back on the network thread; the ids of every model that was asked for go
                        // into mRefreshed, but only when the refresh returned at least one model.
                        mNetworkHandler.post {
                            val refreshedModels = refreshItems(lp, modelsToRefresh)
                            if (refreshedModels.isNotEmpty())
                            {
                                val refreshedIds = mutableSetOf<Int>()
                                for (modelRef in modelsToRefresh)
                                {
                                    refreshedIds.add(modelRef.outerId)
                                }
                                mRefreshed.addAll(refreshedIds)
                                mDbHandler.post { saveItemsToDB(refreshedModels) }
                            }
                            addItemsToAdapter(refreshedModels)
                        }
                    }

                    // A page that is not full marks the end in the direction of the load: the
                    // beginning for reverse loads, the end otherwise.
                    mUiHandler.post {
                        if (!apiModels.isFull)
                        {
                            when (lp.reverse)
                            {
                                true -> mAdapter.setNoMoreDataToBegin(true)
                                false -> mAdapter.setNoMoreData(true)
                            }
                        }
                        mAdapter.newDataLoaded(false, lp.reverse)
                    }
                }
            }
            catch (e: LoadException)
            {
                // mLoading is cleared here, but the stored error still keeps loadData blocked
                // until onRetry.
                mUiHandler.post { mAdapter.newDataLoaded(false, lp.reverse) }
                mLoading = false
                setError(e)
                e.printStackTrace()
            }
        }
    }

    // The flag is set at once, while the adapter update is queued on the main thread.
    protected fun postSetNoMoreData(value: Boolean)
    {
        mNoMoreData = value
        mUiHandler.post { mAdapter.setNoMoreData(value) }
    }

    // Unlike postSetNoMoreData, this updates the adapter directly on the calling thread.
    protected fun setNoMoreData(noMoreData: Boolean)
    {
        mNoMoreData = noMoreData

        mAdapter.setNoMoreData(noMoreData)
    }

    protected fun getNoMoreData(): Boolean
    {
        return mNoMoreData
    }

    fun loadData()
    {
        loadData(createDefaultLoadParams())
    }

    // Any busy, end or error state turns the call into an empty load report, so the adapter's
    // loading state still ends.
    open fun loadData(lp: LP)
    {
        if (mRefreshing || mLoading || mNoMoreData || mError != null)
        {
            mUiHandler.post { mAdapter.newDataLoaded(false, lp.reverse) }
            return
        }

        if (lp.paged)
        {
            mAdapter.changePage()
        }

        mLoading = true

        // The handlers must be re-enabled before anything is posted, since after stop they reject
        // every message.
        mDbHandler.run()
        mNetworkHandler.run()
        mUiHandler.run()
        prepareParams(lp)
        performDBLoad(lp)
    }


    fun needMoreData()
    {
    }

    // mRefreshing is set after loadData has queued its work, and it keeps further loadData calls
    // out until addItemsToAdapter clears it.
    fun reload()
    {
        mAdapter.clear(false)
        setNoMoreData(false)
        loadData()
        mRefreshing = true
    }


    // After the queues are cleared and the handlers stopped, work that is already running can no
    // longer post into the adapter; the adapter's end flags are reset before it is cleared.
    fun stop(forReload: Boolean = false)
    {
        mObservers.clear()
        var prevtag: String? = null
        for (tag in mTags)
        {
            if (prevtag != null)
            {
                ApiQuery.cancelRequestsByTAG(prevtag, true)
            }
            prevtag = tag
        }

        mDbHandler.removeCallbacksAndMessages(null)
        mNetworkHandler.removeCallbacksAndMessages(null)
        mUiHandler.removeCallbacksAndMessages(null)

        mDbHandler.stop()
        mNetworkHandler.stop()
        mUiHandler.stop()
        mAdapter.setNoMoreData(false)
        mAdapter.setNoMoreDataToBegin(false)
        mAdapter.clear(forReload)
    }

    open fun destroy()
    {
        stop()
    }

    fun destroy(forReload: Boolean = false)
    {
        stop(forReload)
    }

    // Stores the parameters and resets the end and refreshing flags, without starting a load.
    fun init(ip: IP)
    {
        initParam = ip
        setNoMoreData(false)
        mRefreshing = false
    }

    fun addObserver(observer: Observer)
    {
        mObservers.add(WeakReference(observer))
    }

    abstract fun createDefaultLoadParams(): LP

    // The error is stored at once so loadData sees it immediately; the adapter is told on the main
    // thread.
    fun setError(error: Exception?)
    {
        mError = error
        mUiHandler.post { mAdapter.setError(error) }
    }

    // With items, the loading flags clear on the main thread after the items are added; with none,
    // they clear at once on the calling thread.
    open fun addItemsToAdapter(items: Collection<SortedModel>)
    {
        if (items.isNotEmpty())
        {
            mUiHandler.post {
                mAdapter.addAll(items)
                mRefreshing = false
                mLoading = false
            }
        }
        else
        {
            mRefreshing = false
            mLoading = false
        }
    }

    protected open fun removeItemFromCache(item: SortedModel?)
    {

    }

    @Volatile private var itemAddList = ConcurrentLinkedQueue<SortedModel>()
    // Only the first call in a burst posts a drain task; calls made while mItemAdd is true just
    // enqueue. Example: three calls before the main thread runs give one task that adds three
    // items one at a time, then calls onItemAdd once.
    open fun addItem(item: SortedModel)
    {
        if (mItemAdd)
        {
            itemAddList.add(item)
        }
        else
        {
            mItemAdd = true
            itemAddList.add(item)
            mUiHandler.post {
                while (!itemAddList.isEmpty())
                {
                    val i = itemAddList.poll()
                    if (i != null)
                    {
                        mAdapter.addAll(LinkedList<SortedModel>().apply { add(i) })
                    }
                }
                mItemAdd = false
                mAdapter.onItemAdd()
            }
        }
    }

    // The item must not be null; the adapter is changed directly, and onClear fires when the last
    // content item is removed.
    fun removeItem(item: SortedModel?)
    {
        mAdapter.remove(item!!)
        removeItemFromCache(item)
        if (mAdapter.getContentItemsCount() == 0)
        {
            mAdapter.onClear()
        }
    }

    // Clears the error and refreshing flag first, since either would make loadData return without
    // loading.
    override fun onRetry()
    {
        clearError()
        mRefreshing = false
        loadData()
    }

    open val adapter: BaseRecyclerAdapter<out RecyclerView.ViewHolder, out SortedModel>
        get() = mAdapter

    companion object
    {
        // Default page size available to subclasses.
        @JvmStatic
        protected val LIMIT = 30
        @JvmStatic
        private var sDbThread: HandlerThread?
        @JvmStatic
        private var sNetworkThread: HandlerThread?
        @JvmStatic
        var sDbHandler: Handler?
        @JvmStatic
        protected var sNetworkHandler: Handler?
        @JvmStatic
        protected var sUiHandler: Handler?

        init
        {
            // Runs once, when the class is first used: the database thread comes from the
            // application, and the network thread is started here at minimum priority and shared
            // by all controllers.
            sDbThread = SpacesApp.getInstance().DBthread()
            sDbHandler = Handler(sDbThread!!.looper)
            val thread = HandlerThread("ControllerNetworkHandler")
            thread.priority = Thread.MIN_PRIORITY
            thread.start()
            sNetworkThread = thread
            sNetworkHandler = Handler(sNetworkThread!!.looper)
            sUiHandler = Handler(Looper.getMainLooper())
        }
    }

    // reset goes back to the first page and keeps the limit; paged makes loadData call changePage,
    // and reverse loads toward the beginning of the list.
    open class LoadParam(var limit: Int, var offset: Int)
    {
        var prepared = false
        var paged: Boolean = false
        var reverse = false

        open fun reset()
        {
            prepared = false
            offset = 0
        }

        override fun toString(): String
        {
            return "limit=$limit; offset=$offset; prepared=$prepared;"
        }

    }

    // post and the delayed send methods all pass through sendMessageAtTime, so while stopped they
    // return false and queue nothing.
    class StoppableHandler : Handler
    {
        private var isStopped: Boolean = false

        constructor(looper: Looper?) : super(looper!!)
        {

        }

        override fun sendMessageAtTime(msg: Message, uptimeMillis: Long): Boolean
        {
            return when (isStopped)
            {
                true -> false
                false -> super.sendMessageAtTime(msg, uptimeMillis)
            }
        }

        fun stop()
        {
            isStopped = true
        }

        fun run()
        {
            isStopped = false
        }
    }
}
