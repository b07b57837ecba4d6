package com.mirafen.enrol

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import androidx.camera.view.PreviewView
import com.google.zxing.BarcodeFormat as CodeFormat
import com.google.zxing.MultiFormatReader as CodeReader
import com.google.zxing.DecodeHintType as DecodeHint
import com.google.zxing.BinaryBitmap as LuminanceBitmap
import com.google.zxing.PlanarYUVLuminanceSource as YuvSource
import androidx.camera.core.ImageProxy as CameraFrame
import androidx.appcompat.app.AppCompatActivity as ComponentBase
import androidx.viewbinding.ViewBindings as ViewFinder
import com.google.zxing.common.HybridBinarizer as Binarizer
import startup.CameraBindTask
import views.ScanBinding
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

// The QR scanner: camera frames are decoded for QR codes.
class ScanActivity : ComponentBase() {

    lateinit var binding: ScanBinding
    val analysisExecutor = Executors.newSingleThreadExecutor()
    val analyzing = AtomicBoolean(false)
    val reader = CodeReader().apply {
        setHints(
            Collections.singletonMap(
                DecodeHint.POSSIBLE_FORMATS,
                listOf(CodeFormat.QR_CODE),
            ),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(2131427362, null, false)
        var missingId = 2131230990
        binding = run bind@{
            if (ViewFinder.findChildViewById<TextView>(root, 2131230990) == null) return@bind null
            missingId = 2131231189
            val previewView = ViewFinder.findChildViewById<PreviewView>(root, 2131231189) ?: return@bind null
            missingId = 2131231340
            if (ViewFinder.findChildViewById<TextView>(root, 2131231340) == null) return@bind null
            ScanBinding(root as FrameLayout, previewView)
        } ?: throw NullPointerException(
            "Missing required view with ID: " + root.resources.getResourceName(missingId),
        )
        setContentView(root)

        val cameraFuture = ProcessCameraProvider.getInstance(this)
        cameraFuture.addListener(CameraBindTask(cameraFuture, 10, this), ContextCompat.getMainExecutor(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        analysisExecutor.shutdown()
    }

    fun decodeFrame(frame: CameraFrame): String? {
        val plane = frame.planes[0]
        val buffer = plane.buffer
        val bytes = ByteArray(buffer.remaining()).also(buffer::get)
        val height = frame.height
        val source = YuvSource(
            bytes, plane.rowStride, height, 0, 0, frame.width, height, false,
        )
        return try {
            val bitmap = LuminanceBitmap(Binarizer(source))
            reader.decodeWithState(bitmap).text
        } catch (notFound: Exception) {
            null
        } finally {
            reader.reset()
        }
    }
}
