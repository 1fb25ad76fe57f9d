/*
 * Plays one YouTube video named by the ExternalVideoModel in the "external_video" extra, using the
 * embedded player view. The view is added as a lifecycle observer so it follows the activity's
 * lifecycle, and once the player reports ready the video is cued at the start.
 */
package com.mt.app.spaces.activities

import android.os.Bundle

import com.mt.app.spaces.R
import com.mt.app.spaces.models.files.ExternalVideoModel
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class YoutubeVideoActivity : AppActivity() {

    companion object {
        const val DEVELOPER_KEY = "YOUR_DEVELOPER_KEY"

        private const val RECOVERY_DIALOG_REQUEST = 1
    }

    private var youtubePlayerView: YouTubePlayerView? = null
    private var mExternalVideo: ExternalVideoModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        stopMediaOnOpen(true)
        noExtendedPlayer(true)
        super.onCreate(savedInstanceState)
        // The Up arrow is only offered when another activity lies beneath this one in the task.
        if (!isTaskRoot) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        mExternalVideo = intent.getParcelableExtra("external_video")

        setContentView(R.layout.activity_youtube_player)
        youtubePlayerView = findViewById(R.id.youtube_player_view)
        lifecycle.addObserver(youtubePlayerView!!)

        youtubePlayerView!!.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                val videoId = mExternalVideo!!.videoId!!
                // Cueing loads the video at 0 seconds without starting playback, so the user
                // starts it.
                youTubePlayer.cueVideo(videoId, 0f)
            }
        })

    }
}
