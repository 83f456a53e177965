package xyz.elmetor.wik

import android.text.format.DateFormat

// Cabecera del muro de sala: nombre mostrado del autor y timestamp absoluto.
// Son funciones puras, sin estado.
object WallHeader {

    // Patrón de la hora de la cabecera: día, mes abreviado y HH:mm.
    const val WALL_TS_PATTERN = "d MMM, HH:mm"

    // Timestamp formateado con WALL_TS_PATTERN en la zona local.
    fun wallTs(ts: Long): String = DateFormat.format(WALL_TS_PATTERN, ts).toString()

    // Nombre mostrado del autor: faceName recortado o, si queda vacío, slug
    // recortado; nunca null.
    fun nameOf(faceName: String?, slug: String?): String =
        faceName?.trim().orEmpty().ifEmpty { slug?.trim().orEmpty() }

    // Regla de si la UI muestra la hora, en un solo lugar.
    fun timeShown(showTimestamp: Boolean): Boolean = showTimestamp
}
