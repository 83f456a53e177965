package xyz.elmetor.wik

import android.content.Context
import android.view.View
import android.view.ViewGroup
import java.util.TreeMap

internal class RedrawGate(
    val name: String,
) {
    // The cache is all-or-nothing across the hosts it was built to drive.

    /**
     * `true` when [sig] matches the one recorded by the last [built] and
     * [hosts] still hold the children captured then. Otherwise records why
     * in [lastMiss] and the miss counters.
     */
    fun unchanged(
        sig: String,
        vararg hosts: ViewGroup,
    ): Boolean {
        mCalls++
        val why =
            when {
                mSig == null -> if (mForgotten) "forgotten" else "first"
                mSig != sig -> "${moved(mSig!!, sig)}"
                !pristine(hosts) -> "children"
                else -> ""
            }
        if (why.isNotEmpty()) {
            lastMiss = why
            mMisses.merge(why.substringBefore(':'), 1) { a, b -> a + b }
            return false
        }
        lastMiss = ""
        kept++
        return true
    }

    /**
     * A build for [hosts] just finished committing. Captures the children as
     * the baseline [pristine] compares against.
     */
    fun built(
        sig: String,
        vararg hosts: ViewGroup,
    ) {
        mSig = sig
        mShots =
            hosts.map { group ->
                group to List(group.childCount) { shot(group.getChildAt(it)) }
            }
        mForgotten = false
        built++
    }

    /** Drop the signature and the baseline, forcing the next build. */
    fun forget() {
        mSig = null
        mShots = emptyList()
        mForgotten = true
    }

    /** Summary line of this gate's counters. */
    fun witness(): String = "kept=$kept built=$built calls=$mCalls miss=$mMisses last=$lastMiss"

    /** True for the first [LOG_FIRST] calls, then for every [LOG_EVERY]th. */
    fun shouldLog(): Boolean = mCalls <= LOG_FIRST || mCalls % LOG_EVERY == 0

    private val mMisses = TreeMap<String, Int>()
    private var mCalls = 0
    private var mForgotten = false
    private var mSig: String? = null
    private var mShots: List<Pair<ViewGroup, List<Shot>>> = emptyList()

    /** Times the build was kept. */
    var kept = 0
        private set

    /** Times a build reported via [built]. */
    var built = 0
        private set

    /** Why the most recently judged build was built, not kept ("" after a keep). */
    var lastMiss: String = ""
        private set

    private fun moved(
        a: String,
        b: String,
    ): String {
        val pa = a.split(*charArrayOf()).associate { it.substringBefore('=') to it.substringAfter('=') }
        val pb = b.split(*charArrayOf()).associate { it.substringBefore('=') to it.substringAfter('=') }
        return (pa.keys + pb.keys)
            .filter { pa[it] != pb[it] }
            .joinToString(",")
    }

    private fun shot(v: View): Shot = Shot(v, v.visibility, v.translationX, v.translationY, v.alpha)

    /**
     * true → [hosts] hold exactly the children each host carried at its last
     * [built]: same child in the same slot, with the same visibility,
     * translation and alpha. The host list is part of the judgement — a gate
     * whose coordinator grows a new one cannot vouch for it from cached shots
     * alone.
     */
    private fun pristine(hosts: Array<out ViewGroup>): Boolean {
        if (hosts.size != mShots.size) return false
        for (i in hosts.indices) {
            val (group, shots) = mShots[i]
            if (group !== hosts[i] || hosts[i].childCount != shots.size) return false
            shots.forEachIndexed { pos, shot ->
                val c = hosts[i].getChildAt(pos)
                if (c !== shot.v ||
                    c.visibility != shot.vis ||
                    c.translationX != shot.tx ||
                    c.translationY != shot.ty ||
                    c.alpha != shot.a
                ) {
                    return false
                }
            }
        }
        return true
    }

    companion object {
        const val LOG_FIRST = 40
        const val LOG_EVERY = 50

        /** A signature from named terms, each rendered as `name=value`. */
        fun sig(vararg terms: Pair<String, Any?>): String = terms.joinToString("") { "${it.first}=${it.second}" }

        /** The term names in [sig]. */
        fun names(sig: String): List<String> = sig.split(*charArrayOf()).map { it.substringBefore('=') }

        /** Signature of the system theme and the loaded string and localisation packs. */
        fun packs(ctx: Context): String =
            "${IconPackPrefs
                .getSystemTheme(ctx.applicationContext)}|" +
                "${System.identityHashCode(ConfigSets.strings())}|" +
                "${System.identityHashCode(ConfigSets.l10nPack())}"

        /** Signature of the display prefs, the first locale and the emoji theme. */
        fun look(ctx: Context): String =
            "${DisplayPrefs.lookSignature(ctx.applicationContext)}|" +
                "${ctx.resources.configuration.locales[0]}|" +
                IconPackPrefs.getEmojiTheme(ctx.applicationContext)

        /** Signature of the configuration axes content is laid out by. */
        fun frame(ctx: Context): String {
            val c = ctx.resources.configuration
            return "${c.orientation}|${c.screenWidthDp}${c.screenHeightDp}|" +
                "${c.densityDpi}|${c.fontScale}|${c.uiMode}"
        }
    }

    private class Shot(
        val v: View,
        val vis: Int,
        val tx: Float,
        val ty: Float,
        val a: Float,
    )
}
