/*
 * Extends the base model with two styled text fragments, one shown before an author's name and one
 * alongside it, and carries them through the base stream serialization. init resets both to empty.
 * pack writes them after the base fields, and unpack reads them back in the same order, so
 * subclasses append their own fields after these two.
 */
package com.mt.app.spaces.models.author

import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.PJModel

/**
 * класс модели автора
 */
@Suppress("NON_EXHAUSTIVE_WHEN")
open class AuthorModel : BaseModel() {


    // часть текста, которая отображается вместе с именем автора
    var authorAdditional: Spannable? = null
    // часть текста, которая отображается перед именем автора
    var authorPrefix: Spannable? = null

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    protected override fun init() {
        super.init()
        authorAdditional = SpannableString("")
        authorPrefix = SpannableString("")
    }


    override fun pack(stream: AbstractSerializedData, constructor: Int): AuthorModel {
        super.pack(stream, constructor)
        // Only the characters are written, because toString on a SpannableString drops any spans,
        // so styling does not survive a pack/unpack round trip.
        stream.writeString(authorAdditional.toString())
        stream.writeString(authorPrefix.toString())
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): AuthorModel {
        super.unpack(stream, readConstructor, exception)
        // Reads must mirror pack exactly, additional first and then prefix; swapping them would
        // swap the two texts.
        authorAdditional = SpannableString(stream.readString(true))
        authorPrefix = SpannableString(stream.readString(true))
        return this
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
