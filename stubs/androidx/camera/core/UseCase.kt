// Stand-in for CameraX's UseCase and Camera (androidx.camera.core), which no registry here serves:
// there is no camera here.
package androidx.camera.core

abstract class UseCase

interface Camera
