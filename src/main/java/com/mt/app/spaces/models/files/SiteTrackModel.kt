/*
 * Models a music track read from a site JSON object, with each field tagged by ModelField with its
 * JSON key from Contract. Artist and title are exposed as non-null strings, and equality and
 * hashing rest only on the outer id.
 */
package com.mt.app.spaces.models.files

import android.os.Parcelable
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONObject

class SiteTrackModel(attributes: JSONObject) : MusicTrackModel(attributes) {

    /**
     * A missing or null artist comes back as an empty string, so callers never get null.
     */
    override fun getArtist(): String {
        return artist ?: ""
    }

    override fun getTitle(): String {
        return title ?: ""
    }

    object Contract : BaseModel.Contract() {
        const val ID = "nid"
        const val URL = "src"
        const val DURATION = "durationValue"
        const val TITLE = "title"
        const val ARTIST = "artist"
        const val COVER = "cover"
    }

    /**
     * Equality is decided by comparing hash codes, so any object whose hashCode matches this
     * track's outer-id hash counts as equal, and two tracks with the same nid are equal whatever
     * their other fields hold.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other.hashCode() == hashCode()
    }

    override fun hashCode(): Int {
        return getOuterId().hashCode()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<SiteTrackModel>()
    }

    @field:ModelField(json = SiteTrackModel.Contract.ARTIST)
    private var artist: String? = null

    @field:ModelField(json = SiteTrackModel.Contract.COVER)
    override var cover: String? = null

    @field:ModelField(json = SiteTrackModel.Contract.TITLE)
    private var title: String? = null

    @field:ModelField(json = SiteTrackModel.Contract.URL)
    override var url: String? = null

    /**
     * Stays 0 when the JSON has no durationValue key.
     */
    @field:ModelField(json = SiteTrackModel.Contract.DURATION)
    override var duration: Long = 0

    @field:ModelField(json = SiteTrackModel.Contract.ID)
    override var outerId: Int = 0

}
