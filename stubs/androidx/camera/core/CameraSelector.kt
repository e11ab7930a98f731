// Stand-in for CameraX's CameraSelector (androidx.camera.core), which no registry here serves:
// there is no camera here, so it selects nothing.
package androidx.camera.core

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
