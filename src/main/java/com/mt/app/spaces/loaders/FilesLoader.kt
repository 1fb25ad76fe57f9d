/*
 * Base AsyncTaskLoader whose result is an AsyncResult wrapping a list of file-pick models, with
 * subclasses supplying the page value, the background load and an onAfterCreate hook for each
 * model. Every lifecycle override logs under the LOADER tag and then defers to the base class,
 * except onCancelLoad.
 */
package com.mt.app.spaces.loaders

import android.content.Context
import android.util.Log
import androidx.loader.content.AsyncTaskLoader
import com.mt.app.spaces.classes.AsyncResult
import com.mt.app.spaces.models.files.pick.BaseFilePickModel

abstract class FilesLoader(context: Context) : AsyncTaskLoader<AsyncResult<ArrayList<out BaseFilePickModel>>>(context) {

    private var dataToFlush: AsyncResult<ArrayList<out BaseFilePickModel>>? = null

    abstract val page: Int

    override fun deliverResult(data: AsyncResult<ArrayList<out BaseFilePickModel>>?) {
        Log.v("LOADER", "deliverResult")
        // Keeps the last delivered result until onReset drops it.
        dataToFlush = data

        super.deliverResult(data)
    }

    protected abstract fun onAfterCreate(model: BaseFilePickModel)

    /**
     * Returning false without calling super skips AsyncTaskLoader's own cancellation, so a load
     * already running is left to finish.
     */
    override fun onCancelLoad(): Boolean {
        Log.v("LOADER", "cancel2")
        return false
    }

    override fun onCanceled(data: AsyncResult<ArrayList<out BaseFilePickModel>>?) {
        super.onCanceled(data)
        Log.v("LOADER", "cancel")
    }

    override fun onReset() {
        Log.v("LOADER", "onReset")
        dataToFlush = null

        super.onReset()
    }

    override fun onStartLoading() {
        Log.v("LOADER", "onStartLoading")

        super.onStartLoading()
    }

    override fun onStopLoading() {
        Log.v("LOADER", "onStopLoading")

        super.onStopLoading()
    }
}
