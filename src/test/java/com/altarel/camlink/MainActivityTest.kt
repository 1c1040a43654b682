package com.altarel.camlink

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import java.net.Socket
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.VideoSource
import servidor.ServidorEmpresa

/** Each job through MainActivity, the stand-in camera, WebRTC and company server. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val pasta = TemporaryFolder()
    private lateinit var servidor: ServidorEmpresa
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var ecra: Ecra

    @Before
    fun abrir() {
        System.setProperty("camlink.porta", "0")
        System.clearProperty("camlink.cena")
        servidor = ServidorEmpresa().apply { start() }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        ecra = Ecra(controller.setup().get())
    }

    @After
    fun fechar() {
        if (!controller.get().isDestroyed) controller.destroy()
        servidor.stop()
    }

    private fun recebidos() = requestJson("GET", "${servidor.url}/stub/recebidos", null, "teste")

    private fun comando(comando: String) = requestJson("POST", "${servidor.url}/stub/comandos", comando, "teste")

    private fun espera(texto: String) = assertTrue(texto, ecra.esperar(15.0) { texto in ecra.vistos })

    private fun cena(cor: Int) = File(pasta.root, "cena.png").apply {
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(cor) }
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        System.setProperty("camlink.cena", path)
    }

    private fun ligar() {
        ecra.escrever("Servidor", servidor.url)
        ecra.escrever("Código", "1234")
        ecra.carregar("Ligar")
        espera("[status] Escolha a empresa (2 em ${servidor.url})")
        ecra.escolher("Oficina Sul")
        ecra.esperar(0.3)
        ecra.carregar("Ligar")
    }

    @Test
    fun ligacao() {
        ecra.carregar("Ligar")
        assertEquals("[status] Indique o servidor e o código", ecra.vistos.last())
        ecra.escrever("Servidor", servidor.url)
        ecra.escrever("Código", "999")
        ecra.carregar("Ligar")
        espera("[status] Código inválido")
        ligar()
        assertEquals("[status] Ligado a ${servidor.url}/api/camlink/empresas/2", ecra.vistos.last())
    }

    @Test
    fun camara() {
        ligar()
        espera("[status] Câmara pronta")
        System.setProperty("camlink.cena", File(pasta.root, "nenhuma.png").path)
        val outra = Robolectric.buildActivity(MainActivity::class.java).setup()
        ecra = Ecra(outra.get())
        ligar()
        espera("[status] Erro da câmara: 6")
        outra.destroy()
    }

    @Test
    fun captura() {
        ligar()
        comando("""{"tipo":"captura","sessionId":"s1","plate":"AA-00-BB","requestId":"r1","mediaTipo":"foto","label":"Entrada","contagem":2}""")
        espera("[status] Captura enviada: AA-00-BB")
        assertTrue(ecra.vistos.containsAll(listOf("[status] AA-00-BB · Entrada · captura em 2s", "[hud] CAPTURA EM · AA-00-BB · 1s", "[hud] ENVIADO · AA-00-BB · r1")))
        comando("""{"tipo":"captura","sessionId":"s1","plate":"CC-11-DD","requestId":"r2","mediaTipo":"video","duracaoSeg":2,"contagem":1}""")
        espera("[status] Captura enviada: CC-11-DD")
        val media = recebidos().getJSONArray("media")
        val foto = media.getJSONObject(0)
        assertEquals("s1 AA-00-BB r1 foto", listOf("sessionId", "plate", "requestId", "mediaTipo").joinToString(" ") { foto.getString(it) })
        assertEquals("video", media.getJSONObject(1).getString("mediaTipo"))
        assertEquals(2 * foto.getInt("bytes"), media.getJSONObject(1).getInt("bytes"))
    }

    @Test
    fun checklist() {
        ligar()
        comando("""{"tipo":"checklist","workOrderId":"w7","checklistTipo":"entrada","mediaTipo":"foto","tipoFoto":"frente","descricao":"Para-choques","requestId":"r3"}""")
        espera("[status] Checklist enviada: frente")
        assertTrue("[hud] CHECKLIST EM · FRENTE · 2s" in ecra.vistos)
        val item = recebidos().getJSONArray("checklist").getJSONObject(0)
        assertEquals("w7 entrada foto frente Para-choques r3", listOf("workOrderId", "checklistTipo", "mediaTipo", "tipoFoto", "descricao", "requestId").joinToString(" ") { item.getString(it) })
        assertTrue(item.getInt("bytes") > 0)
    }

    private fun inferencias() = recebidos().getInt("inferencias")

    @Test
    fun filtroDeInferencia() {
        cena(Color.rgb(40, 40, 40))
        ligar()
        assertTrue(ecra.esperar(15.0) { inferencias() >= 2 })
        comando("""{"tipo":"captura","sessionId":"s1","plate":"AA-00-BB","requestId":"r1","mediaTipo":"foto","contagem":0}""")
        espera("[status] Captura enviada: AA-00-BB")
        ecra.esperar(1.5)
        val parada = inferencias()
        ecra.esperar(3.0)
        assertEquals(parada, inferencias())
        cena(Color.rgb(220, 220, 220))
        assertTrue(ecra.esperar(15.0) { inferencias() > parada })
        requestJson("POST", "${servidor.url}/stub/bloqueio", JSONObject().put("motivo", "Portão fechado").toString(), "teste")
        espera("[status] Pausado: Portão fechado")
    }

    @Test
    fun previsualizacao() {
        val antes = VideoSource.framesCaptured.get()
        ligar()
        espera("[status] Pré-visualização ligada")
        assertTrue(ecra.esperar(5.0) { VideoSource.framesCaptured.get() > antes })
        assertEquals(1, recebidos().getInt("ofertas"))
        controller.destroy()
        assertTrue(ecra.esperar(5.0) { recebidos().getInt("fechos") == 1 })
        val webrtc = "${servidor.url}/api/camlink/empresas/2/webrtc"
        val publicador = WebRtcPreviewPublisher(RuntimeEnvironment.getApplication(), "teste", {}, {})
        Socket("127.0.0.1", URL(servidor.url).port).use { pedido ->
            // An unfinished request holds the server, so stop and start come while the offer is in flight.
            pedido.getOutputStream().write("GET /stub/recebidos HTTP/1.1\r\nContent-Length: 2\r\n\r\n".toByteArray())
            publicador.start(webrtc)
            Thread.sleep(300)
            publicador.stop()
            publicador.start(webrtc)
            pedido.getOutputStream().write("{}".toByteArray())
            pedido.getInputStream().read()
        }
        assertTrue(ecra.esperar(5.0) { recebidos().getInt("ofertas") == 3 && publicador.isConnected() })
        publicador.dispose()
    }
}
