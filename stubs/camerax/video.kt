// Part of the CameraX stand-in (see core.kt): a recording writes one JPEG frame of the scene per
// second recorded, when it is stopped.
package androidx.camera.video

import android.content.Context
import android.os.SystemClock
import androidx.camera.core.Cena
import androidx.camera.core.UseCase
import androidx.core.util.Consumer
import java.io.File
import java.util.concurrent.Executor

class FileOutputOptions private constructor(internal val file: File) {
    class Builder(private val file: File) {
        fun build() = FileOutputOptions(file)
    }
}

class Recorder private constructor() {
    class Builder {
        fun build() = Recorder()
    }

    fun prepareRecording(context: Context, fileOutputOptions: FileOutputOptions) = PendingRecording(fileOutputOptions.file)
}

class VideoCapture<T> private constructor(val output: T) : UseCase() {
    companion object {
        @JvmStatic fun <T> withOutput(videoOutput: T) = VideoCapture(videoOutput)
    }
}

class PendingRecording internal constructor(private val file: File) {
    /**
     * Only a Finalize event reaches the listener, from stop(); CameraX also sends Start and Status
     * events while recording.
     */
    fun start(listenerExecutor: Executor, listener: Consumer<VideoRecordEvent>) = Recording(file, listenerExecutor, listener)
}

class Recording internal constructor(
    private val file: File,
    private val executor: Executor,
    private val listener: Consumer<VideoRecordEvent>
) {
    private val startedAt = SystemClock.uptimeMillis()

    fun stop() {
        val seconds = ((SystemClock.uptimeMillis() - startedAt + 500) / 1000).coerceAtLeast(1)
        val error = runCatching {
            file.outputStream().use { out -> repeat(seconds.toInt()) { out.write(Cena.jpeg(Cena.frame() ?: error("Cena ilegível"))) } }
        }.exceptionOrNull()
        executor.execute { listener.accept(VideoRecordEvent.Finalize(error)) }
    }
}

open class VideoRecordEvent internal constructor() {
    class Finalize internal constructor(val cause: Throwable?) : VideoRecordEvent() {
        fun hasError() = cause != null
    }
}
