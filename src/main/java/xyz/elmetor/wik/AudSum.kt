/*
 * Builds an ordered, nested map that summarises audio health from the latest snapshot, the running
 * extremes in AudAcc and the policy. The rx and tx maps are put into top before the full branch
 * adds to them, and because they are stored by reference those later keys still appear. A null
 * snapshot turns every snapshot-derived value into -1, while the accumulator and policy sections
 * are always added.
 */
package xyz.elmetor.wik

import xyz.elmetor.wik.AudStats.ms
import xyz.elmetor.wik.AudStats.perMille

/**
 * Audio health summary object built from the latest snapshot and the
 * accumulated window extremes. `-1` = unmeasured; `rx` is the inbound
 * direction, `tx` the outbound one. Extend by adding keys.
 */
object AudSum {
    const val V = 2   // summary format version

/**
 * Builds the summary map; `full` adds the diagnostic fields.
 */
fun of(
    full: Boolean, s: AudSnap?, acc: AudAcc, pol: AudPol, n: Int, miss: Int,
    err: Map<String, Any?>, aec: Map<String, Any?>?, fx: Int = -1,
): Map<String, Any?> {
    // linkedMapOf keeps insertion order, so keys come out in a fixed order.
    val rx = linkedMapOf<String, Any?>(
        "pr" to (s?.pr ?: -1), "pl" to (s?.pl ?: -1), "ce" to (s?.ce ?: -1),
        "conc_pm" to (if (s == null) -1L else perMille(s.cs, s.tsr)),
    )
    val tx = linkedMapOf<String, Any?>(
        "pl" to (s?.rpl ?: -1), "rtt_ms" to (if (s == null) -1L else ms(s.rrtt)),
    )
    val top = linkedMapOf<String, Any?>("v" to V, "n" to n, "miss" to miss, "rx" to rx, "tx" to tx)

    if (full) {
        rx["sil_pm"] = if (s == null) -1L else perMille(s.scs, s.tsr)
        // jitterBufferDelay and jitterBufferEmittedCount are cumulative, so this is a mean over
        // the whole session and not over one window. For example, 3.0 s over 150 emitted gives 20
        // ms.
        rx["jb_ms"] = if (s == null || s.jbd < 0 || s.jbe <= 0) -1L
        else (s.jbd * 1000 / s.jbe).toLong()
        rx["jbt_ms"] = if (s == null || s.jbt < 0 || s.jbe <= 0) -1L
        else (s.jbt * 1000 / s.jbe).toLong()
        rx["ins"] = s?.ins ?: -1; rx["rem"] = s?.rem ?: -1; rx["pd"] = s?.pd ?: -1
        rx["syn_ev"] = s?.sse ?: -1; rx["syn_ms"] = if (s == null) -1L else ms(s.ssd)
        rx["jit_max"] = acc.jitMax; rx["jb_max"] = acc.jbMax; rx["loss_max"] = acc.lossMax
        rx["conc_max"] = acc.concMax; rx["ce_max"] = acc.ceMax; rx["burst_max"] = acc.burstMax
        tx["jit_max"] = acc.rjitMax; tx["rtt_max"] = acc.rttMax
        // Gives -1 with no audio media source, 1 when the source reports echoReturnLoss, and 0
        // otherwise.
        tx["apm"] = if (s == null || !s.src) -1 else if (s.erl) 1 else 0
        // For example, an audio level of 0.5 gives 500.
        tx["lvl"] = if (s == null || s.lvl < 0) -1L else (s.lvl * 1000).toLong()
        tx["tgt_min"] = acc.atgtMin; tx["tgt_max"] = acc.atgtMax
        // vkb is the cumulative video bytes sent divided by 1000, not a rate.
        val net = linkedMapOf<String, Any?>(
            // `aob_min` is a low-water mark, `crtt_max` a maximum
            "crtt_ms" to (if (s == null) -1L else ms(s.crtt)), "crtt_max" to acc.crttMax,
            "aob_min" to acc.aobMin,
            "vkb" to (if (s == null || s.vbs < 0) -1L else s.vbs / 1000),
        )
        top["net"] = net
        if (aec != null) top["aec"] = aec
    } else {
        // The compact form still reports these three receive-side extremes.
        rx["loss_max"] = acc.lossMax; rx["conc_max"] = acc.concMax; rx["burst_max"] = acc.burstMax
    }
    // These keys are added in both modes after the branch, so in full mode they follow net and
    // aec.
    top["err"] = err
    top["pol"] = acc.polMap(pol, s)
    top["vid"] = acc.vidMap()
    top["wl"] = acc.wlMap()
    top["aec3"] = acc.aec3Map(fx)
    return top
}
}
