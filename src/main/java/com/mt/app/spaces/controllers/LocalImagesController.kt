/*
 * Serves a media picker with lists of local images, videos and audio tracks grouped by MediaStore
 * bucket, and with directory listings of the device's storage. A single lazily created instance
 * registers image content observers and starts an image load on a pool thread. Each load queries
 * MediaStore, builds album lists in local variables and publishes them to the instance fields
 * under LOCK. The getMedia overloads are the entry points: they pick a media kind or a file path,
 * load on demand when nothing is cached, turn entries into FilePickModel or FileDirPickModel
 * objects and hand one AsyncResult to the listener on the calling thread. The flush methods clear
 * a cache so the next request reloads it.
 */
package com.mt.app.spaces.controllers

import android.content.ContentUris
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import android.text.TextUtils
import androidx.collection.LongSparseArray
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AsyncResult
import com.mt.app.spaces.classes.ThreadPool
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.models.files.pick.BaseFilePickModel
import com.mt.app.spaces.models.files.pick.FileDirPickModel
import com.mt.app.spaces.models.files.pick.FilePickModel
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.util.Locale
import java.util.StringTokenizer

class LocalImagesController : Controller<Any?, Any?>() {
    /**
     * Holds the pending delayed reload posted by either gallery observer; both observers share it,
     * so a burst of change notifications collapses into one reload.
     */
    private var refreshGalleryRunnable: Runnable? = null
    /**
     * Set true only when a load completes; getImages checks it to load on demand and to throw if
     * that load failed.
     */
    private var mImagesLoaded = false
    /**
     * Albums in display order: the camera bucket first when found, then the all-images album, then
     * other buckets in the order their newest photo appears.
     */
    private var mAlbumsSorted: ArrayList<AlbumEntry>? = null
    /**
     * The same album objects keyed by bucket id, so getImages can find one album without scanning
     * the list.
     */
    private var mAlbums: LongSparseArray<AlbumEntry>? = null
    /**
     * Only loadVideos reads and sets this; flushImages and flushVideos reset it to null.
     */
    private var mCameraAlbumId: Int? = null
    /**
     * Path prefix that marks the camera bucket; set by flushImages and flushVideos.
     */
    private var mCameraFolder: String? = null
    /**
     * Album holding every listed photo, served for parent 0; stays null when no row passed the
     * filters.
     */
    private var mAllPhotosAlbum: AlbumEntry? = null

    /**
     * The video and music fields mirror the image ones; music albums have no camera handling and
     * no cover.
     */
    private var mVideosLoaded = false
    private var mVideoAlbumsSorted: ArrayList<VideoAlbumEntry>? = null
    private var mVideoAlbums: LongSparseArray<VideoAlbumEntry>? = null
    private var mAllVideosAlbum: VideoAlbumEntry? = null


    private var mMusicLoaded = false
    private var mMusicAlbumsSorted: ArrayList<MusicAlbumEntry>? = null
    private var mMusicAlbums: LongSparseArray<MusicAlbumEntry>? = null
    private var mAllMusicAlbum: MusicAlbumEntry? = null

    /**
     * flushImages runs first so mCameraFolder is set before the first load reads it. The observers
     * are registered before loading, so a change during the first load still schedules a reload. A
     * registration failure is only printed, leaving that collection without automatic refresh.
     */
    init {
        flushImages()
        try {
            SpacesApp.getInstance().contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, GalleryObserverExternal()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            SpacesApp.getInstance().contentResolver.registerContentObserver(
                MediaStore.Images.Media.INTERNAL_CONTENT_URI, false, GalleryObserverInternal()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        asyncLoadImages()
    }

    /**
     * Wraps a MediaStore image row id; its content URI is built once at construction by appending
     * the id to the external images collection URI, e.g. id 42 gives that URI ending in /42.
     */
    class PhotoEntry(private val imageId: Int) {

        val localUri: Uri = ContentUris.withAppendedId(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            imageId.toLong()
        )

        /**
         * Builds a new pick model on each call; outerId carries the MediaStore row id.
         */
        fun toFilePick(): FilePickModel {
            val model = FilePickModel()
            model.type = 7
            model.localUri = localUri
            model.outerId = imageId
            return model
        }
    }

    /**
     * Same as PhotoEntry but over the external video collection.
     */
    class VideoEntry(private val videoId: Int) {

        val localUri: Uri = ContentUris.withAppendedId(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            videoId.toLong()
        )

        fun toFilePick(): FilePickModel {
            val model = FilePickModel()
            model.type = 25
            model.localUri = localUri
            model.outerId = videoId
            return model
        }
    }

    /**
     * Unlike the other entries, the track URI is built each time toFilePick runs, and the display
     * name is copied into the model.
     */
    class MusicEntry(private val trackId: Int, val name: String) {

        fun toFilePick(): FilePickModel {
            val model = FilePickModel()
            model.type = 6
            val contentUri =
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, trackId.toLong())
            model.localUri = contentUri
            model.outerId = trackId
            model.name = name
            return model
        }
    }

    /**
     * One MediaStore bucket of photos; the cover is the first photo seen for the bucket, which is
     * its newest because loadImages reads rows by date taken, newest first.
     */
    class AlbumEntry(private val bucketId: Int, private val bucketName: String, private val coverPhoto: PhotoEntry?) {
        var photos: ArrayList<PhotoEntry> = ArrayList()

        fun addPhoto(photoEntry: PhotoEntry) {
            photos.add(photoEntry)
        }

        /**
         * count is read from photos at call time, so it includes every addPhoto made before this
         * call. Without a cover the model keeps its default url and cover.
         */
        fun toDirFilePick(): FileDirPickModel {
            val model = FileDirPickModel()
            model.count = photos.size
            model.name = bucketName
            model.type = 3
            model.outerId = bucketId

            if (coverPhoto != null) {
                model.url = coverPhoto.localUri.toString()
                model.cover = coverPhoto.toFilePick()
            }
            return model
        }
    }

    /**
     * Video counterpart of AlbumEntry, with the bucket's newest video as its cover.
     */
    class VideoAlbumEntry(private val bucketId: Int, private val bucketName: String, private val coverPhoto: VideoEntry?) {
        var videos: ArrayList<VideoEntry> = ArrayList()

        fun addVideo(videoEntry: VideoEntry) {
            videos.add(videoEntry)
        }

        fun toDirFilePick(): FileDirPickModel {
            val model = FileDirPickModel()
            model.count = videos.size
            model.name = bucketName
            model.type = 24
            model.outerId = bucketId

            if (coverPhoto != null) {
                model.url = coverPhoto.localUri.toString()
                model.cover = coverPhoto.toFilePick()
            }
            return model
        }
    }

    /**
     * Music bucket with no cover; toDirFilePick sets only count, name, type and bucket id.
     */
    class MusicAlbumEntry(private val bucketId: Int, private val bucketName: String) {
        var tracks: ArrayList<MusicEntry> = ArrayList()

        fun addVideo(musicEntry: MusicEntry) {
            tracks.add(musicEntry)
        }

        fun toDirFilePick(): FileDirPickModel {
            val model = FileDirPickModel()
            model.count = tracks.size
            model.name = bucketName
            model.type = 2
            model.outerId = bucketId
            return model
        }
    }

    /**
     * Runs loadImages on a pool thread so the MediaStore query stays off the calling thread.
     */
    private fun asyncLoadImages() {
        ThreadPool.post(Runnable { loadImages() })
    }

    private inner class GalleryObserverInternal : ContentObserver(null) {
        /**
         * Debounces reloads: any pending reload is cancelled and a new one posted 2000 ms later,
         * so ten changes within two seconds lead to a single loadImages. The posted runnable
         * clears refreshGalleryRunnable before starting the load.
         */
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            if (refreshGalleryRunnable != null) {
                SpacesApp.getInstance().handler.removeCallbacks(refreshGalleryRunnable!!)
            }
            SpacesApp.getInstance().handler.postDelayed(Runnable {
                refreshGalleryRunnable = null
                asyncLoadImages()
            }.also { refreshGalleryRunnable = it }, 2000)
        }
    }

    /**
     * Same debounce as GalleryObserverInternal, sharing refreshGalleryRunnable so changes to
     * either collection restart one common timer.
     */
    private inner class GalleryObserverExternal : ContentObserver(null) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            if (refreshGalleryRunnable != null) {
                SpacesApp.getInstance().handler.removeCallbacks(refreshGalleryRunnable!!)
            }
            SpacesApp.getInstance().handler.postDelayed(Runnable {
                refreshGalleryRunnable = null
                asyncLoadImages()
            }.also { refreshGalleryRunnable = it }, 2000)
        }
    }

    /**
     * Total and available bytes are block counts times block size, e.g. 1000 blocks of 4096 bytes
     * give 4,096,000 total. A total of 0 yields an empty subtitle instead of a free-of-total
     * string.
     */
    private fun getRootSubtitle(path: String): String {
        var result = ""
        val stat = StatFs(path)
        val total = stat.blockCountLong * stat.blockSizeLong
        val free = stat.availableBlocksLong * stat.blockSizeLong

        if (total == 0L) {
            return result
        }

        result =
            String.format(SpacesApp.s(R.string.free_of_total), Toolkit.formatFileSize(free), Toolkit.formatFileSize(total))
        return result
    }

    /**
     * Builds the storage root list: primary external storage when mounted, then extra volumes from
     * /proc/mounts, then the system root. set holds paths already listed, so a mount line naming
     * the primary storage path or a path seen before is skipped.
     */
    private fun listRoots(): ArrayList<BaseFilePickModel> {
        val result = ArrayList<BaseFilePickModel>()
        var reader: BufferedReader? = null
        val set = HashSet<String>()

        val path = Environment.getExternalStorageDirectory().path
        val state = Environment.getExternalStorageState()
        // Read-only mounts are listed too; the label depends on whether the primary storage is
        // removable.
        if (state == Environment.MEDIA_MOUNTED || state == Environment.MEDIA_MOUNTED_READ_ONLY) {
            val item = FileDirPickModel()
            item.name = if (Environment.isExternalStorageRemovable())
                SpacesApp.s(R.string.sd_card)
            else
                SpacesApp.s(R.string.internal_storage)
            item.icon = R.drawable.ic_folder_small
            item.subTitle = getRootSubtitle(path)

            val dir = Environment.getExternalStorageDirectory()
            item.url = dir.absolutePath
            // dir.list() returns null when the directory cannot be read, which shows as a count of
            // 0.
            item.count = dir.list()?.size ?: 0

            result.add(item)
            set.add(path)
        }

        try {
            // Each /proc/mounts line holds device, mount point, file system type and options
            // separated by spaces; only the first two tokens are read.
            reader = BufferedReader(FileReader("/proc/mounts"))
            while (true) {
                val line = reader.readLine()
                if (line == null) {
                    break
                }
                // A line must mention vfat or /mnt, must not name a mount point already listed,
                // must come from a vold block device, and must not be a secure, asec, obb,
                // device-mapper or tmpfs mount.
                if (!line.contains("vfat") && !line.contains("/mnt")) {
                    continue
                }

                val tokens = StringTokenizer(line, " ")
                // Skips the device token; the next token is the mount point.
                tokens.nextToken()
                var mount = tokens.nextToken()
                if (set.contains(mount)) {
                    continue
                }

                if (!line.contains("/dev/block/vold")) {
                    continue
                }

                if (line.contains("/mnt/secure") || line.contains("/mnt/asec") ||
                    line.contains("/mnt/obb") || line.contains("/dev/mapper") ||
                    line.contains("tmpfs")) {
                    continue
                }

                // When the listed mount point is not a directory, its last path segment is tried
                // under /storage, e.g. /mnt/media_rw/1234-ABCD becomes /storage/1234-ABCD if that
                // directory exists; otherwise the listed path is kept.
                if (!File(mount).isDirectory) {
                    val index = mount.lastIndexOf('/')
                    if (index != -1) {
                        val newMount = "/storage/" + mount.substring(index + 1)
                        if (File(newMount).isDirectory) {
                            mount = newMount
                        }
                    }
                }
                // The possibly rewritten path is recorded, so a later line with that same mount
                // point is skipped.
                set.add(mount)
                // A failure building one volume, such as StatFs failing on that mount, drops only
                // that volume.
                try {
                    val item = FileDirPickModel()
                    item.name = if (mount.lowercase(Locale.getDefault()).contains("sd"))
                        SpacesApp.s(R.string.sd_card)
                    else
                        SpacesApp.s(R.string.external_storage)
                    item.icon = R.drawable.ic_folder_small
                    item.subTitle = getRootSubtitle(mount)
                    item.url = mount
                    result.add(item)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                reader?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The system root is always appended last, whatever happened above.
        val item = FileDirPickModel()
        item.type = 1
        item.name = "/"
        item.subTitle = SpacesApp.s(R.string.system_root)
        item.icon = R.drawable.ic_folder_small
        item.url = "/"
        item.count = File("/").list()?.size ?: 0
        result.add(item)
        return result
    }

    /**
     * Lists one directory for the picker; the first entry is always a '..' item with outerId -1.
     * An unreadable or unlistable directory throws MediaException with a message chosen from the
     * storage state.
     */
    private fun listFiles(dir: File): ArrayList<BaseFilePickModel> {
        val result = ArrayList<BaseFilePickModel>()
        val item = FileDirPickModel()
        item.type = 1
        item.name = ".."
        item.icon = R.drawable.ic_folder_small
        item.outerId = -1
        result.add(item)

        if (!dir.canRead()) {
            // For paths on primary storage the storage state picks the message: shared over USB
            // gives one, other unmounted states another. Mounted storage and other paths fall
            // through to the generic access error.
            val isSdContent: Boolean = dir.absolutePath.startsWith(Environment.getExternalStorageDirectory().toString())
                    || dir.absolutePath.startsWith("/sdcard")
                    || dir.absolutePath.startsWith("/mnt/sdcard")

            if (isSdContent) {
                val state = Environment.getExternalStorageState()
                if (state != Environment.MEDIA_MOUNTED && state != Environment.MEDIA_MOUNTED_READ_ONLY) {
                    result.clear()
                    if (Environment.MEDIA_SHARED == state) {
                        throw MediaException(SpacesApp.s(R.string.usb_active))
                    }
                    throw MediaException(SpacesApp.s(R.string.not_mounted))
                }
            }
            throw MediaException(SpacesApp.s(R.string.access_error))
        }

        var files: Array<File>?
        try {
            // An exception from listFiles surfaces with its own message; a null result, which
            // File.listFiles returns on an I/O error or for a non-directory, gets the generic
            // error string.
            files = dir.listFiles()
        } catch (e: Exception) {
            throw MediaException(e.localizedMessage)
        }

        if (files == null) {
            throw MediaException(SpacesApp.s(R.string.error))
        }

        // Directories sort before files, and within each group names compare ignoring case; with a
        // directory docs and files b.txt and A.txt the order is docs, A.txt, b.txt.
        files!!.sortWith { lhs, rhs ->
            if (lhs.isDirectory != rhs.isDirectory) {
                if (lhs.isDirectory) -1 else 1
            } else lhs.name.compareTo(rhs.name, ignoreCase = true)
        }

        for (file in files) {
            // Names starting with a dot are left out of the list.
            if (file.name.startsWith(".")) {
                continue
            }
            val fsItem: BaseFilePickModel
            if (file.isDirectory) {
                val calculated = FileDirPickModel()
                calculated.name = file.name
                calculated.url = file.absolutePath
                calculated.icon = R.drawable.ic_folder_small
                calculated.count = file.list()?.size ?: 0
                calculated.type = 1
                fsItem = calculated
            } else {
                val calculated2 = FilePickModel()
                calculated2.url = file.absolutePath
                calculated2.localUri = Uri.fromFile(file)
                calculated2.weight = Toolkit.formatFileSize(file.length())
                fsItem = calculated2

                // The extension is the text after the last dot and the name is everything before
                // it: 'photo.backup.jpg' splits into three parts, ext becomes 'jpg', and the
                // joined rest 'photo.backup.' loses its trailing dot to give 'photo.backup'. A
                // name with no dot gets an empty extension.
                val ext = file.name.split("\\.".toRegex()).toTypedArray()
                if (ext.size > 1) {
                    calculated2.ext = ext[ext.size - 1]

                    ext[ext.size - 1] = ""
                    val name = TextUtils.join(".", ext)
                    calculated2.name = name.substring(0, name.length - 1)
                } else {
                    calculated2.ext = ""
                    calculated2.name = file.name
                }
                fsItem.type = 5
                // outerId here is the File hash code, which derives from the path, not a
                // MediaStore id.
                fsItem.outerId = file.hashCode()
            }
            result.add(fsItem)
        }
        return result
    }

    /**
     * Reads every external image row newest first and groups the rows into the all-images album
     * and one album per bucket. The lists are built in locals and swapped into the fields together
     * under LOCK; on any exception the cache is flushed instead.
     */
    private fun loadImages() {
        val allAlbums = ArrayList<AlbumEntry>()
        val allAlbumsOrder = LongSparseArray<AlbumEntry>()
        var albumsAll: AlbumEntry? = null
        var cameraAlbumId: Int? = null
        var cursor: Cursor? = null
        try {
            // The empty selection applies no filter; rows come back ordered by date taken, newest
            // first.
            cursor = SpacesApp.getInstance().contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projectionPhotos, "", null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC"
            )
            if (cursor != null) {
                val imageIdColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID)
                val bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID)
                val bucketNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
                val dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                val sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.SIZE)
                while (cursor.moveToNext()) {
                    val size = cursor.getInt(sizeColumn)
                    // Rows with a size of 0 or an empty file path are skipped and appear in no
                    // album.
                    if (size == 0) continue
                    val imageId = cursor.getInt(imageIdColumn)
                    val bucketId = cursor.getInt(bucketIdColumn)
                    val bucketName = cursor.getString(bucketNameColumn) ?: ""
                    val path = cursor.getString(dataColumn)
                    if (TextUtils.isEmpty(path)) continue
                    val photoEntry = PhotoEntry(imageId)
                    // The all-images album is created on the first kept row, so its cover is the
                    // newest photo; it uses bucket id 0.
                    if (albumsAll == null) {
                        albumsAll = AlbumEntry(0, SpacesApp.s(R.string.all_images), photoEntry)
                        allAlbums.add(0, albumsAll)
                    }
                    albumsAll.addPhoto(photoEntry)

                    // The first row of a bucket creates its album with that row as cover; later
                    // rows only add to it.
                    val albumEntry = allAlbumsOrder[bucketId.toLong()] ?: run {
                        val entry = AlbumEntry(bucketId, bucketName, photoEntry)
                        allAlbumsOrder.put(bucketId.toLong(), entry)
                        // Only the first bucket whose path starts with mCameraFolder is moved to
                        // the front. It is inserted at index 0 after the all-images entry, so it
                        // ends up ahead of that entry too. cameraAlbumId is local to this load,
                        // so every reload moves the camera bucket to the front again.
                        if (cameraAlbumId == null && mCameraFolder != null && path != null && path.startsWith(
                                mCameraFolder!!
                            )
                        ) {
                            allAlbums.add(0, entry)
                            cameraAlbumId = bucketId
                        } else {
                            allAlbums.add(entry)
                        }
                        entry
                    }
                    albumEntry.addPhoto(photoEntry)
                }
            }
            // mImagesLoaded becomes true even when the cursor was null, leaving empty album lists.
            synchronized(LOCK) {
                mImagesLoaded = true
                mAlbumsSorted = allAlbums
                mAlbums = allAlbumsOrder
                mAllPhotosAlbum = albumsAll
            }
        } catch (e: Exception) {
            // flushImages leaves mImagesLoaded false, so the next getImages tries the load again
            // before failing.
            flushImages()
        } finally {
            if (cursor != null) {
                try {
                    cursor.close()
                } catch (e: Exception) {
                }
            }
        }
    }

    // parent -1 lists the albums, 0 is the album with all images
    private fun getImages(parent: Long): ArrayList<out BaseFilePickModel> {
        val result = ArrayList<BaseFilePickModel>()

        // An unloaded cache is loaded synchronously on the caller's thread; if it is still not
        // loaded the request fails.
        if (!mImagesLoaded) loadImages()
        if (!mImagesLoaded) throw MediaException(SpacesApp.s(R.string.error))

        if (parent == -1L) {
            mAlbumsSorted!!.forEach {
                result.add(it.toDirFilePick())
            }
        } else {
            // Any other parent is taken as a bucket id; an unknown id gives an empty list, not an
            // error.
            val album = if (parent == 0L) mAllPhotosAlbum else mAlbums!![parent]
            if (album != null) {
                album.photos.forEach {
                    result.add(it.toFilePick())
                }
            }
        }

        return result
    }

    /**
     * Same flow as loadImages over the external video collection. The camera check reads and sets
     * the field mCameraAlbumId, not a local, so once a load has put a camera bucket first, later
     * loads append it like any other bucket until flushVideos or flushImages clears the id.
     */
    private fun loadVideos() {
        val allAlbums = ArrayList<VideoAlbumEntry>()
        val allAlbumsOrder = LongSparseArray<VideoAlbumEntry>()
        var albumsAll: VideoAlbumEntry? = null
        var cursor: Cursor? = null
        try {
            cursor = SpacesApp.getInstance().contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projectionVideos, "", null, MediaStore.Video.VideoColumns.DATE_TAKEN + " DESC"
            )
            if (cursor != null) {
                val imageIdColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID)
                val bucketIdColumn = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID)
                val bucketNameColumn = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
                val dataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA)
                val sizeColumn = cursor.getColumnIndex(MediaStore.Video.Media.SIZE)
                while (cursor.moveToNext()) {
                    val size = cursor.getInt(sizeColumn)
                    if (size == 0) continue
                    val imageId = cursor.getInt(imageIdColumn)
                    val bucketId = cursor.getInt(bucketIdColumn)
                    val bucketName = cursor.getString(bucketNameColumn) ?: ""
                    val path = cursor.getString(dataColumn)
                    if (TextUtils.isEmpty(path)) continue
                    val photoEntry = VideoEntry(imageId)
                    if (albumsAll == null) {
                        albumsAll = VideoAlbumEntry(0, SpacesApp.s(R.string.all_videos), photoEntry)
                        allAlbums.add(0, albumsAll)
                    }

                    albumsAll.addVideo(photoEntry)

                    val albumEntry = allAlbumsOrder[bucketId.toLong()] ?: run {
                        val entry = VideoAlbumEntry(bucketId, bucketName, photoEntry)
                        allAlbumsOrder.put(bucketId.toLong(), entry)
                        if (mCameraAlbumId == null && mCameraFolder != null && path.startsWith(
                                mCameraFolder!!
                            )
                        ) {
                            allAlbums.add(0, entry)
                            mCameraAlbumId = bucketId
                        } else {
                            allAlbums.add(entry)
                        }
                        entry
                    }
                    albumEntry.addVideo(photoEntry)
                }
            }
            synchronized(LOCK) {
                mVideosLoaded = true
                mVideoAlbumsSorted = allAlbums
                mVideoAlbums = allAlbumsOrder
                mAllVideosAlbum = albumsAll
            }
        } catch (e: Exception) {
            // flushVideos also resets mCameraFolder and mCameraAlbumId.
            flushVideos()
        } finally {
            if (cursor != null) {
                try {
                    cursor.close()
                } catch (e: Exception) {
                }
            }
        }
    }

    // parent -1 lists the albums, 0 is the album with all videos
    private fun getVideos(parent: Long): ArrayList<out BaseFilePickModel> {
        val result = ArrayList<BaseFilePickModel>()

        // Loaded on demand and failing the same way as getImages.
        if (!mVideosLoaded) loadVideos()
        if (!mVideosLoaded) throw MediaException(SpacesApp.s(R.string.error))

        if (parent == -1L) {
            mVideoAlbumsSorted!!.forEach {
                result.add(it.toDirFilePick())
            }
        } else {
            val album = if (parent == 0L) mAllVideosAlbum else mVideoAlbums!![parent]
            if (album != null) {
                album.videos.forEach {
                    result.add(it.toFilePick())
                }
            }
        }

        return result
    }

    /**
     * Groups external audio rows into an all-tracks album and one album per bucket, with no camera
     * handling. Before API 29 the projection lacks BUCKET_DISPLAY_NAME and DATE_TAKEN, so rows are
     * ordered by _ID descending and a bucket's name comes from DISPLAY_NAME of its first row,
     * which is a track's file name.
     */
    private fun loadMusic() {
        val allAlbums = ArrayList<MusicAlbumEntry>()
        val allAlbumsOrder = LongSparseArray<MusicAlbumEntry>()
        var albumsAll: MusicAlbumEntry? = null
        var cursor: Cursor? = null
        try {
            cursor = SpacesApp.getInstance().contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                if (Build.VERSION.SDK_INT < 29) projectionMusicLT29 else projectionMusic,
                "",
                null,
                (if (Build.VERSION.SDK_INT < 29) MediaStore.Audio.AudioColumns._ID else MediaStore.Audio.AudioColumns.DATE_TAKEN) + " DESC"
            )
            if (cursor != null) {
                val trackIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID)
                val bucketIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.BUCKET_ID)
                val bucketNameColumn = if (Build.VERSION.SDK_INT >= 29) cursor.getColumnIndex(MediaStore.Audio.Media.BUCKET_DISPLAY_NAME) else cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)
                val dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA)
                val sizeColumn = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)
                val displayColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)
                while (cursor.moveToNext()) {
                    val size = cursor.getInt(sizeColumn)
                    if (size == 0) continue
                    val trackId = cursor.getInt(trackIdColumn)
                    val bucketId = cursor.getInt(bucketIdColumn)
                    val bucketName = cursor.getString(bucketNameColumn) ?: ""
                    val path = cursor.getString(dataColumn)
                    val displayName = cursor.getString(displayColumn)

                    // Tracks with a null or empty path are skipped, as in the image and video
                    // loads.
                    if (path == null || path.isEmpty()) {
                        continue
                    }

                    val videoEntry = MusicEntry(trackId, displayName)
                    if (albumsAll == null) {
                        albumsAll = MusicAlbumEntry(0, SpacesApp.s(R.string.all_tracks))
                        allAlbums.add(0, albumsAll)
                    }

                    albumsAll.addVideo(videoEntry)

                    val albumEntry = allAlbumsOrder[bucketId.toLong()] ?: run {
                        val entry = MusicAlbumEntry(bucketId, bucketName)
                        allAlbumsOrder.put(bucketId.toLong(), entry)
                        allAlbums.add(entry)
                        entry
                    }
                    albumEntry.addVideo(videoEntry)
                }
            }
            synchronized(LOCK) {
                mMusicLoaded = true
                mMusicAlbumsSorted = allAlbums
                mMusicAlbums = allAlbumsOrder
                mAllMusicAlbum = albumsAll
            }
        } catch (e: Exception) {
            flushMusic()
        } finally {
            if (cursor != null) {
                try {
                    cursor.close()
                } catch (e: Exception) {
                }
            }
        }
    }

    // parent -1 lists the albums, 0 is the album with all tracks
    private fun getMusic(parent: Long): ArrayList<out BaseFilePickModel> {
        val result = ArrayList<BaseFilePickModel>()

        // Same on-demand load and failure rule as getImages.
        if (!mMusicLoaded) loadMusic()
        if (!mMusicLoaded) throw MediaException(SpacesApp.s(R.string.error))

        if (parent == -1L) {
            mMusicAlbumsSorted!!.forEach {
                result.add(it.toDirFilePick())
            }
        } else {
            val album = if (parent == 0L) mAllMusicAlbum else mMusicAlbums!![parent]
            if (album != null) {
                album.tracks.forEach {
                    result.add(it.toFilePick())
                }
            }
        }

        return result
    }

    /**
     * A null path asks for the storage roots; any other path is listed as a directory.
     */
    private fun getFiles(path: String?): ArrayList<BaseFilePickModel> {
        return if (path == null) listRoots() else listFiles(File(path))
    }

    /**
     * Resets the image cache and recomputes the camera prefix as the public DCIM directory plus
     * '/Camera/'. The trailing slash makes startsWith match only files inside that folder, so a
     * path under DCIM/Camera2 does not count. Returns this for chaining.
     */
    fun flushImages(): LocalImagesController {
        mImagesLoaded = false
        mAlbumsSorted = ArrayList()
        mAlbums = LongSparseArray()
        mAllPhotosAlbum = null
        mCameraFolder = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM
        ).absolutePath + "/Camera/"
        mCameraAlbumId = null
        return this
    }

    /**
     * Also resets the camera prefix and mCameraAlbumId that loadVideos reads.
     */
    fun flushVideos(): LocalImagesController {
        mVideosLoaded = false
        mVideoAlbumsSorted = ArrayList()
        mVideoAlbums = LongSparseArray()
        mAllVideosAlbum = null
        mCameraFolder = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM
        ).absolutePath + "/Camera/"
        mCameraAlbumId = null
        return this
    }

    /**
     * Clears only music state; the camera fields are left unchanged.
     */
    fun flushMusic(): LocalImagesController {
        mMusicLoaded = false
        mMusicAlbumsSorted = ArrayList()
        mMusicAlbums = LongSparseArray()
        mAllMusicAlbum = null
        return this
    }

    // type 6 - music, 7 - images, 25 - videos
    fun getMedia(type: Byte, parent: Long, listener: (AsyncResult<ArrayList<out BaseFilePickModel>?>) -> Unit) {
        // Runs on the caller's thread and calls the listener once, with either data or the failure
        // wrapped in LoadException. An unknown type gives null data and no exception.
        val result = AsyncResult<ArrayList<out BaseFilePickModel>?>()
        try {
            when (type) {
                6.toByte() -> result.data = getMusic(parent)
                7.toByte() -> result.data = getImages(parent)
                25.toByte() -> result.data = getVideos(parent)
                else -> result.data = null
            }
        } catch (e: Exception) {
            result.exception = LoadException(e)
        }
        listener(result)
    }

    /**
     * Carries a message string for load failures; getMedia wraps it in LoadException.
     */
    class MediaException(e: String?) : Exception(e) {
        companion object {
            private const val serialVersionUID = -7573816502389116104L
        }
    }

    // type 5 - local files; a null parent lists the storage roots
    fun getMedia(type: Byte, parent: String?, listener: (AsyncResult<ArrayList<out BaseFilePickModel>?>) -> Unit) {
        // Any type other than 5 calls the listener with an AsyncResult on which this method sets
        // nothing.
        val result = AsyncResult<ArrayList<out BaseFilePickModel>?>()
        if (type == 5.toByte()) {
            try {
                result.data = getFiles(parent)
            } catch (e: Exception) {
                result.exception = LoadException(e)
            }
        }
        listener(result)
    }

    companion object {
        /**
         * Volatile so the unsynchronized first read in instance sees a fully constructed
         * controller.
         */
        @Volatile
        private var sInstance: LocalImagesController? = null

        /**
         * The JVM name avoids a clash with the getInstance getter generated for the instance
         * property.
         */
        @JvmName("obtainInstance")
        fun getInstance() = instance
        val instance: LocalImagesController
            get() {
                // Double-checked locking: the fast path reads the volatile field once, and the
                // check inside the lock ensures the constructor, which registers observers and
                // starts a load, runs only once.
                val localInstance = sInstance
                if (localInstance != null) {
                    return localInstance
                }
                synchronized(LocalImagesController::class.java) {
                    if (sInstance == null) {
                        sInstance = LocalImagesController()
                    }
                    return sInstance!!
                }
            }

        /**
         * Columns read by loadImages; DATE_TAKEN is included but not read from the cursor.
         */
        private val projectionPhotos = arrayOf(
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.MediaColumns.SIZE
        )

        private val projectionVideos = arrayOf(
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.BUCKET_ID,
            MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.DATE_TAKEN,
            MediaStore.MediaColumns.SIZE
        )

        /**
         * Used from API 29 on, when BUCKET_DISPLAY_NAME and DATE_TAKEN are available for audio.
         */
        private val projectionMusic = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.BUCKET_ID,
            MediaStore.Audio.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DATE_TAKEN,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DISPLAY_NAME
        )

        /**
         * Used before API 29, without BUCKET_DISPLAY_NAME and DATE_TAKEN; DISPLAY_NAME then also
         * serves as the album name column.
         */
        private val projectionMusicLT29 = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.BUCKET_ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DATA,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DISPLAY_NAME
        )

        /**
         * Guards the swap of freshly loaded album sets into the instance fields.
         */
        private val LOCK = Any()
    }
}
