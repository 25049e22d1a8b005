// Stand-in for PyTorch Lite (org.pytorch:pytorch_android_lite), whose native runtime cannot load on
// the JVM, and for its model, which is not available: only what the plug-in calls.
package org.pytorch

import java.io.File

enum class Device { CPU }

class Tensor(val dataAsFloatArray: FloatArray, val shape: LongArray)

class IValue private constructor(private val tensor: Tensor) {
    fun toTensor() = tensor

    companion object {
        fun from(tensor: Tensor) = IValue(tensor)
    }
}

object LiteModuleLoader {
    /** Reads the model file, so that a missing one fails as with the real loader. */
    fun load(modelPath: String, extraFiles: Map<String, String>?, device: Device): Module {
        File(modelPath).readBytes()
        return Module()
    }
}

/** Plain stand-in for the model: per pixel, the mean of the input's three channel planes. */
class Module internal constructor() {
    fun forward(vararg inputs: IValue): IValue {
        val input = inputs[0].toTensor()
        val data = input.dataAsFloatArray
        val plane = data.size / 3
        val output = FloatArray(plane) { (data[it] + data[plane + it] + data[2 * plane + it]) / 3 }
        return IValue.from(Tensor(output, longArrayOf(1, 1, input.shape[2], input.shape[3])))
    }
}
