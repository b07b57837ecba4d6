package views

import android.widget.FrameLayout
import androidx.camera.view.PreviewView

/** The views of the QR scan screen (layout activity_scan). */
class ScanBinding(val root: FrameLayout, val previewView: PreviewView)
