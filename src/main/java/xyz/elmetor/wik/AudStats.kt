/*
 * Turns a getStats report, given as (id, type, stats map) entries, into an AudSnap by picking one
 * report per stat type. It then turns two consecutive snapshots into an AudWin of interval deltas,
 * rates and per-mille ratios. Every missing value is carried as -1: cnt, real and word produce it,
 * and the other helpers pass it on. delta marks a counter that went backwards with Long.MIN_VALUE,
 * so window can treat that interval as a new baseline. Call parse once per report, then window
 * with the previous snapshot (null the first time) and the new one.
 */
package xyz.elmetor.wik

import kotlin.math.max
import kotlin.math.sqrt

/**
 * Extraction of audio statistics from flattened getStats reports, and the
 * per-window shaping of two consecutive snapshots.
 */
object AudStats {
    const val FAR_ACTIVE_PM = 10L   // far-end activity threshold, per-mille

    const val AEC3_RAW_N = 3
    const val ENC_MAX = 16

    /**
     * A null map, a missing key or a non-numeric value gives -1. Any Number is accepted, so a
     * Double counter is truncated to Long.
     */
    fun cnt(m: Map<String, Any?>?, k: String): Long = (m?.get(k) as? Number)?.toLong() ?: -1
    fun real(m: Map<String, Any?>?, k: String): Double = (m?.get(k) as? Number)?.toDouble() ?: -1.0
    fun word(m: Map<String, Any?>?, k: String): String = (m?.get(k) as? String) ?: ""

    // Counter delta with a counter reset reported as -1, like a missing value.
    fun delta1(a: Long, b: Long): Long = delta(a, b).let { if (it == Long.MIN_VALUE) -1L else it }
    /**
     * Integer division truncates, e.g. part 7 and whole 3000 give 2. A -1 part or a non-positive
     * whole gives -1, so missing counters stay missing.
     */
    fun perMille(part: Long, whole: Long): Long = if (part < 0 || whole <= 0) -1 else part * 1000 / whole

    /** Window-mean audio level in per-mille: sqrt(delta(energy) / delta(duration)).
     *  -1 if either stat is missing, regresses (counter reset), or the
     *  duration did not advance. */
    fun meanLevelPm(e0: Double, e1: Double, d0: Double, d1: Double): Long =
        if (e0 < 0 || e1 < 0 || d0 < 0 || d1 < 0 || e1 < e0 || d1 <= d0) -1L
        else (sqrt((e1 - e0) / (d1 - d0)) * 1000).toLong()

    /**
     * Only exactly -1.0, the marker from real, counts as absent. Math.round rounds half up, so
     * 12.5 gives 13.
     */
    fun db(v: Double): Long = when {
        v == -1.0 -> -1                 // stat absent
        v < 0 -> 0                      // negative values floor at 0dB
        else -> Math.round(v)
    }

    // "audio/opus" -> "opus"
    fun mimeWord(m: Map<String, Any?>?): String =
        word(m, "mimeType").let { it.substring(it.indexOf('/') + 1) }.lowercase()

    // Sorted comma list of stat keys and value class names, never values.
    fun memberDump(m: Map<String, Any?>?): String =
        if (m == null) "none" else m.entries.sortedBy { it.key }
            .joinToString(",") { it.key + ":" + (it.value?.javaClass?.simpleName ?: "null") }

    /**
     * tsUs is stored in the snapshot so window can work out the time between reports. With dump
     * set, the snapshot also carries the key and type listing of the chosen inbound report.
     */
    fun parse(entries: Collection<Triple<String, String, Map<String, Any?>>>, dump: Boolean, tsUs: Double = -1.0): AudSnap {
        // Reports by id, for the codec and candidate-pair lookups.
        val byId = HashMap<String, Map<String, Any?>>()
        var inb: Map<String, Any?>? = null   // the most-advanced audio inbound
        var ice: String? = null
        var rem: Map<String, Any?>? = null
        var asrc: Map<String, Any?>? = null
        var out: Map<String, Any?>? = null
        var outA: Map<String, Any?>? = null
        var po: Map<String, Any?>? = null
        for ((id, type, e) in entries) {
            byId[id] = e
            when (type) {
                "inbound-rtp" -> if (e["kind"] == "audio") {
                    val pl = cnt(e, "packetsReceived")
                    // Because of the strict comparison, ties keep the earlier report. A report
                    // whose packetsReceived is missing (-1) never beats the initial -1 of a null
                    // inb.
                    if (pl > cnt(inb, "packetsReceived")) inb = e
                }
                "remote-inbound-rtp" -> if (e["kind"] == "audio" && rem == null) rem = e
                "media-source" -> if (e["kind"] == "audio" && asrc == null) asrc = e
                "outbound-rtp" -> if (e["kind"] == "video" && out == null) out = e
                    else if (e["kind"] == "audio" && outA == null) outA = e
                "media-playout" -> if (po == null) po = e
                "transport" -> if (ice == null) ice = e["selectedCandidatePairId"] as? String
            }
        }
        // Reached only when no audio inbound report had packetsReceived of 0 or more. The first
        // audio inbound report is taken so its other stats are still read.
        if (inb == null) for ((_, type, e) in entries)   // first audio inbound even at 0 packets
            if (type == "inbound-rtp" && e["kind"] == "audio") { inb = e; break }
        // byId is filled for every entry before this lookup, so the pair is found wherever it
        // appears in the report.
        var pair = ice?.let { byId[it] }
        // If the transport named no pair, or the id was not found, the first candidate pair that
        // is both nominated and succeeded is used.
        if (pair == null) for ((_, type, e) in entries)
            if (type == "candidate-pair" && e["nominated"] == true && e["state"] == "succeeded") { pair = e; break }

        // Each report variable may still be null here, and cnt, real and word then yield -1, -1.0
        // or "".
        return AudSnap(
            pr = cnt(inb, "packetsReceived"), pl = cnt(inb, "packetsLost"), jit = real(inb, "jitter"),
            jbd = real(inb, "jitterBufferDelay"), jbe = cnt(inb, "jitterBufferEmittedCount"),
            jbt = real(inb, "jitterBufferTargetDelay"), tsr = cnt(inb, "totalSamplesReceived"),
            cs = cnt(inb, "concealedSamples"), scs = cnt(inb, "silentConcealedSamples"),
            ce = cnt(inb, "concealmentEvents"), ins = cnt(inb, "insertedSamplesForDeceleration"),
            rem = cnt(inb, "removedSamplesForAcceleration"), pd = cnt(inb, "packetsDiscarded"),
            sse = cnt(po, "synthesizedSamplesEvents"), ssd = real(po, "synthesizedSamplesDuration"),
            rpl = cnt(rem, "packetsLost"), rjit = real(rem, "jitter"), rrtt = real(rem, "roundTripTime"),
            src = asrc != null, erl = asrc != null && asrc.containsKey("echoReturnLoss"),   // source present vs echo stats reported
            lvl = real(asrc, "audioLevel"), crtt = real(pair, "currentRoundTripTime"),
            aob = real(pair, "availableOutgoingBitrate"), vbs = cnt(out, "bytesSent"),
            dump = if (dump) memberDump(inb) else "", tsUs = tsUs,
            vtgt = real(out, "targetBitrate"), vw = cnt(out, "frameWidth"),
            vfps = real(out, "framesPerSecond"), vql = word(out, "qualityLimitationReason"),
            venc = word(out, "encoderImplementation"),
            abs = cnt(outA, "bytesSent"), aps = cnt(outA, "packetsSent"),
            atgt = real(outA, "targetBitrate"),
            aMime = mimeWord((outA?.get("codecId") as? String)?.let { byId[it] }),
            rMime = mimeWord((inb?.get("codecId") as? String)?.let { byId[it] }),
            fecR = cnt(inb, "fecPacketsReceived"), fecD = cnt(inb, "fecPacketsDiscarded"),
            srcE = real(asrc, "totalAudioEnergy"), srcD = real(asrc, "totalSamplesDuration"),
            inE = real(inb, "totalAudioEnergy"), inD = real(inb, "totalSamplesDuration"),
            erlV = real(asrc, "echoReturnLoss"), erleV = real(asrc, "echoReturnLossEnhancement"),
        )
    }

    /**
     * Absolute stats are always rendered from s. Interval fields need p, and they become -1 or 0
     * on the first call or after any tracked counter resets.
     */
    fun window(p: AudSnap?, s: AudSnap): AudWin {
        // Interval deltas: -1 when unmeasured; a regressed counter (reset)
        // turns the window into a baseline.
        val dPr = p?.let { delta(it.pr, s.pr) } ?: -1
        // A drop in packetsLost is clamped to 0 instead of being marked as a reset, so it never
        // turns the window into a baseline.
        val dPl = if (p != null && p.pl >= 0 && s.pl >= 0) max(0L, s.pl - p.pl) else -1
        val dTsr = p?.let { delta(it.tsr, s.tsr) } ?: -1
        val dCs = p?.let { delta(it.cs, s.cs) } ?: -1
        val dCe = p?.let { delta(it.ce, s.ce) } ?: -1
        val dJbe = p?.let { delta(it.jbe, s.jbe) } ?: -1
        val dSse = p?.let { delta(it.sse, s.sse) } ?: -1
        // Only these six counters can force a baseline. Counters read through delta1 below just
        // give -1 for their own field.
        val bad = p != null && listOf(dPr, dTsr, dCs, dCe, dJbe, dSse).any { it == Long.MIN_VALUE }
        // Instantaneous / absolute fields render as-is at the report instant.
        val jitMs = ms(s.jit); val rjitMs = ms(s.rjit); val rttMs = ms(s.rrtt); val crttMs = ms(s.crtt)
        // Truncates, e.g. 2,499,999 bps becomes 2499 kbps.
        val aobKb = if (s.aob < 0) -1L else (s.aob / 1000).toLong()   // bps -> kbps
        val vtgtKb = if (s.vtgt < 0) -1L else (s.vtgt / 1000).toLong()   // video codec target, kbps
        val vfps = if (s.vfps < 0) -1L else Math.round(s.vfps)
        val atgtKb = if (s.atgt < 0) -1L else (s.atgt / 1000).toLong()   // audio codec target, kbps
        val erlDb = db(s.erlV); val erleDb = db(s.erleV)
        // On a baseline the interval slots are -1 and the later numeric slots are 0, with the
        // baseline flag set to true.
        if (bad || p == null) return AudWin(
            // First sample or counter reset: interval fields unknown.
            -1, -1, -1, -1, -1, -1, -1, jitMs, rjitMs, rttMs, crttMs, aobKb,
            true, 0L, 0L, vtgtKb, s.vw, vfps, s.vql, atgtKb, 0L, 0L, 0L, 0L,
            0L, 0L, erlDb, erleDb, 0L, 0L,
        )
        val dPrPl = dPr + dPl
        // Loss is measured against expected packets, that is received plus lost. For example, 990
        // received and 10 lost give 10 * 1000 / 1000 = 10 per mille. A window with no received
        // packets gives -1.
        val lossPm = if (dPr <= 0 || dPl < 0) -1 else dPl * 1000 / dPrPl
        // Counts concealed samples per thousand received samples in the interval, e.g. 480 of
        // 48000 gives 10.
        val concPm = if (dCs < 0 || dTsr <= 0) -1 else dCs * 1000 / dTsr
        // Mean jitter-buffer delay over the interval's emitted samples, ms.
        val jbDelayMs = if (dJbe <= 0 || p.jbd < 0 || s.jbd < p.jbd) -1 else ((s.jbd - p.jbd) * 1000 / dJbe).toLong()
        // Time between the two reports, ms.
        val dtMs = if (p.tsUs < 0 || s.tsUs <= p.tsUs) -1 else ((s.tsUs - p.tsUs) / 1000).toLong()
        val dVbs = delta1(p.vbs, s.vbs)
        // Bytes times 8 divided by ms gives kbit/s. For example, 250000 bytes in 2000 ms give 1000
        // kbps.
        val vKbps = if (dVbs < 0 || dtMs <= 0) -1 else dVbs * 8 / dtMs   // video send rate, kbps
        // Audio send side: ms per packet and bytes per packet over the interval.
        val dAbs = delta1(p.abs, s.abs); val dAps = delta1(p.aps, s.aps)
        // For example, 1000 ms over 50 packets gives 20 ms per packet. A window with no packets
        // sent gives -1.
        val apmS = if (dAps <= 0 || dtMs <= 0) -1 else dtMs / dAps
        // For example, 4000 bytes over 50 packets gives 80 bytes per packet.
        val hdr = if (dAps <= 0 || dAbs < 0) -1 else dAbs / dAps

        // A fixed-point value with one decimal: 15 lost packets over 10 events gives 15, meaning
        // 1.5.
        val burstE = if (dCe <= 0 || dPl < 0) -1 else 10L * dPl / dCe   // lost packets per concealment event, x10
        // The arguments are positional, so their order must match the AudWin constructor exactly.
        return AudWin(
            dPr, dPl, lossPm, concPm, dCe, dSse, jbDelayMs, jitMs, rjitMs, rttMs, crttMs,
            aobKb, false, dtMs, vKbps, vtgtKb, s.vw, vfps, s.vql, atgtKb, apmS, hdr,
            delta1(p.fecR, s.fecR), delta1(p.fecD, s.fecD),
            meanLevelPm(p.srcE, s.srcE, p.srcD, s.srcD),
            meanLevelPm(p.inE, s.inE, p.inD, s.inD),
            erlDb, erleDb, burstE, delta1(p.rem, s.rem),
        )
    }

    // Short code for a qualityLimitationReason; -1 when absent.
    fun qlCode(q: String): Any = when (q) {
        "none" -> "none"
        "cpu" -> "cpu"
        "" -> -1L
        "bandwidth" -> "bw"
        else -> "oth"
    }

    // -1 if either value is missing; Long.MIN_VALUE if the counter went backwards.
    fun delta(a: Long, b: Long): Long =
        if (a < 0 || b < 0) -1L else if (b < a) Long.MIN_VALUE else b - a

    /**
     * Converts seconds to milliseconds with truncation, e.g. 0.0254 gives 25. Negative input,
     * including the -1.0 marker, gives -1.
     */
    fun ms(s: Double): Long = if (s < 0) -1L else (s * 1000).toLong()
}
