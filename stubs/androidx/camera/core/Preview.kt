// Stand-in for CameraX's Preview (androidx.camera.core), which no registry here serves: there is no
// camera here, so no picture reaches the surface provider.
package androidx.camera.core

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {}

    class Builder {
        fun build(): Preview = Preview()
    }
}
