package peltero

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.roundToInt

/** Image helpers for PelteRoPlugin. */
object BitmapUtils {
    /** Scales (filtered) so that the longer side is [maxSide] when it is above it; else answers [bitmap]. */
    fun scaleBitmapToMaxSide(bitmap: Bitmap, maxSide: Int): Bitmap {
        val longer = maxOf(bitmap.width, bitmap.height)
        if (longer <= maxSide) {
            return bitmap
        }
        fun scaled(side: Int) = maxOf(1, (side.toDouble() * maxSide / longer).roundToInt())
        return Bitmap.createScaledBitmap(bitmap, scaled(bitmap.width), scaled(bitmap.height), true)
    }

    /** Compresses [bitmap] into [file], recycles it when [recycle] is set, and answers whether it was written. */
    fun saveBitmap(
        bitmap: Bitmap,
        file: File,
        format: Bitmap.CompressFormat,
        quality: Int,
        recycle: Boolean,
    ): Boolean {
        val saved = try {
            FileOutputStream(file).use { bitmap.compress(format, quality, it) }
        } catch (e: IOException) {
            false
        }
        if (recycle) {
            bitmap.recycle()
        }
        return saved
    }
}
