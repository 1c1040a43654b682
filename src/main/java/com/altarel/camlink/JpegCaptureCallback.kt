/*
 * Adapts CameraX's save-to-file capture into a callback that receives bytes. On success the file
 * is read, deleted and passed on with no error. Otherwise done gets null bytes and a message.
 */
package com.altarel.camlink

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import java.io.File

class JpegCaptureCallback internal constructor(
    private val file: File,
    private val done: (ByteArray?, String?) -> Unit
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        try {
            val bytes = file.readBytes()
            file.delete()
            done(bytes, null)
        } catch (e: Exception) {
            done(null, e.message)
        }
    }

    override fun onError(exception: ImageCaptureException) {
        file.delete()
        // A null exception message becomes a fixed text, so this path always reports an error.
        done(null, exception.message ?: "Erro CameraX")
    }
}
