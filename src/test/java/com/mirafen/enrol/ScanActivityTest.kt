package com.mirafen.enrol

import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
    /** A 300x300 camera frame (only the Y plane is read) showing [text] as a QR code, or nothing. */
    private fun frame(text: String?, stride: Int): ImageProxy {
        val matrix = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 300, 300) }
        val y = ByteArray(stride * 300) { i ->
            val x = i % stride
            if (matrix != null && x < 300 && matrix[x, i / stride]) 0 else 255.toByte()
        }
        val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(y)
        }
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, m, _ ->
            when (m.name) {
                "getPlanes" -> arrayOf<ImageProxy.PlaneProxy>(plane)
                "getWidth", "getHeight" -> 300
                else -> null
            }
        } as ImageProxy
    }

    @Test
    fun qrFrameDecodesToTheSignInLink() {
        // Not created: the Robolectric host has no camera for CameraX to open.
        val activity = Robolectric.buildActivity(ScanActivity::class.java).get()
        val link = "https://pbx.example.test/mirafen/a/4F7K-Q2"

        assertEquals(link, activity.decodeFrame(frame(link, 320)))
        // A frame with no code gives nothing, and the reader still decodes the next one.
        assertEquals(null, activity.decodeFrame(frame(null, 300)))
        assertEquals(link, activity.decodeFrame(frame(link, 300)))
    }
}
