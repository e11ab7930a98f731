// Stand-in for CameraX's ImageAnalysis (androidx.camera.core), which no registry here serves: there
// is no camera here; the frames a run hands to ProcessCameraProvider.deliver reach the analyzer
// here, on the analyzer's executor.
package androidx.camera.core

import java.util.concurrent.Executor

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    internal fun deliver(image: ImageProxy) {
        val a = analyzer ?: return image.close()
        executor!!.execute { a.analyze(image) }
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int): Builder = this
        fun build(): ImageAnalysis = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
