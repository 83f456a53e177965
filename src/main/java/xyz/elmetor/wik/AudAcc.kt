/*
 * Folds a stream of AudWin samples into session-wide extremes, counters and crossTalk sums, which
 * the map builders then render as ordered maps for output frames. Each add call updates the fields
 * in place, so every map reflects all windows added so far, and -1 means nothing was observed.
 */
package xyz.elmetor.wik

import kotlin.math.max

class AudAcc {
    var qlBw: Long = 0; var vn: Long = 0
    var wl: AudWin? = null      // worst-loss window
    /**
     * Maxima start at -1, so max leaves them at -1 until a non-negative sample arrives; a window
     * reporting -1 never lowers them.
     */
    var lossMax = -1L; var concMax = -1L; var ceMax = -1L; var jitMax = -1L
    var jbMax = -1L; var rjitMax = -1L; var rttMax = -1L; var crttMax = -1L
    var aobMin = -1L; var vkMax = -1L; var vtgtMin = -1L; var vwMin = -1L
    var venc = ""; var atgtMin = -1L; var atgtMax = -1L; var burstMax = -1L
    var erleMin = -1L
    /** AEC3 raw: the three lowest-ERLE samples sorted by ERLE, [farPm, erle] */
    val aecRaw = ArrayList<LongArray>()
    /** far-ref AEC crossTalk: unmuted far-active windows, double-talk windows,
     *  mic and far level sums over those windows, muted far-active windows */
    var xtFa = 0L; var xtDbl = 0L; var xtMicSum = 0L; var xtFarSum = 0L
    var xtMuted = 0L

    fun add(w: AudWin, muted: Boolean = false) {
        // Only windows with farPm of at least 10 feed crossTalk. Muted ones are only counted, and
        // unmuted ones with a negative micPm are skipped.
        if (w.farPm >= AudStats.FAR_ACTIVE_PM) {
            if (muted) { xtMuted++ }
            else if (w.micPm >= 0) { xtFa++; xtMicSum += w.micPm; xtFarSum += w.farPm
                // A window counts as double talk only if micPm is also at least 10, so xtDbl never
                // exceeds xtFa.
                if (w.micPm >= 10) xtDbl++ }
        }
        lossMax = max(lossMax, w.lossPm); concMax = max(concMax, w.concPm)
        ceMax = max(ceMax, w.dce); jitMax = max(jitMax, w.jitMs)
        jbMax = max(jbMax, w.jbMs); rjitMax = max(rjitMax, w.rjitMs)
        rttMax = max(rttMax, w.rttMs); crttMax = max(crttMax, w.crttMs)
        aobMin = minPos(aobMin, w.aobKbps)
        if (w.vkbps >= 0) { vn++; vkMax = max(vkMax, w.vkbps) }
        vtgtMin = minPos(vtgtMin, w.vtgtKbps); vwMin = minPos(vwMin, w.vw)
        if (w.vql == "bandwidth") qlBw++
        atgtMin = minPos(atgtMin, w.atgtKbps); atgtMax = max(atgtMax, w.atgtKbps)
        burstMax = max(burstMax, w.burst10)
        // Only a strictly greater loss replaces the stored window, so on ties the earliest window
        // stays; a negative loss is never chosen.
        if (w.lossPm >= 0 && (wl == null || w.lossPm > (wl?.lossPm ?: -1L))) wl = w
        if (w.farPm >= AudStats.FAR_ACTIVE_PM && w.erleDb >= 0) {
            erleMin = minPos(erleMin, w.erleDb)
            aecRaw.add(longArrayOf(w.farPm, w.erleDb))
            // The list is sorted after every append and then trimmed, which keeps the three lowest
            // ERLE pairs; with ERLE 5, 9 and 12 held, adding 7 leaves 5, 7, 9.
            aecRaw.sortBy { it[1] }
            while (aecRaw.size > AudStats.AEC3_RAW_N) aecRaw.removeAt(aecRaw.size - 1)  // top-3 = lowest erle
        }
    }

    /**
     * Negative values are ignored and a negative cur is replaced: minPos(-1, 20) is 20, minPos(20,
     * -1) stays 20, and minPos(20, 15) is 15.
     */
    private fun minPos(cur: Long, v: Long) = if (v >= 0 && (cur < 0 || v < cur)) v else cur

    // ---- frame builders ----
    /** policy as the `pol` object */
    fun polMap(p: AudPol, s: AudSnap?): Map<String, Any?> = linkedMapOf(
        "ok" to p.ok, "a_np" to p.aNp, "a_min" to p.aMinK, "a_max" to p.aMaxK,
        "v_deg" to (if (p.vDeg.isEmpty()) -1 else p.vDeg), "v_max" to p.vMaxK,
        "tcc" to p.tcc, "fec" to p.fec, "red" to p.red, "rd" to p.rd,
        "mime" to (if (s != null && s.aMime.isNotEmpty()) s.aMime else -1),
        "bpp" to (if (s == null || s.abs < 0 || s.aps <= 0) -1L else s.abs / s.aps),
    )

    /** session-max video block (-1 where not observed) */
    fun vidMap(): Map<String, Any?> = linkedMapOf(
        "enc" to (if (venc.isEmpty()) -1 else venc.take(AudStats.ENC_MAX)),
        "kbps_max" to vkMax, "tgt_min" to vtgtMin, "w_min" to vwMin,
        "ql_bw" to qlBw, "n" to vn,
    )

    /** worst-loss window fields */
    fun wlMap(): Map<String, Any?> = linkedMapOf(
        "loss" to (wl?.lossPm ?: -1L), "conc" to (wl?.concPm ?: -1L),
        "vkbps" to (wl?.vkbps ?: -1L), "vtgt" to (wl?.vtgtKbps ?: -1L),
        "aob" to (wl?.aobKbps ?: -1L),
        "ql" to (wl?.let { AudStats.qlCode(it.vql) } ?: -1L),
        "erle" to (wl?.erleDb ?: -1L), "far_lvl" to (wl?.farPm ?: -1L),
        "burst" to (wl?.burst10 ?: -1L), "acc" to (wl?.dacc ?: -1L),
    )

    /** AEC3 op block: worst-3 ERLE, flat raw [farPm,erle,...], headline xt. */
    fun aec3Map(fx: Int = -1): Map<String, Any?> {
        val raw = ArrayList<Long>(); for (p in aecRaw) { raw += p[0]; raw += p[1] }
        // The order is unmuted far-active count, double-talk count, mean mic level, muted count,
        // then mean far level. The means use integer division, so 300 over 4 windows gives 75, and
        // they are -1 when xtFa is 0, which avoids a division by zero.
        val xt = listOf(xtFa, xtDbl,
            if (xtFa > 0) xtMicSum / xtFa else -1L, xtMuted,
            if (xtFa > 0) xtFarSum / xtFa else -1L)
        return linkedMapOf("erle_min" to erleMin, "raw" to raw,
            "xt" to xt, "fx" to fx)
    }
}
