/*
 * Tests the scan path from onboarding's primary button to an enrolled account, with no real camera
 * frames. RecordingAnalysis shadows ImageAnalysis so the analyzer the scan screen installs is kept
 * in a static slot, while still being set on the real object. The test runs that analyzer on
 * synthetic frames from frame(), on the screen's analysis executor. addBackCamera gives
 * Robolectric's camera service one back camera so CameraX has a camera to bind.
 */
package com.mirafen.enrol

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import app.account.loadToken
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import phonesystem.PhoneSystemStub
import testsupport.waitFor
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.Executor

/** CameraX delivers no frames on Robolectric: records the analyzer CameraBindTask sets, so the test hands it frames. */
@Implements(ImageAnalysis::class)
class RecordingAnalysis {
    /**
     * Robolectric injects the ImageAnalysis instance this shadow is attached to.
     */
    @RealObject lateinit var real: ImageAnalysis

    @Implementation
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        last = analyzer
        // @Direct calls the original setAnalyzer and bypasses this shadow, so the real object
        // still gets its analyzer.
        reflector(Real::class.java, real).setAnalyzer(executor, analyzer)
    }

    @ForType(ImageAnalysis::class)
    interface Real { @Direct fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) }

    /**
     * Static because Robolectric, not the test, creates the shadow instance.
     */
    companion object { var last: ImageAnalysis.Analyzer? = null }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAnalysis::class], instrumentedPackages = ["androidx.camera.core"])
class ScanActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A 300x300 camera frame (only the Y plane is read) showing [text] as a QR code, or nothing. */
    private fun frame(text: String?, stride: Int): ImageProxy {
        val matrix = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 300, 300) }
        // Each row is stride bytes long, and only its first 300 bytes carry the image. For
        // example, with stride 320, byte 650 is row 2, column 10. Dark modules become 0 and
        // everything else 255, so the padding stays white.
        val y = ByteArray(stride * 300) { i ->
            val x = i % stride
            if (matrix != null && x < 300 && matrix[x, i / stride]) 0 else 255.toByte()
        }
        val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(y)
        }
        // The proxy answers only planes, width and height; every other ImageProxy method returns
        // null or does nothing.
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, m, _ ->
            when (m.name) {
                "getPlanes" -> arrayOf<ImageProxy.PlaneProxy>(plane)
                "getWidth", "getHeight" -> 300
                else -> null
            }
        } as ImageProxy
    }

    /** The phone's back camera, as Robolectric's camera2 shadows describe it to CameraX. */
    private fun addBackCamera() {
        val sizes = StreamConfigurationMapBuilder.newBuilder()
        // Three output formats, each offered at 320x240 and 640x480.
        for (format in listOf(0x23, 0x22, 0x21)) sizes.addOutputSize(format, Size(320, 240)).addOutputSize(format, Size(640, 480))
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
        }
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", camera)
    }

    @Test
    fun scanButtonScansTheSignInLinkAndEnrols() {
        val stub = PhoneSystemStub().start()
        try {
            val code = stub.issueCode()
            addBackCamera()
            val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
            onboarding.binding.primaryButton.performClick()
            val request = shadowOf(onboarding).nextStartedActivityForResult.intent
            val scan = Robolectric.buildActivity(ScanActivity::class.java, request).setup().get()
            // Binding completes asynchronously, so the test waits until an analyzer has been set.
            waitFor(10_000) { RecordingAnalysis.last != null }

            // The camera's frames, on the analysis thread: one with no code leaves the scanner open.
            for (text in listOf(null, stub.signInLink(code))) {
                // Awaited with get(), so the analyzer has finished before the main looper runs
                // what it queued. Stride 320 pads each row 20 bytes past the 300-pixel width.
                scan.analysisExecutor.submit { RecordingAnalysis.last!!.analyze(frame(text, 320)) }.get()
                shadowOf(Looper.getMainLooper()).idle()
                // Traced: the blank frame gives false and the scanner stays open; the link frame
                // gives true and it finishes.
                assertEquals(text != null, scan.isFinishing)
            }
            assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
            // The scan result is passed back to onboarding by hand, using the same request intent.
            shadowOf(onboarding).receiveResult(request, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
            waitFor(10_000) { onboarding.isFinishing }
            assertEquals(stub.tokenOf(code), loadToken(app))
        } finally {
            stub.stop()
        }
    }
}
