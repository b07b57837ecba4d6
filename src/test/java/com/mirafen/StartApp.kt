/*
 * Runs as a JUnit test only so that Robolectric can host it. It asserts nothing and fails only if
 * a start, the drawing or the file write throws.
 */
package com.mirafen

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app in Robolectric, its host here, the way a launcher does: the launch intent that
 * PackageManager gives for the package. Each screen the app hands over to is started in turn, and
 * the last one's window is written to target/start.png. Not one of the tests (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        var intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        var shown: Activity? = null
        // The loop ends when no further start with an explicit component was recorded; an implicit
        // intent also ends it.
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            println("started ${type.name}")
            shown = activity
            // nextStartedActivity removes the oldest recorded start, so each pass follows one
            // hand-over, and any extra starts are taken up on later passes.
            intent = shadowOf(context).nextStartedActivity?.takeIf { it.component != null }
        }
        val view = shown!!.window.decorView
        // A window not yet laid out reports 0 by 0, and createBitmap rejects zero sizes, so each
        // side is at least 1 pixel.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The start.png system property, when set, overrides the output path.
        val out = File(System.getProperty("start.png", "target/start.png"))
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${out.absolutePath} (${shown.javaClass.name})")
    }
}
