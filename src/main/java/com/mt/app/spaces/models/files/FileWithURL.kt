/*
 * Contract for files that expose a URL, an outer id and a type.
 */
package com.mt.app.spaces.models.files

interface FileWithURL {
    val fileURL: String?
    val outerId: Int
    val type: Int
}
