/*
 * Filters lists by accent- and case-insensitive substring search. needleOf strips invisible
 * characters and one leading & or /. fold then applies NFD, drops combining marks, lowercases and
 * trims. matches folds both the query and each candidate word. Folded forms are memoized in one
 * shared map.
 */
package xyz.elmetor.wik

import java.text.Normalizer
import java.util.HashMap
import java.util.Locale

/**
 * Sistema de búsqueda común.
 *
 * Objetivo: que CUALQUIER lista se filtre con UNA función, comparando contra
 * el texto "plegado" (sin acentos, en minúsculas), para que una búsqueda sin
 * acentos ni mayúsculas encuentre el texto original de forma natural.
 *
 * Plegado: se elimina cualquier marca combinatoria (Unicode `\p{Mn}+`) tras
 * descomponer NFD, y se pasa a minúsculas (Locale.ROOT). Así:
 *   "áéíóúñ" → "aeioun" · "Códigos" → "codigos".
 *
 * El texto buscado se compara SIEMPRE plegado; el original queda intacto para
 * mostrarlo.
 */
object RoomSearch {

  /** Marcas combinatorias (acentos generados por NFD). */
  private val MARKS = "\\p{Mn}+".toRegex()

  /** Memo de "texto → forma plegada" para no re-plegar un texto ya visto en cada
   *  búsqueda.
   *
   *  Al llegar al tope se vacía el mapa entero y se sigue llenando desde cero. */
  private const val SEEN_MAX = 8_000
  /**
   * Keyed by the raw, unfolded input, so "Sala" and "sala" are stored as separate entries.
   */
  private val seen = HashMap<String, String>()

  /** Deja [s] tal como en la entrada de búsqueda: plegada y con espacios recortados. */
  fun fold(s: String?): String {
    // Null and empty input both return "" without touching the memo.
    if (s.isNullOrEmpty()) return ""
    // Si ya estaba en el memo se devuelve; si no, se calcula, se guarda y,
    // si el memo está lleno, se vacía antes de guardar.
    return seen[s] ?: run {
      val plegado = run {
        val nfd = Normalizer.normalize(s, Normalizer.Form.NFD)
        // Trimming comes last, so "  Códigos " folds to "codigos".
        MARKS.replace(nfd, "").lowercase(Locale.ROOT).trim()
      }

      // Clearing before inserting keeps the memo at no more than SEEN_MAX entries.
      if (seen.size >= SEEN_MAX) { seen.clear() }
      seen[s] = plegado; plegado
    }
  }

  /**
   * Lo que hay que buscar de una entrada EXPLÍCITA ("&sala" / "/mensaje"),
   * o la propia entrada si no lo era. Se quita un único prefijo `&` o `/`
   * tras eliminar los caracteres invisibles y recortar los espacios.
   */
  fun needleOf(q: String): String = q
    .replace(INVISIBLE, "").trim()
    .let { when { it.startsWith("&") || it.startsWith("/") -> it.substring(1); else -> it } }

  /** ZWSP/ZWJ/LRM/RLM, marcas de dirección y BOM (ver [needleOf]). */
  private val INVISIBLE = Regex("[\\u200B-\\u200F\\u202A-\\u202E\\u2066-\\u2069\\uFEFF]")

  /**
   * ¿El texto coincide con la búsqueda? Cada [words] se evalúa por separado
   * y vale con que UNO contenga la búsqueda plegada. Vacío → todo coincide.
   */
  fun matches(q: String, vararg words: String): Boolean {
    // For example, q "&Sala" gives needle "sala". "Sala 2" folds to "sala 2" and matches, while
    // "Salón" folds to "salon" and does not.
    val needle = fold(needleOf(q))
    // A query of only "&", "/", spaces or invisible characters folds to empty and matches every
    // entry.
    if (needle.isEmpty()) return true
    // When no words are passed, a non-empty needle always returns false.
    for (f in words) if (fold(f).contains(needle)) return true
    return false
  }
}
