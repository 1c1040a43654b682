// Part of the CameraX stand-in (see core.kt): binding opens the camera at once, or reports its
// error when the scene cannot be read, and starts the bound Preview's stream.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.Cena
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    /**
     * The owner's lifecycle and the selector are ignored and cameraState never changes, unlike
     * CameraX, which opens once the owner starts and keeps updating the state.
     */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        val state = if (Cena.frame() == null) {
            CameraState.create(CameraState.Type.CLOSED, CameraState.StateError.create(CameraState.ERROR_CAMERA_FATAL_ERROR))
        } else {
            useCases.filterIsInstance<Preview>().forEach { it.surfaceProvider?.onSurfaceRequested(SurfaceRequest()) }
            CameraState.create(CameraState.Type.OPEN)
        }
        return object : Camera {
            override val cameraInfo = object : CameraInfo {
                override val cameraState = MutableLiveData(state)
            }
        }
    }

    companion object {
        @JvmStatic fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(ProcessCameraProvider())
    }
}
