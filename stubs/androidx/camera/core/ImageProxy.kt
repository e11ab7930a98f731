// Stand-in for CameraX's ImageProxy (androidx.camera.core), which no registry here serves: only
// the members that the app calls. Frames come from whoever hands them to the analyzer.
package androidx.camera.core

import java.nio.ByteBuffer

interface ImageProxy : AutoCloseable {
    val planes: Array<PlaneProxy>
    val width: Int
    val height: Int

    override fun close()

    interface PlaneProxy {
        val rowStride: Int
        val buffer: ByteBuffer
    }
}
