package com.mt.app.spaces.controllers

import android.widget.Toast
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.models.files.FilePageModel
import com.mt.app.spaces.models.files.PictureModel
import com.mt.app.spaces.models.files.VideoModel
import org.json.JSONObject

/**
 * File actions of the file page, the viewers, the player and the collections. Files are named by
 * type (5 file, 6 music, 7 picture, 25 video) and id.
 */
object FilesController {
    private const val PICTURES_PAGE = 30
    private const val VIDEOS_PAGE = 20

    private val showError: (Int, JSONObject?) -> Unit = { _, error ->
        if (error != null) {
            SpacesApp.getInstance().showToast(ApiQuery.getCodeString(error), Toast.LENGTH_SHORT)
        }
    }

    private fun fileParams(type: Int, id: Int): ApiParams {
        val params = ApiParams()
        params.put("CK", SpacesApp.getInstance().ck)
        params.put("Ft", type)
        params.put("Fi", id)
        return params
    }

    /**
     * url is the page address of the file; the answer may first ask for the adult check.
     */
    fun getFilePage(type: Int, url: String, onSuccess: (FilePageModel) -> Unit, onFail: Runnable?) {
        val params = ApiParams()
        params.put("Ft", type)
        params.put("url", url)
        ApiQuery.post(ApiQuery.getAction("api/files"), "getFilePage", params)
                .onSuccess(FilePageLoaded(onFail, url, onSuccess, type))
                .onFailure(FilePageFailed(onFail))
                .execute()
    }

    /**
     * A page of the list that apiParams (given by the server with the slider) describes. On
     * failure the processor gets an empty list and count 0, so the viewers stop paging.
     */
    private fun getFiles(apiParams: ApiParams?, offset: Int, limit: Int, onSuccess: (Int, JSONObject) -> Unit, onFail: () -> Unit) {
        val params = if (apiParams != null) ApiParams(apiParams) else ApiParams()
        params.remove("O")
        params.remove("L")
        params.put("O", offset)
        params.put("L", limit)
        ApiQuery.post(ApiQuery.getAction("api/files"), "getFiles", params)
                .onSuccess(onSuccess)
                .onFailure { _, _ -> onFail() }
                .execute()
    }

    fun getPictures(apiParams: ApiParams?, offset: Int, limit: Int, processor: (list: ArrayList<PictureModel>, offset: Int, count: Int) -> Unit) {
        getFiles(apiParams, offset, limit, PicturesLoaded(processor, offset)) { processor(ArrayList(), offset, 0) }
    }

    /**
     * Loads a page around index, the 1-based place of the shown file in the list.
     */
    fun getPictures(apiParams: ApiParams?, index: Int, processor: (list: ArrayList<PictureModel>, offset: Int, count: Int) -> Unit) {
        getPictures(apiParams, maxOf(index - 1 - PICTURES_PAGE / 2, 0), PICTURES_PAGE, processor)
    }

    fun getVideos(apiParams: ApiParams?, offset: Int, limit: Int, processor: (list: ArrayList<VideoModel>, offset: Int, count: Int) -> Unit) {
        getFiles(apiParams, offset, limit, VideosLoaded(processor, offset)) { processor(ArrayList(), offset, 0) }
    }

    fun getVideos(apiParams: ApiParams?, index: Int, processor: (list: ArrayList<VideoModel>, offset: Int, count: Int) -> Unit) {
        getVideos(apiParams, maxOf(index - 1 - VIDEOS_PAGE / 2, 0), VIDEOS_PAGE, processor)
    }

    /**
     * Saves someone's file into a collection of mine (dirType and dirId 0: the default one for
     * the type). A file I already have counts as saved.
     */
    fun copy2me(dirType: Int, dirId: Int, fileType: Int, fileId: Int, dirName: String, silent: Boolean, callback: (fileId: Int, url: String) -> Unit) {
        val params = fileParams(fileType, fileId)
        params.put("Type", dirType)
        params.put("D", dirId)
        ApiQuery.post(ApiQuery.getAction("api/files"), "copy2me", params)
                .onSuccess(Copy2meSuccess(silent, fileType, dirName, callback))
                .onFailure(Copy2meExisting(silent, fileType, dirName, callback))
                .execute()
    }

    fun delete(type: Int, fileId: Int, onSuccess: Command) {
        ApiQuery.post(ApiQuery.getAction("api/files"), "delete", fileParams(type, fileId))
                .onSuccess(DeleteSuccess(onSuccess))
                .onFailure(showError)
                .execute()
    }

    fun hideFile(type: Int, fileId: Int, processor: () -> Unit) {
        ApiQuery.post(ApiQuery.getAction("api/files"), "hideFile", fileParams(type, fileId))
                .onSuccess(HideFileSuccess(processor))
                .onFailure(showError)
                .execute()
    }

    fun revealFile(type: Int, fileId: Int, processor: () -> Unit) {
        ApiQuery.post(ApiQuery.getAction("api/files"), "revealFile", fileParams(type, fileId))
                .onSuccess(RevealFileSuccess(processor))
                .onFailure(showError)
                .execute()
    }

    /**
     * Asks the server to fetch a pasted link as an attachment. The file itself comes later as a
     * loaded-file event (act 34); processor runs once the request is taken.
     */
    fun fileByLink(link: String, type: Int, ownerType: Int, processor: () -> Unit) {
        val params = ApiParams()
        params.put("CK", SpacesApp.getInstance().ck)
        params.put("Link", link)
        params.put("Type", type)
        params.put("Ot", ownerType)
        ApiQuery.post(ApiQuery.getAction("api/files"), "getImage", params)
                .onSuccess(FileByLinkSuccess(processor))
                .onFailure(showError)
                .execute()
    }
}
