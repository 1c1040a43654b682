package com.altarel.camlink

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Liga o telemóvel ao servidor da empresa: escolha da empresa, comandos de captura e checklist,
 * filtro de inferência da placa e pré-visualização WebRTC.
 */
class MainActivity : Activity(), LifecycleOwner {
    data class CompanyLink(val url: String)

    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry
    val handler = Handler(Looper.getMainLooper())
    /** Rede, envios e gravações, fora da thread principal. */
    private val io = Executors.newSingleThreadScheduledExecutor()
    private val gate = VehicleInferenceGate()
    @Volatile private var roi = PlateRoi(0f, 0f, 1f, 1f)
    private var link = ""
    private var imageCapture: ImageCapture? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    private var publisher: WebRtcPreviewPublisher? = null
    internal lateinit var status: TextView
    internal lateinit var hud: TextView
    private lateinit var previewView: PreviewView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.currentState = Lifecycle.State.CREATED
        status = TextView(this)
        hud = TextView(this)
        val servidor = EditText(this).apply { hint = "Servidor" }
        val codigo = EditText(this).apply { hint = "Código" }
        val linkInput = EditText(this).apply { hint = "Link" }
        val ligar = Button(this).apply { text = "Ligar" }
        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ArrayList())
        val spinner = Spinner(this).apply { this.adapter = adapter }
        ligar.setOnClickListener(ConfirmClickListener(servidor, codigo, this, ligar, ArrayList(), ArrayList(), adapter, spinner, linkInput))
        previewView = PreviewView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            listOf(status, hud, servidor, codigo, ligar, spinner, linkInput).forEach(::addView)
            addView(previewView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        setStatus("Indique o servidor e o código")
    }

    override fun onResume() {
        super.onResume()
        registry.currentState = Lifecycle.State.RESUMED
    }

    override fun onDestroy() {
        registry.currentState = Lifecycle.State.DESTROYED
        handler.removeCallbacksAndMessages(null)
        io.shutdownNow()
        publisher?.dispose()
        super.onDestroy()
    }

    fun setStatus(text: String) {
        status.text = text
    }

    fun updateHud(title: String, value: String, detail: String?, seconds: Int?) {
        hud.text = listOfNotNull(title, value, detail, seconds?.let { "${it}s" }).joinToString(" · ")
    }

    private fun report(error: Throwable, hudTitle: String? = null) {
        val message = error.message ?: error.toString()
        handler.post {
            setStatus(message)
            hudTitle?.let { updateHud(it, message, null, null) }
        }
    }

    private fun link(url: String) {
        link = url
        setStatus("Ligado a $url")
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
        }
        io.scheduleWithFixedDelay(::pollCommands, 0, 2, TimeUnit.SECONDS)
        handler.post(frameLoop)
        publisher = WebRtcPreviewPublisher(
            this,
            USER_AGENT,
            { setStatus(if (it) "Pré-visualização ligada" else "Pré-visualização desligada") },
            { setStatus("Pré-visualização: ${it.message}") },
        ).apply { start("$url/webrtc") }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startCamera() else setStatus("Sem permissão da câmara")
    }

    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
            val capture = ImageCapture.Builder().build()
            val video = VideoCapture.withOutput(Recorder.Builder().build())
            val camera = future.get().bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture, video)
            imageCapture = capture
            videoCapture = video
            camera.cameraInfo.cameraState.observe(this, ObserverAdapter<CameraState> { state ->
                val error = state?.error
                if (error != null) setStatus("Erro da câmara: ${error.code}")
                else if (state?.type == CameraState.Type.OPEN) setStatus("Câmara pronta")
            })
        }, mainExecutor)
    }

    private fun pollCommands() {
        try {
            val data = requestJson("GET", "$link/comandos", null, USER_AGENT)
            data.optJSONArray("roi")?.let {
                roi = PlateRoi(it.getDouble(0).toFloat(), it.getDouble(1).toFloat(), it.getDouble(2).toFloat(), it.getDouble(3).toFloat())
            }
            val comandos = data.optJSONArray("comandos") ?: return
            for (i in 0 until comandos.length()) {
                val c = comandos.getJSONObject(i)
                val duracaoSeg = if (c.has("duracaoSeg")) c.getInt("duracaoSeg") else null
                when (c.optString("tipo")) {
                    "captura" -> handler.post(CaptureCountdownTick(
                        Ref.IntRef().apply { element = c.optInt("contagem", 3) }, this,
                        c.getString("sessionId"), c.getString("plate"), c.getString("requestId"),
                        c.optString("mediaTipo", "foto"), duracaoSeg, c.optString("label", null),
                    ))
                    "checklist" -> handler.post(ChecklistCountdownTick(
                        Ref.IntRef().apply { element = c.optInt("contagem", 2) }, this,
                        c.getString("workOrderId"), c.getString("checklistTipo"), c.optString("mediaTipo", "foto"),
                        c.getString("tipoFoto"), c.optString("descricao"), c.getString("requestId"), duracaoSeg,
                    ))
                }
            }
        } catch (e: Exception) {
            report(e)
        }
    }

    fun captureAndUpload(sessionId: String, plate: String, requestId: String, mediaTipo: String, duracaoSeg: Int?) {
        capture(mediaTipo, duracaoSeg) { bytes ->
            val body = JSONObject().put("sessionId", sessionId).put("plate", plate).put("requestId", requestId)
                .put("mediaTipo", mediaTipo).put("dados", Base64.getEncoder().encodeToString(bytes))
            requestJson("POST", "$link/media", body.toString(), USER_AGENT)
            // A recording that does not decode as an image (a real MP4) arms the gate with no fingerprint.
            val fingerprint = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { fingerprint(crop(it)) }
            handler.post {
                gate.arm(fingerprint)
                setStatus("Captura enviada: $plate")
                updateHud("ENVIADO", plate, requestId, null)
            }
        }
    }

    fun captureAndUploadChecklist(
        workOrderId: String,
        checklistTipo: String,
        mediaTipo: String,
        tipoFoto: String,
        descricao: String,
        requestId: String,
        duracaoSeg: Int?
    ) {
        capture(mediaTipo, duracaoSeg) { bytes ->
            val body = JSONObject().put("workOrderId", workOrderId).put("checklistTipo", checklistTipo).put("mediaTipo", mediaTipo)
                .put("tipoFoto", tipoFoto).put("descricao", descricao).put("requestId", requestId)
                .put("dados", Base64.getEncoder().encodeToString(bytes))
            requestJson("POST", "$link/checklist", body.toString(), USER_AGENT)
            handler.post {
                setStatus("Checklist enviada: $tipoFoto")
                updateHud("ENVIADO", tipoFoto.uppercase(), checklistTipo, null)
            }
        }
    }

    /** Tira a foto, ou grava duracaoSeg segundos se mediaTipo for "video", e envia os bytes na thread io. */
    private fun capture(mediaTipo: String, duracaoSeg: Int?, upload: (ByteArray) -> Unit) {
        val done: (ByteArray?, String?) -> Unit = { bytes, error ->
            try {
                upload(bytes ?: throw IllegalStateException(error))
            } catch (e: Exception) {
                report(e, "FALHOU")
            }
        }
        val file = File(cacheDir, "captura-${System.nanoTime()}")
        if (mediaTipo == "video") {
            val video = videoCapture ?: return setStatus("Câmara indisponível")
            val recording = video.output.prepareRecording(this, FileOutputOptions.Builder(file).build()).start(io) { event ->
                if (event is VideoRecordEvent.Finalize) {
                    done(if (event.hasError()) null else file.readBytes().also { file.delete() }, event.cause?.message)
                }
            }
            handler.postDelayed({ recording.stop() }, (duracaoSeg ?: 5) * 1000L)
        } else {
            val capture = imageCapture ?: return setStatus("Câmara indisponível")
            capture.takePicture(ImageCapture.OutputFileOptions.Builder(file).build(), io, JpegCaptureCallback(file, done))
        }
    }

    /** Cada segundo: um frame para a pré-visualização e, se o filtro deixar, o recorte da placa para inferência. */
    private val frameLoop = object : Runnable {
        override fun run() {
            previewView.bitmap?.let { frame ->
                publisher?.pushFrame(frame.copy(Bitmap.Config.ARGB_8888, false))
                val plate = crop(frame)
                if (gate.observe(fingerprint(plate)).shouldRequestServer) io.execute { infer(plate) }
            }
            handler.postDelayed(this, 1000L)
        }
    }

    private fun infer(plate: Bitmap) {
        try {
            val jpeg = ByteArrayOutputStream().also { plate.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            val body = JSONObject().put("imagem", Base64.getEncoder().encodeToString(jpeg))
            val motivo = requestJson("POST", "$link/inferencia", body.toString(), USER_AGENT).optString("bloqueado")
            if (motivo.isNotBlank()) {
                handler.post {
                    gate.onServerBlocked(motivo)
                    setStatus("Pausado: $motivo")
                }
            }
        } catch (e: Exception) {
            report(e)
        }
    }

    private fun crop(frame: Bitmap): Bitmap {
        val r = roi
        val left = (r.left * frame.width).toInt()
        val top = (r.top * frame.height).toInt()
        val width = ((r.right - r.left) * frame.width).toInt().coerceIn(1, frame.width - left)
        val height = ((r.bottom - r.top) * frame.height).toInt().coerceIn(1, frame.height - top)
        return Bitmap.createBitmap(frame, left, top, width, height)
    }

    /** 16×16 valores de cinzento do recorte. */
    private fun fingerprint(plate: Bitmap): IntArray {
        val pixels = IntArray(256)
        Bitmap.createScaledBitmap(plate, 16, 16, true).getPixels(pixels, 0, 16, 0, 0, 16, 16)
        return IntArray(256) { (Color.red(pixels[it]) * 299 + Color.green(pixels[it]) * 587 + Color.blue(pixels[it]) * 114) / 1000 }
    }

    companion object {
        private const val USER_AGENT = "CamLink-Android/1.0"

        @JvmStatic
        fun onConfirm(
            serverInput: EditText,
            codeInput: EditText,
            activity: MainActivity,
            button: Button,
            ids: List<String>,
            names: List<String>,
            adapter: ArrayAdapter<String>,
            spinner: Spinner,
            linkInput: EditText,
            view: View
        ) {
            val url = linkInput.text.toString().trim()
            if (url.isNotEmpty()) return activity.link(url)
            val servidor = serverInput.text.toString().trim().trimEnd('/')
            val codigo = codeInput.text.toString().trim()
            if (servidor.isEmpty() || codigo.isEmpty()) return activity.setStatus("Indique o servidor e o código")
            button.isEnabled = false
            activity.setStatus("A carregar empresas…")
            Thread(SetupRunnable(activity, servidor, codigo, ids, names, adapter, spinner, linkInput, button)).start()
        }

        @JvmStatic
        fun runSetup(
            activity: MainActivity,
            server: String,
            code: String,
            ids: List<String>,
            names: List<String>,
            adapter: ArrayAdapter<String>,
            spinner: Spinner,
            linkInput: EditText,
            button: Button
        ) {
            try {
                val body = JSONObject().put("codigo", code).toString()
                val empresas = requestJson("POST", "$server/api/camlink/empresas", body, USER_AGENT).getJSONArray("empresas")
                val links = ArrayList<String>()
                (ids as MutableList<String>).clear()
                (names as MutableList<String>).clear()
                for (i in 0 until empresas.length()) {
                    val empresa = empresas.getJSONObject(i)
                    ids.add(empresa.getString("id"))
                    names.add(empresa.getString("nome"))
                    links.add(empresa.getString("link"))
                }
                activity.handler.post(ApplyRunnable(activity, server, code, ids, names, links, adapter, spinner, linkInput))
            } catch (e: Exception) {
                activity.report(e)
            }
            activity.handler.post { button.isEnabled = true }
        }

        @JvmStatic
        fun runApply(
            activity: MainActivity,
            server: String,
            code: String,
            ids: List<String>,
            names: List<String>,
            links: List<String>,
            adapter: ArrayAdapter<String>,
            spinner: Spinner,
            linkInput: EditText
        ) {
            adapter.clear()
            adapter.add("Empresa")
            adapter.addAll(names)
            spinner.onItemSelectedListener = CompanyLinkSelectedListener(linkInput, links.map(::CompanyLink))
            activity.setStatus("Escolha a empresa (${names.size} em $server)")
        }
    }
}
