// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle), which no registry here
// serves. There is no camera device here: deliver(), the stand-in's own member, takes the frames
// that a run hands it and passes them to the bound ImageAnalysis.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase?): Camera {
        bound += useCases.filterNotNull()
        return object : Camera {}
    }

    fun unbindAll() = bound.clear()

    /** Hands [image] to the bound analysis; false when none is bound. */
    fun deliver(image: ImageProxy): Boolean {
        val analysis = bound.filterIsInstance<ImageAnalysis>().firstOrNull() ?: return false
        analysis.deliver(image)
        return true
    }

    companion object {
        private val instance = ProcessCameraProvider()

        suspend fun awaitInstance(context: Context): ProcessCameraProvider = instance
    }
}
