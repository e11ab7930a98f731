package com.tordario.analyze.ui

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.tordario.analyze.R
import com.tordario.analyze.scan.CameraCropMath
import com.tordario.analyze.scan.Consensus
import com.tordario.analyze.scan.FrameAnalyzer
import com.tordario.analyze.scan.FrameResult
import kotlinx.coroutines.awaitCancellation

/**
 * Live scan: camera frames go through [FrameAnalyzer]; its digit boxes are drawn over the preview
 * inside the scan box, and once both lines have a consensus backed by half the history the scan
 * ends with [onScanned].
 */
@Composable
fun ScanScreen(analyzer: FrameAnalyzer, onScanned: (o2: Float, he: Float) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val previewView = remember { PreviewView(context) }
    val measurer = rememberTextMeasurer()
    var result by remember { mutableStateOf<FrameResult?>(null) }
    var consensus by remember { mutableStateOf(Consensus(null, null)) }

    LaunchedEffect(Unit) {
        val provider = ProcessCameraProvider.awaitInstance(context)
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(previewView.surfaceProvider)
        val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
        analysis.setAnalyzer(ContextCompat.getMainExecutor(context)) { image ->
            val y = CameraCropMath.extractYPlane(image)
            result = analyzer.analyze(CameraCropMath.cropToGray(y, image.width, image.height, previewView.width, previewView.height))
            image.close()
            val c = analyzer.consensus()
            consensus = c
            val needed = analyzer.historyLimit / 2
            if (c.o2 != null && c.he != null && c.o2.votes >= needed && c.he.votes >= needed) {
                provider.unbindAll()
                onScanned(c.o2.value, c.he.value)
            }
        }
        provider.unbindAll()
        provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
        try {
            awaitCancellation()
        } finally {
            provider.unbindAll()
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
        Canvas(Modifier.fillMaxSize()) {
            // The scan box, as CameraCropMath centres it in the preview.
            val boxW = size.width * CameraCropMath.CROP_WIDTH_PERCENT
            val origin = Offset((size.width - boxW) / 2f, (size.height - boxW / 2f) / 2f)
            drawRect(Color.White, origin, Size(boxW, boxW / 2f), style = Stroke(2.dp.toPx()))
            val r = result ?: return@Canvas
            val sx = boxW / r.frameWidth
            val sy = boxW / 2f / r.frameHeight
            for (o in r.overlays) {
                val topLeft = origin + Offset(o.rect.x1 * sx, o.rect.y1 * sy)
                drawRect(Color(0xFF30D158), topLeft, Size(o.rect.width * sx, o.rect.height * sy), style = Stroke(2.dp.toPx()))
                drawText(measurer, o.match.label.toString(), topLeft - Offset(0f, 20.dp.toPx()), TextStyle(color = Color(0xFF30D158)))
            }
            for (d in r.dots) {
                drawRect(Color(0xFFF5C518), origin + Offset(d.x1 * sx, d.y1 * sy), Size(d.width * sx, d.height * sy))
            }
        }
        Row(Modifier.fillMaxWidth().background(Color(0x99000000)).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text(stringResource(R.string.action_back)) }
            Spacer(Modifier.width(8.dp))
            val o2 = consensus.o2?.let { "%.1f".format(it.value) } ?: "–"
            val he = consensus.he?.let { "%.1f".format(it.value) } ?: "–"
            Text("O₂ $o2   He $he", color = Color.White)
        }
    }
}
