package startup

import android.app.Activity
import android.content.Intent
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import com.mirafen.enrol.ScanActivity

/**
 * Runs once the camera provider is ready: shows the preview and decodes the frames. The first
 * text found goes back to the caller as "com.mirafen.SCANNED_TEXT" and the scanner closes.
 */
class CameraBindTask(
    val providerFuture: ListenableFuture<ProcessCameraProvider>,
    val activity: ScanActivity,
) : Runnable {

    override fun run() {
        val provider = providerFuture.get()
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(activity.binding.previewView.surfaceProvider)
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        analysis.setAnalyzer(activity.analysisExecutor) { image ->
            val text = try {
                activity.decodeFrame(image)
            } finally {
                image.close()
            }
            // Only the first decoded text is returned.
            if (text != null && activity.resultSent.compareAndSet(false, true)) {
                activity.runOnUiThread {
                    activity.setResult(Activity.RESULT_OK, Intent().putExtra("com.mirafen.SCANNED_TEXT", text))
                    activity.finish()
                }
            }
        }
        provider.unbindAll()
        provider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
    }
}
