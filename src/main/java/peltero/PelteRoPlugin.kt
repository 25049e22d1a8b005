/*
 * Handles Flutter calls on the "image_matting" channel and, for "matting", turns the image at the
 * given path into a PNG whose alpha channel comes from a PyTorch Lite model. The model file is
 * copied from assets into filesDir and loaded once, then cached in a field. Each call decodes the
 * image and scales it with BitmapUtils. It then runs the model and combines the model's per-pixel
 * output, as alpha, with the scaled image's RGB. The result is saved under filesDir/image_matting
 * and its path is returned. This work runs on a background thread, so the main thread never waits
 * on it. onAttachedToEngine must run first, because it sets the context that both the model copy
 * and the save use.
 */
package peltero

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.pytorch.Device
import org.pytorch.IValue
import org.pytorch.LiteModuleLoader
import org.pytorch.Module
import org.pytorch.Tensor
import org.pytorch.torchvision.TensorImageUtils

/** PelteRoPlugin */
class PelteRoPlugin : FlutterPlugin, MethodCallHandler {
    // This local reference serves to register the plugin with the Flutter Engine and unregister it
    // when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Assigned in onAttachedToEngine; as a lateinit field, reading it before attachment throws.
     */
    private lateinit var context: Context
    /**
     * Stays null until the first "matting" call, then holds the loaded model for every later call
     * on this plugin instance.
     */
    private var module: Module? = null
    private val modelAssetName = "MODNextPortrait_mobile_256.pt"
    /**
     * The limit handed to BitmapUtils.scaleBitmapToMaxSide; the model input and the output PNG
     * both take their size from the bitmap that call returns.
     */
    private val maxSide = 1024
    /**
     * Runs "matting" calls off the main thread, one at a time, so that the model copy and load
     * happen once.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /** Answers go back on the main thread, where Flutter takes them. */
    private val mainHandler = Handler(Looper.getMainLooper())

    // 获取模型文件的绝对路径，文件不存在时先从 assets 复制到应用目录。
    private fun getAssetFilePath(context: Context, assetName: String): String {
        // The copy is skipped only when the file exists with nonzero length, so a zero-length file
        // left earlier is copied over again.
        val file = File(context.filesDir, assetName)
        if (file.exists() && file.length() > 0) {
            return file.absolutePath
        }

        context.assets.open(assetName).use { input ->
            FileOutputStream(file).use { os ->
                val buffer = ByteArray(4 * 1024)
                var read: Int
                // Copies in 4 KB chunks; read holds the byte count of each chunk and is -1 at end
                // of stream, which ends the loop.
                while (input.read(buffer).also { read = it } != -1) {
                    os.write(buffer, 0, read)
                }
                os.flush()
            }
            return file.absolutePath
        }
    }

    /**
     * The first call pays for the asset copy and the model load, and the "init model" log times
     * both; later calls find the module already set and return at once.
     */
    private fun loadModel() {
        if (module == null) {
            module = LiteModuleLoader.load(getAssetFilePath(context, modelAssetName), null, Device.CPU)
        }
    }

    /**
     * Starts one coroutine per index on Dispatchers.Default, and runBlocking holds the calling
     * thread until all finish; for example, from 0 until 3 runs action(0), action(1) and
     * action(2).
     */
    private fun parallelForEach(from: Int, until: Int, action: suspend (Int) -> Unit) = runBlocking {
        (from until until).map { async(Dispatchers.Default) { action(it) } }.awaitAll()
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "image_matting")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * "matting" returns at once: its work runs on executor, and its answer, or an error for any
     * exception thrown during it, is posted to the main thread.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getPlatformVersion") {
            result.success("Android ${android.os.Build.VERSION.RELEASE}")
        } else if (call.method == "matting") {
            val path = call.argument<String>("path")
            executor.execute {
                try {
                    val startTimeInit = SystemClock.elapsedRealtime()
                    loadModel()
                    Log.d(
                        "PelteRoPlugin",
                        "=====init model 耗时: ${SystemClock.elapsedRealtime() - startTimeInit}",
                    )


                    val startTimeDecodeFile = SystemClock.elapsedRealtime()
                    val bitmap = BitmapFactory.decodeFile(path)
                    Log.d(
                        "PelteRoPlugin", "=====decodeFile to Bitmap 耗时: ${
                            SystemClock.elapsedRealtime() - startTimeDecodeFile
                        }",
                    )


                    val startTimeScaleBitmapToMaxSide = SystemClock.elapsedRealtime()
                    val scaledBitmap = BitmapUtils.scaleBitmapToMaxSide(bitmap, maxSide)

                    Log.d(
                        "PelteRoPlugin",
                        "=====scaleBitmapToMaxSide 耗时: ${
                            SystemClock.elapsedRealtime() - startTimeScaleBitmapToMaxSide
                        }",
                    )


                    val startTimeBitmapToFloat32Tensor = SystemClock.elapsedRealtime()
                    // With a mean of 0 and a std of 1, the normalization leaves each channel at its value
                    // divided by 255, so inputs lie in 0..1.
                    val inputTensor = TensorImageUtils.bitmapToFloat32Tensor(
                        scaledBitmap,
                        floatArrayOf(0.0f, 0.0f, 0.0f),
                        floatArrayOf(1.0f, 1.0f, 1.0f),
                    )
                    Log.d(
                        "PelteRoPlugin",
                        "=====TensorImageUtils.bitmapToFloat32Tensor 耗时: ${
                            SystemClock.elapsedRealtime() - startTimeBitmapToFloat32Tensor
                        }",
                    )

                    val startTimeInfer = SystemClock.elapsedRealtime()
                    val outputTensor = module!!.forward(IValue.from(inputTensor)).toTensor()
                    val inferenceTime = SystemClock.elapsedRealtime() - startTimeInfer
                    Log.d("PelteRoPlugin", "inference time (ms): $inferenceTime")

                    // Read as one value per pixel in row-major order, which the index formula below relies
                    // on.
                    val dataAsFloatArray = outputTensor.dataAsFloatArray
                    val width = scaledBitmap.width
                    val height = scaledBitmap.height


                    val argb = IntArray(width * height)

                    val startTimeFillArgb = SystemClock.elapsedRealtime()
                    // Each row y runs in its own coroutine and writes only its own slots, index = x +
                    // width * y; with width 4, pixel (1, 2) lands at 9. An output of 0.5 gives alpha 127,
                    // because 127.5 is truncated by toInt.
                    parallelForEach(0, height) {
                        (0 until width).forEach { x ->
                            val index = x + width * it
                            val pixel = scaledBitmap.getPixel(x, it)
                            val alpha = (dataAsFloatArray[index] * 255).toInt()
                            val red = Color.red(pixel)
                            val green = Color.green(pixel)
                            val blue = Color.blue(pixel)
                            argb[index] = Color.argb(alpha, red, green, blue)
                        }
                    }
                    Log.d(
                        "PelteRoPlugin",
                        "=====startTimeIntStreamRange 耗时: ${
                            SystemClock.elapsedRealtime() - startTimeFillArgb
                        }",
                    )

                    val startTimeCreateBitmap = SystemClock.elapsedRealtime()
                    val argbBitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
                    Log.d(
                        "PelteRoPlugin",
                        "=====Bitmap.createBitmap 耗时: ${
                            SystemClock.elapsedRealtime() - startTimeCreateBitmap
                        }",
                    )

                    val startTimeVisualizedCreateScaledBitmap = SystemClock.elapsedRealtime()
                    // The target size is the scaled bitmap's, which argbBitmap already has, since argb
                    // was filled with those same dimensions.
                    val visualizedBitmap = Bitmap
                        .createScaledBitmap(
                            argbBitmap,
                            scaledBitmap.width,
                            scaledBitmap.height,
                            true,
                        )
                    Log.d(
                        "PelteRoPlugin",
                        "=====startTimeVisualizedCreateScaledBitmap 耗时: ${
                            SystemClock.elapsedRealtime() - startTimeVisualizedCreateScaledBitmap
                        }",
                    )

                    val startSaveBitmap = SystemClock.elapsedRealtime()
                    val dir = File(context.filesDir, "image_matting")
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    // Names the file by the current time in milliseconds, so each call writes a new PNG.
                    val name = "${System.currentTimeMillis()}.png"

                    val file = File(dir, name)
                    // The value this returns is only logged; the path is returned to Flutter in every
                    // case.
                    val saveBitmap = BitmapUtils.saveBitmap(
                        visualizedBitmap,
                        file,
                        Bitmap.CompressFormat.PNG,
                        100,
                        true,
                    )
                    Log.d(
                        "PelteRoPlugin",
                        "=====save bitmap 耗时: ${SystemClock.elapsedRealtime() - startSaveBitmap}",
                    )

                    // Measured from before the model load, so this covers the whole pipeline except the
                    // directory check and logging overhead already included.
                    val totalTime = SystemClock.elapsedRealtime() - startTimeInit
                    Log.d(
                        "PelteRoPlugin",
                        "===onMethodCall matting inferenceTime1：$totalTime ${file.absolutePath} saveBitmap:$saveBitmap",
                    )

                    mainHandler.post { result.success(file.absolutePath) }
                } catch (e: Exception) {
                    mainHandler.post { result.error("error", e.message, null) }
                }
            }
        } else {
            // Every method name other than the two above is answered as not implemented.
            result.notImplemented()
        }
    }
}
