package com.mirafen.enrol

import adapters.FunctionWrapper
import adapters.ProviderInitializer
import adapters.TransformWrapper
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import androidx.camera.view.PreviewView
import barcode.CodeFormat
import barcode.CodeReader
import barcode.DecodeHint
import barcode.LuminanceBitmap
import barcode.YuvSource
import camera.CameraProviderHolder
import camera.ProviderFunction
import capture.CameraCore
import capture.CameraExecutors
import capture.CameraFrame
import compat.ComponentBase
import futures.FutureAdapter
import futureutil.FutureUtils
import helpers.AccountHelper
import helpers.ViewFinder
import imaging.Binarizer
import startup.CameraBindTask
import support.ServerResolver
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
                ServerResolver.collectionOf(CodeFormat.QR_CODE),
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

        // The provider future is created once and shared, guarded by the holder's lock.
        val holder = CameraProviderHolder.instance
        val providerFuture = synchronized(holder.lock) {
            var future = holder.initFuture
            if (future == null) {
                val camera = CameraCore(this)
                future = FutureAdapter.getFuture(ProviderInitializer(holder, 2, camera))
                holder.initFuture = future
            }
            future
        }
        val providerFunction = ProviderFunction(0, this)
        val functionWrapper = FunctionWrapper(5, providerFunction)
        val directExecutor = CameraExecutors.directExecutor()
        val cameraFuture =
            FutureUtils.transform(providerFuture, TransformWrapper(7, functionWrapper), directExecutor)
        cameraFuture.addListener(CameraBindTask(cameraFuture, 10, this), AccountHelper.mainExecutor(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        analysisExecutor.shutdown()
    }

    fun decodeFrame(frame: CameraFrame): String? {
        val plane = frame.image.planes[0]
        val buffer = plane.buffer
        val bytes = ByteArray(buffer.remaining()).also(buffer::get)
        val height = frame.height
        val source = YuvSource(
            bytes, plane.rowStride, height, frame.width, height,
        )
        return try {
            val bitmap = LuminanceBitmap(Binarizer(source))
            if (reader.readers == null) {
                reader.setHints(null)
            }
            reader.decodeInternal(bitmap).text
        } catch (notFound: Exception) {
            null
        } finally {
            reader.reset()
        }
    }
}
