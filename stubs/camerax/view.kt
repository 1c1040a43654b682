// Part of the CameraX stand-in (see core.kt): the view shows the scene once a bound Preview
// streams to it.
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.camera.core.Cena
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    private var streaming = false
    val surfaceProvider = Preview.SurfaceProvider { streaming = true; postInvalidate() }
    val bitmap: Bitmap? get() = if (streaming) Cena.frame() else null

    override fun onDraw(canvas: Canvas) {
        bitmap?.let { canvas.drawBitmap(it, null, Rect(0, 0, width, height), null) }
    }
}
