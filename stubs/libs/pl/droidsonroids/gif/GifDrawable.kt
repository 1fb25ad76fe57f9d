// Stand-in for the GIF drawable library, whose decoder is native Android code that cannot load on this
// host (Robolectric, whose graphics have no GIF codec either): the JVM's image reader decodes the GIF's
// first frame, which is shown as a still picture, not animated.
package pl.droidsonroids.gif

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import java.io.IOException
import java.io.InputStream
import javax.imageio.ImageIO

class GifDrawable @Throws(IOException::class) constructor(stream: InputStream) : BitmapDrawable(null, decode(stream)) {
    @Throws(IOException::class)
    constructor(assets: AssetManager, assetName: String) : this(assets.open(assetName))

    private companion object {
        fun decode(stream: InputStream): Bitmap {
            val image = stream.use { ImageIO.read(it) } ?: throw IOException("not a GIF")
            val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
            return Bitmap.createBitmap(pixels, image.width, image.height, Bitmap.Config.ARGB_8888)
        }
    }
}
