package peltero

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBitmapFactory

@RunWith(RobolectricTestRunner::class)
class PelteRoPluginTest {
    private val context = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()
    private val binding = FlutterPlugin.FlutterPluginBinding(context, messenger)
    private val plugin = PelteRoPlugin()

    @Before
    fun attach() = plugin.onAttachedToEngine(binding)

    /** A PNG in three vertical stripes: white, black, red. */
    private fun image(width: Int, height: Int) = File(context.cacheDir, "$width.png").also { file ->
        val colors = IntArray(width * height) {
            // Pixels are row-major, so the index modulo width is the column; for width 2000,
            // columns below 666 are white, columns below 1333 are black and the rest are red.
            val x = it % width
            if (x < width / 3) Color.WHITE else if (x < 2 * width / 3) Color.BLACK else Color.RED
        }
        val bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.absolutePath

    @Test
    fun answersPlatformVersionAndNotImplemented() {
        assertEquals(listOf("Android 15"), messenger.invoke("getPlatformVersion").values)
        assertEquals(listOf(Answers.NotImplemented), messenger.invoke("unknown").values)
    }

    @Test
    fun mattingWritesScaledPngWithModelAlpha() {
        val model = File(context.filesDir, "MODNextPortrait_mobile_256.pt").apply { createNewFile() }
        val answers = messenger.invoke("matting", mapOf("path" to image(2000, 1000)))
        // The call returns before the work is done; the answer comes later on the main thread.
        assertEquals(emptyList<Any?>(), answers.values)
        val path = answers.await().values.single() as String
        assertEquals(File(context.filesDir, "image_matting"), File(path).parentFile)
        val png = BitmapFactory.decodeFile(path)
        assertEquals(1024 to 512, png.width to png.height)
        assertEquals(Color.WHITE, png.getPixel(100, 256))
        assertEquals(0, Color.alpha(png.getPixel(500, 256)))
        assertEquals(Color.argb(85, 255, 0, 0), png.getPixel(900, 256))
        assertTrue(model.length() > 0)

        // At 300 by 200 the longer side is under the scaling limit, so the output keeps the
        // input's size.
        val small = messenger.invoke("matting", mapOf("path" to image(300, 200))).await().values.single() as String
        val smallPng = BitmapFactory.decodeFile(small)
        assertEquals(300 to 200, smallPng.width to smallPng.height)
    }

    @Test
    fun mattingFailureIsAnsweredAsError() {
        // As on a device, a path with no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val answers = messenger.invoke("matting", mapOf("path" to "missing.jpg")).await()
        assertEquals("error", (answers.values.single() as Answers.Error).code)
    }

    @Test
    fun detachTakesTheHandlerOff() {
        plugin.onDetachedFromEngine(binding)
        // With the handler removed, the messenger finds none for the channel and answers not
        // implemented.
        assertEquals(listOf(Answers.NotImplemented), messenger.invoke("getPlatformVersion").values)
    }
}
