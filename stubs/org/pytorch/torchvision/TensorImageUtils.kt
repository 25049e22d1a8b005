// Stand-in for PyTorch Lite's torchvision helpers (org.pytorch:pytorch_android_torchvision_lite),
// doing the conversion that the plug-in calls.
package org.pytorch.torchvision

import android.graphics.Bitmap
import org.pytorch.Tensor

object TensorImageUtils {
    /** A [1, 3, height, width] tensor of R, G and B planes, each value (channel / 255 - mean) / std. */
    fun bitmapToFloat32Tensor(bitmap: Bitmap, normMeanRGB: FloatArray, normStdRGB: FloatArray): Tensor {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val data = FloatArray(3 * pixels.size)
        for (c in 0..2) {
            val shift = 16 - 8 * c
            pixels.forEachIndexed { i, pixel ->
                data[c * pixels.size + i] = ((pixel shr shift and 0xff) / 255f - normMeanRGB[c]) / normStdRGB[c]
            }
        }
        return Tensor(data, longArrayOf(1, 3, height.toLong(), width.toLong()))
    }
}
