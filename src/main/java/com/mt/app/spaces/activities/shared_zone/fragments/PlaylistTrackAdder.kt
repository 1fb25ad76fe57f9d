/*
 * Appends music attachments to a playlist: a MusicAttachModel has its audio added as a track, and
 * other models are skipped.
 */
package com.mt.app.spaces.activities.shared_zone.fragments

import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.files.MusicTrackModel
import com.mt.app.spaces.models.files.attach.AttachModel

class PlaylistTrackAdder(private val playlist: PlaylistModel): (SortedModel) -> Unit {
    override fun invoke(trackModel: SortedModel) {
        if (trackModel is AttachModel.MusicAttachModel) {
            // The !! throws when audio is null, and the cast throws unless audio is a
            // MusicTrackModel.
            playlist.addTrack(trackModel.audio!! as MusicTrackModel)
        }
    }
}
