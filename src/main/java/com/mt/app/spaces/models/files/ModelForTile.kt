/*
 * Read-only data a tile shows: link, description, size, counters and visibility flags.
 */
package com.mt.app.spaces.models.files

interface ModelForTile {
    val tileLink: String?
    val descr: String?
    val height: Int
    val width: Int
    val viewsCnt: Int
    val likesCnt: Int
    val commentsCnt: Int
    val hidden: Boolean
    val isAdult: Boolean
}
