/*
 * Properties a picture view reads. FilePreviewModel implements it by delegating size, URLs and
 * ownership to its preview model.
 */
package com.mt.app.spaces.models.files

import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.views.containers.AttachmentsWrapper

interface ModelForPictureView {
    val attachmentsWrapper: AttachmentsWrapper?

    val thumbURL: String?
    val URL: String?
    val ratio: Double

    val isMy: Boolean

    var height: Int
    var width: Int

    val listParams: ApiParams?
    fun setListParams(listParams: ApiParams)

    val hidden: Boolean
}
