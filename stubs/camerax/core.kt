// Stand-in for CameraX (not served here) and the camera device: the members MainActivity calls,
// with CameraX's signatures. The camera "sees" the image file named by the system property
// camlink.cena, read again for every frame (a plain grey frame when unset); when that file cannot
// be read, the camera reports an error and photos fail. Photos are the frame as JPEG.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.lifecycle.LiveData
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executor

internal object Cena {
    fun frame(): Bitmap? {
        val path = System.getProperty("camlink.cena")
            ?: return Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        val bytes = File(path).takeIf { it.canRead() }?.readBytes() ?: return null
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    fun jpeg(frame: Bitmap): ByteArray = ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
}

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

abstract class UseCase

class SurfaceRequest internal constructor()

class Preview private constructor() : UseCase() {
    internal var surfaceProvider: SurfaceProvider? = null

    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    /**
     * Only stores the provider, so a provider set after bindToLifecycle never gets a
     * SurfaceRequest, unlike CameraX, which requests a surface when a provider is set on a bound
     * Preview.
     */
    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build() = Preview()
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)

class ImageCapture private constructor() : UseCase() {
    class Builder {
        fun build() = ImageCapture()
    }

    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    fun takePicture(outputFileOptions: OutputFileOptions, executor: Executor, imageSavedCallback: OnImageSavedCallback) {
        executor.execute {
            val frame = Cena.frame()
            if (frame == null) {
                imageSavedCallback.onError(ImageCaptureException(ERROR_CAPTURE_FAILED, "Cena ilegível", null))
            } else {
                // A failed write throws on the executor and onError is not called, unlike CameraX,
                // which reports it through onError with ERROR_FILE_IO.
                outputFileOptions.file.writeBytes(Cena.jpeg(frame))
                imageSavedCallback.onImageSaved(OutputFileResults(Uri.fromFile(outputFileOptions.file)))
            }
        }
    }

    companion object {
        const val ERROR_CAPTURE_FAILED = 2
    }
}

class CameraState private constructor(val type: Type, val error: StateError?) {
    enum class Type { PENDING_OPEN, OPENING, OPEN, CLOSING, CLOSED }

    class StateError private constructor(val code: Int) {
        companion object {
            @JvmStatic fun create(code: Int) = StateError(code)
        }
    }

    companion object {
        const val ERROR_CAMERA_FATAL_ERROR = 6
        @JvmStatic fun create(type: Type, error: StateError? = null) = CameraState(type, error)
    }
}

interface CameraInfo {
    val cameraState: LiveData<CameraState>
}

interface Camera {
    val cameraInfo: CameraInfo
}
