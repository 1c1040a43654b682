package com.altarel.camlink

/**
 * Região de interesse da placa.
 */
data class PlateRoi(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
)
