package peltero

import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the plug-in answered on one call; NotImplemented stands for notImplemented(). */
class Answers : MethodChannel.Result {
    val values = mutableListOf<Any?>()

    override fun success(result: Any?) {
        values += result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        values += Error(errorCode, errorMessage)
    }

    data class Error(val code: String, val message: String?)

    override fun notImplemented() {
        values += NotImplemented
    }

    object NotImplemented
}

/** Sends a call on "image_matting", as Dart's invokeMethod does through the engine. */
fun BinaryMessenger.invoke(method: String, arguments: Any? = null) =
    Answers().also { send("image_matting", MethodCall(method, arguments), it) }

/** Runs the main looper, as the engine's platform thread does, until an answer comes. */
fun Answers.await() = apply {
    val end = System.currentTimeMillis() + 60_000
    while (values.isEmpty() && System.currentTimeMillis() < end) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Does the engine's part: mvn test -Dtest=MattingExample -Dimage=photo.jpg -Dout=matte.png */
@RunWith(RobolectricTestRunner::class)
class MattingExample {
    @Test
    fun run() {
        val messenger = BinaryMessenger()
        val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
        PelteRoPlugin().onAttachedToEngine(binding)
        println(messenger.invoke("getPlatformVersion").values.single())
        val image = File(System.getProperty("image") ?: "photo.jpg").absolutePath
        val png = messenger.invoke("matting", mapOf("path" to image)).await().values.single() as String
        println(png)
        File(png).copyTo(File(System.getProperty("out") ?: "matte.png"), overwrite = true)
    }
}
