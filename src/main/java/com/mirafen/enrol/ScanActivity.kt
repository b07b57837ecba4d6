/*
 * Binds a CameraX preview and turns luminance frames into text through ZXing. The camera provider
 * arrives as a future, and CameraBindTask runs on the main executor once it completes. Analysis
 * work has its own single-thread executor, which onDestroy shuts down.
 */
package com.mirafen.enrol

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import androidx.camera.view.PreviewView
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatReader
import com.google.zxing.DecodeHintType
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import androidx.camera.core.ImageProxy
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBindings
import com.google.zxing.common.HybridBinarizer
import startup.CameraBindTask
import views.ScanBinding
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import com.mirafen.R

// The QR scanner: camera frames are decoded for QR codes.
class ScanActivity : AppCompatActivity() {

    lateinit var binding: ScanBinding
    val analysisExecutor = Executors.newSingleThreadExecutor()
    val resultSent = AtomicBoolean(false)
    /**
     * Restricting POSSIBLE_FORMATS to QR_CODE saves the reader from trying other formats on each
     * frame. The reader keeps state between decodeWithState and reset, so decodeFrame calls must
     * not overlap.
     */
    val reader = MultiFormatReader().apply {
        setHints(
            Collections.singletonMap(
                DecodeHintType.POSSIBLE_FORMATS,
                listOf(BarcodeFormat.QR_CODE),
            ),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(2131427362, null, false)
        var missingId = 2131230990
        binding = run bind@{
            if (ViewBindings.findChildViewById<TextView>(root, R.id.hint) == null) return@bind null
            missingId = 2131231189
            val previewView = ViewBindings.findChildViewById<PreviewView>(root, R.id.preview) ?: return@bind null
            missingId = 2131231340
            if (ViewBindings.findChildViewById<TextView>(root, R.id.scanStatus) == null) return@bind null
            ScanBinding(root as FrameLayout, previewView)
        } ?: throw NullPointerException(
            "Missing required view with ID: " + root.resources.getResourceName(missingId),
        )
        setContentView(root)

        val cameraFuture = ProcessCameraProvider.getInstance(this)
        // The listener is handed the main executor because camera use cases must be bound on the
        // main thread.
        cameraFuture.addListener(CameraBindTask(cameraFuture, this), ContextCompat.getMainExecutor(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        analysisExecutor.shutdown()
    }

    fun decodeFrame(frame: ImageProxy): String? {
        // Only plane 0 is read, which is the Y luminance plane of a YUV frame, because the decoder
        // needs brightness alone.
        val plane = frame.planes[0]
        val buffer = plane.buffer
        val bytes = ByteArray(buffer.remaining()).also(buffer::get)
        val height = frame.height
        // rowStride is the data width because rows may be padded beyond frame.width, and the crop
        // keeps only width by height; for example, a 640x480 frame with rowStride 704 is cropped
        // to 640.
        val source = PlanarYUVLuminanceSource(
            bytes, plane.rowStride, height, 0, 0, frame.width, height, false,
        )
        return try {
            val bitmap = BinaryBitmap(HybridBinarizer(source))
            reader.decodeWithState(bitmap).text
        } catch (notFound: Exception) {
            null
        } finally {
            // reset runs on every path, so no state from this frame carries over to the next one.
            reader.reset()
        }
    }
}
