package com.altarel.camlink

import android.os.Looper
import android.widget.EditText
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RegrasTest {
    @Test
    fun filtroPedeAteCapturarEEsperaDuasMudancasSeguidas() {
        val gate = VehicleInferenceGate()
        assertTrue(gate.observe(IntArray(4)).shouldRequestServer)
        gate.arm(intArrayOf(100, 100, 100, 100))
        assertFalse(gate.observe(intArrayOf(134, 134, 134, 134)).shouldRequestServer)
        val mudou = gate.observe(intArrayOf(135, 135, 135, 135))
        assertFalse(mudou.shouldRequestServer || mudou.rearmed)
        assertFalse(gate.observe(intArrayOf(100, 100, 100, 100)).shouldRequestServer)
        gate.observe(IntArray(4))
        assertTrue(gate.observe(IntArray(2)).run { rearmed && shouldRequestServer })
        assertEquals("continuous_scan", gate.observe(intArrayOf(100, 100, 100, 100)).reason)
    }

    @Test
    fun conversorDaCoresBt601ComMediaDeCadaBlocoERespeitaPassos() {
        val branco = 0xFFFFFFFF.toInt()
        val vermelho = 0xFFFF0000.toInt()
        val pixels = intArrayOf(branco, branco, vermelho, vermelho, branco, branco, 0xFF000000.toInt(), 0xFF000000.toInt())
        val y = ByteBuffer.allocate(10)
        val u = ByteBuffer.allocate(3)
        val v = ByteBuffer.allocate(3)
        ArgbI420Converter.fill(pixels, 4, 2, y, 5, u, 3, v, 3)
        assertEquals(listOf(235, 235, 82, 82, 0, 235, 235, 16, 16, 0), (0 until 10).map { y.get(it).toInt() and 0xFF })
        assertEquals(listOf(128, 109, 0), (0 until 3).map { u.get(it).toInt() and 0xFF })
        assertEquals(listOf(128, 184, 0), (0 until 3).map { v.get(it).toInt() and 0xFF })
    }

    @Test
    fun contagensMostramDeCimaParaBaixoEDepoisCapturam() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ecra = Ecra(activity)
        CaptureCountdownTick(Ref.IntRef().apply { element = 2 }, activity, "s", "AA-00-BB", "r", "foto", null, null).run()
        ChecklistCountdownTick(Ref.IntRef().apply { element = 1 }, activity, "w", "entrada", "foto", "frente", "d", "r", null).run()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(
            listOf(
                "[status] AA-00-BB  · captura em 2s", "[hud] CAPTURA EM · AA-00-BB · 2s",
                "[status] frente · checklist entrada · captura em 1s", "[hud] CHECKLIST EM · FRENTE · 1s",
                "[status] AA-00-BB  · captura em 1s", "[hud] CAPTURA EM · AA-00-BB · 1s",
                "[status] Câmara indisponível", "[status] Câmara indisponível",
            ),
            ecra.vistos,
        )
    }

    @Test
    fun fotoFalhadaOuIlegivelDaSoErro() {
        val ficheiro = File.createTempFile("captura", ".jpg")
        val resultados = mutableListOf<Pair<ByteArray?, String?>>()
        val callback = JpegCaptureCallback(ficheiro) { bytes, erro -> resultados += bytes to erro }
        callback.onError(ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "Sem câmara", null))
        assertFalse(ficheiro.exists())
        callback.onImageSaved(ImageCapture.OutputFileResults(null))
        assertEquals(listOf(null, null), resultados.map { it.first })
        assertEquals("Sem câmara", resultados[0].second)
        assertTrue(resultados[1].second!!.contains(ficheiro.name))
    }

    @Test
    fun adaptadoresDaMesmaFuncaoSaoOMesmoObservador() {
        val funcao: (String?) -> Unit = {}
        assertEquals(ObserverAdapter(funcao), ObserverAdapter(funcao))
        assertEquals(ObserverAdapter(funcao).hashCode(), ObserverAdapter(funcao).hashCode())
        assertNotEquals(ObserverAdapter(funcao), ObserverAdapter<String> {})
    }

    @Test
    fun empresaNaPosicaoZeroNaoMudaOLink() {
        val link = EditText(RuntimeEnvironment.getApplication()).apply { setText("antes") }
        val listener = CompanyLinkSelectedListener(link, listOf(MainActivity.CompanyLink("a"), MainActivity.CompanyLink("b")))
        listener.onItemSelected(null, null, 0, 0)
        assertEquals("antes", link.text.toString())
        listener.onItemSelected(null, null, 2, 2)
        assertEquals("b", link.text.toString())
    }
}
