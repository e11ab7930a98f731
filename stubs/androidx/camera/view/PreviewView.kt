// Stand-in for CameraX's PreviewView (androidx.camera.view), which no registry here serves: an
// empty view where the camera picture would show.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
