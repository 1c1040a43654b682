package com.altarel.camlink

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import servidor.ServidorEmpresa

/**
 * The app's start under Robolectric (run only by the README's start command): the stand-in server,
 * CAMERA granted as a user would, MainActivity, the steps of camlink.passos separated by ";"
 * (Hint=text, Empresa:Nome, a button's text, espera N, ecra f.png), then camlink.segundos more.
 */
@RunWith(RobolectricTestRunner::class)
class Inicio {
    @Test
    fun iniciar() {
        val servidor = ServidorEmpresa().apply { start() }
        println("Servidor de teste em ${servidor.url}")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ecra = Ecra(activity, mostrar = true)
        for (passo in System.getProperty("camlink.passos", "").split(";").map(String::trim).filter(String::isNotEmpty)) {
            println("> $passo")
            when {
                passo.startsWith("espera ") -> ecra.esperar(passo.substringAfter(" ").toDouble())
                passo.startsWith("ecra ") -> {
                    val root = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bitmap))
                    File(passo.substringAfter(" ")).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                "=" in passo -> ecra.escrever(passo.substringBefore("="), passo.substringAfter("="))
                passo.startsWith("Empresa:") -> ecra.escolher(passo.substringAfter(":"))
                else -> ecra.carregar(passo)
            }
            ecra.esperar(0.2)
        }
        ecra.esperar(System.getProperty("camlink.segundos", "0").toDouble())
        servidor.stop()
    }
}
