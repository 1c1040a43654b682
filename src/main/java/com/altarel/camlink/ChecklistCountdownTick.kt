/*
 * Runs the same one-second countdown as the plate capture, but for a checklist photo. Each tick
 * reports tipoFoto and checklistTipo in the status and HUD, decrements the shared counter and
 * reposts itself. At zero it passes the work order, checklist, media and photo details to
 * captureAndUploadChecklist and stops rescheduling.
 */
package com.altarel.camlink

import kotlin.jvm.internal.Ref

class ChecklistCountdownTick internal constructor(
    private val remaining: Ref.IntRef,
    private val activity: MainActivity,
    private val workOrderId: String,
    private val checklistTipo: String,
    private val mediaTipo: String,
    private val tipoFoto: String,
    private val descricao: String,
    private val requestId: String,
    private val duracaoSeg: Int?
) : Runnable {
    override fun run() {
        if (remaining.element <= 0) {
            activity.captureAndUploadChecklist(
                workOrderId,
                checklistTipo,
                mediaTipo,
                tipoFoto,
                descricao,
                requestId,
                duracaoSeg
            )
            return
        }
        activity.setStatus("$tipoFoto · checklist $checklistTipo · captura em ${remaining.element}s")
        // The HUD shows the photo type in upper case, while the status line keeps it as given.
        activity.updateHud("CHECKLIST EM", tipoFoto.uppercase(), null, remaining.element)
        remaining.element--
        activity.handler.postDelayed(this, 1000L)
    }
}
