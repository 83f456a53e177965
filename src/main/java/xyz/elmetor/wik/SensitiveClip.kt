/*
 * Copies secret words to the clipboard and later clears them, but only if the clip still carries
 * this copy's nonce. copyWords writes the clip, stores the nonce and due time in private prefs,
 * and posts a timer on the main looper. Both that timer and clearIfDue end in clearIfOurs, where
 * stepOf decides whether to clear the clipboard and whether to drop the stored schedule. The
 * helpers stepOf, isOurs, isDue and isSensitiveExtras are plain functions of their arguments and
 * take no Android objects.
 */
package xyz.elmetor.wik

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle
import android.util.Log
import java.util.UUID

/**
 * Copia SENSIBLE con auto-borrado: marca `EXTRA_IS_SENSITIVE` en el ClipData, guarda un
 * nonce propio y borra el clipboard a los [CLEAR_AFTER_MS] si la copia sigue siendo nuestra.
 * El schedule se persiste en prefs para que [clearIfDue] lo cierre si el timer en memoria
 * se perdió.
 */
object SensitiveClip {

    const val CLEAR_AFTER_MS = 60_000L
    /**
     * Same key name as the platform's ClipDescription sensitivity extra.
     */
    const val EXTRA_IS_SENSITIVE = "android.content.extra.IS_SENSITIVE"
    const val EXTRA_NONCE = "xyz.elmetor.wik.extra.CLIP_NONCE"

    /** `words`: palabras como CharArray, unidas con espacios. El StringBuilder
     *  intermedio se zeroiza tras copiar. */
    fun copyWords(ctx: Context, words: Array<CharArray>) {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A fresh nonce per call identifies this write, both inside the clip extras and in prefs.
        val nonce = UUID.randomUUID().toString()
        val sb = StringBuilder()
        // Words are joined with single spaces: ["a", "b"] becomes "a b", and an empty array gives
        // an empty clip.
        for ((i, w) in words.withIndex()) {
            if (i > 0) sb.append(' ')
            sb.append(w)
        }
        val clip = ClipData.newPlainText("", sb)
        clip.description.extras = PersistableBundle().apply {
            putBoolean(EXTRA_IS_SENSITIVE, true)
            putString(EXTRA_NONCE, nonce)
        }
        cm.setPrimaryClip(clip)
        // Zeroing runs only after setPrimaryClip has already handed the text to the clipboard
        // service.
        for (i in 0 until sb.length) sb.setCharAt(i, 0.toChar())
        sb.setLength(0)
        // schedule persistido: clearIfDue() lo cierra si el proceso muere antes del timer.
        val dueAt = System.currentTimeMillis() + CLEAR_AFTER_MS
        // A later copy overwrites both keys, so only the newest nonce is tracked.
        prefs(ctx).edit().putString(K_NONCE, nonce).putLong(K_DUE, dueAt).apply()
        // Timer en memoria sobre el main looper.
        val app = ctx.applicationContext
        // This timer is lost if the process dies, and the persisted schedule exists for that case.
        android.os.Handler(android.os.Looper.getMainLooper())
            .postDelayed({ if (prefs(app).getString(K_NONCE, null) == nonce) clearIfOurs(app) }, CLEAR_AFTER_MS)
    }

    /** Limpia el clipboard si la copia de WIK sigue ahí (nonce coincide).
     *  Si el clipboard no es legible (SecurityException) conserva el schedule para
     *  reintentar. Si el user copió otra cosa, el nonce difiere y no se toca. */
    fun clearIfOurs(ctx: Context) {
        val p = prefs(ctx)
        // With no stored nonce nothing is scheduled, and the clipboard is not touched.
        val nonce = p.getString(K_NONCE, null) ?: return
        val step = try {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val desc = cm.primaryClipDescription
            // A null description is treated as unreadable, which keeps the schedule for a retry.
            val readable = desc != null
            val step = stepOf(readable, desc?.extras?.getString(EXTRA_NONCE), nonce)
            if (step == Step.CLEAR_AND_FORGET) {
                cm.clearPrimaryClip()
                Log.i("WikAccount", "sensitive clip cleared")
            }
            step
        } catch (e: SecurityException) {
            // Sin acceso al clipboard: KEEP conserva el schedule para reintentar.
            Log.i("WikAccount", "sensitive clip not readable now " +
                "(${e.javaClass.simpleName})")
            Step.KEEP
        }
        // CLEAR_AND_FORGET o FORGET: el schedule se resolvió y se borra.
        if (step != Step.KEEP) p.edit().remove(K_NONCE).remove(K_DUE).apply()
    }

    /** Resultado de la pasada de auto-clear. */
    enum class Step { CLEAR_AND_FORGET, FORGET, KEEP }

    /**
     * Decisión pura sobre el schedule:
     *  - `written` null/vacío: no hay nada nuestro que limpiar → FORGET.
     *  - No legible: no se sabe qué hay en el clip → KEEP (reintentar).
     *  - Legible + nonce igual: la copia sigue → CLEAR_AND_FORGET.
     *  - Legible + nonce distinto: el clip es ajeno → FORGET sin tocarlo.
     */
    fun stepOf(readable: Boolean, clipNonce: String?, written: String?): Step = when {
        // The written check runs first, so a missing nonce gives FORGET even when the clip is
        // unreadable. For example, (false, null, "n") gives KEEP, while (true, "x", "n") gives
        // FORGET.
        written.isNullOrEmpty() -> Step.FORGET
        !readable -> Step.KEEP
        isOurs(clipNonce, written) -> Step.CLEAR_AND_FORGET
        else -> Step.FORGET
    }

    /** ¿El clip es nuestro? Nonce del clip igual al escrito. */
    fun isOurs(clipNonce: String?, written: String?): Boolean =
        // written null/vacío = no sabemos qué escribimos → nunca es nuestro.
        !written.isNullOrEmpty() && clipNonce == written

    /** Sensible si lleva IS_SENSITIVE o un nonce no vacío. */
    fun isSensitiveExtras(sensitive: Boolean, nonce: String?): Boolean =
        sensitive || !nonce.isNullOrEmpty()

    /** ¿El descriptor de un ClipData está marcado como sensible? Delega a isSensitiveExtras. */
    fun isSensitive(desc: ClipDescription?): Boolean {
        val e = desc?.extras ?: return false
        return isSensitiveExtras(
            e.getBoolean(EXTRA_IS_SENSITIVE, false),
            e.getString(EXTRA_NONCE),
        )
    }

    /** Si el schedule persistido ya venció, intenta el clear. */
    fun clearIfDue(ctx: Context) {
        val p = prefs(ctx)
        // A missing due time reads as 0 and is never due. With due 1000 and now 999, nothing
        // happens.
        if (!isDue(System.currentTimeMillis(), p.getLong(K_DUE, 0L))) return
        clearIfOurs(ctx)
    }

    /** Vencido: 1 <= due <= now (due 0 = sin schedule). */
    fun isDue(now: Long, due: Long): Boolean = due in 1L..now

    // Schedule persistido (nonce + vencimiento).
    private const val PREFS = "wik_sensitive_clip"
    private const val K_NONCE = "nonce"
    private const val K_DUE = "due"
    /**
     * Going through the application context gives the same prefs file whichever context the caller
     * passes.
     */
    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
