/*
 * The call ringtones: the built-in tones shipped with the app and the one custom tone the user can
 * trim from a file of their own. DisplayPrefs stores the chosen id ("custom" or a built-in id);
 * this object turns that choice into something RingPlayer can play. A built-in tone is a raw
 * resource named ring_<id>; a tone whose resource is not packaged, like a custom choice whose file
 * is gone, has nothing to play and reads as silent (the call then only vibrates).
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import java.io.File

object Ringtones {

    private const val TAG = "WikRing"

    /** The stored id of the user's own tone. */
    private const val CUSTOM = "custom"

    /** The custom tone's file in the app's files dir; RingTrim keeps its trimmed .m4a here. */
    private const val CUSTOM_FILE = "ringtone_custom.m4a"

    /** One built-in tone: its stored [id] and the string resource of its name. */
    class Tone(val id: String, val name: Int)

    /** The built-in tones. The first is the default: what an unset or unusable choice plays. */
    val BUILT_IN: List<Tone> = listOf(
        Tone("double_ring", R.string.w163d_ringtone_double_ring_name),
        Tone("arpeggio", R.string.w163d_ringtone_arpeggio_name),
        Tone("bell_phone", R.string.w163d_ringtone_bell_phone_name),
        Tone("clock_chime", R.string.w163d_ringtone_clock_chime_name),
        Tone("echo_chime", R.string.w163d_ringtone_echo_chime_name),
        Tone("glass", R.string.w163d_ringtone_glass_name),
        Tone("kalimba", R.string.w163d_ringtone_kalimba_name),
        Tone("lofi", R.string.w163d_ringtone_lofi_name),
        Tone("minimal", R.string.w163d_ringtone_minimal_name),
        Tone("music_box", R.string.w163d_ringtone_music_box_name),
        Tone("office_trill", R.string.w163d_ringtone_office_trill_name),
        Tone("pluck", R.string.w163d_ringtone_pluck_name),
        Tone("pulse", R.string.w163d_ringtone_pulse_name),
        Tone("sonar_calm", R.string.w163d_ringtone_sonar_calm_name),
        Tone("sonar_ww2", R.string.w163d_ringtone_sonar_ww2_name),
    )

    /** What a ringtone id plays. */
    sealed class Source {
        /** A built-in tone, played from its raw resource [res]. */
        class Raw(val id: String, val res: Int) : Source()

        /** The user's own tone, played from [file]. */
        class Custom(val file: File) : Source()

        /** Nothing to play: the ring only vibrates. */
        object Silent : Source()
    }

    /** Where the custom tone is kept, whether or not it exists yet. */
    fun customFile(ctx: Context): File = File(ctx.applicationContext.filesDir, CUSTOM_FILE)

    /** True when a custom tone has been kept (a non-empty file). */
    fun hasCustom(ctx: Context): Boolean = customFile(ctx).let { it.isFile && it.length() > 0L }

    /** Deletes the custom tone. A stored "custom" choice then reads as the default tone. */
    fun removeCustom(ctx: Context) {
        val f = customFile(ctx)
        val gone = !f.exists() || f.delete()
        Log.i(TAG, "custom ringtone removed=$gone")
    }

    /**
     * The id that rings: the stored choice when it is a built-in tone, or "custom" while its file
     * exists; anything else (unset, unknown, a custom tone since removed) is the default tone.
     */
    fun effectiveId(ctx: Context): String {
        val stored = DisplayPrefs.getRingtone(ctx)
        if (stored == CUSTOM) return if (hasCustom(ctx)) CUSTOM else BUILT_IN[0].id
        return BUILT_IN.firstOrNull { it.id == stored }?.id ?: BUILT_IN[0].id
    }

    /** What [id] plays; [Source.Silent] when it has nothing this install can play. */
    fun source(ctx: Context, id: String): Source {
        val app = ctx.applicationContext
        if (id == CUSTOM) {
            return if (hasCustom(app)) Source.Custom(customFile(app)) else Source.Silent
        }
        if (BUILT_IN.none { it.id == id }) return Source.Silent
        // Looked up by name: a tone whose audio is not packaged resolves to 0 and plays nothing.
        val res = app.resources.getIdentifier("ring_$id", "raw", app.packageName)
        if (res == 0) {
            Log.w(TAG, "ringtone $id: no raw resource ring_$id -- silent")
            return Source.Silent
        }
        return Source.Raw(id, res)
    }

    /** The picker's choices as (id, name): every built-in tone, then the custom one when kept. */
    fun choices(ctx: Context): List<Pair<String, String>> {
        val tones = BUILT_IN.map { it.id to tr(it.name) }
        return if (hasCustom(ctx)) tones + (CUSTOM to tr(R.string.ringtone_label)) else tones
    }

    /** The ids a new install may be seeded with: the built-in tones. */
    fun seedable(): List<String> = BUILT_IN.map { it.id }
}
