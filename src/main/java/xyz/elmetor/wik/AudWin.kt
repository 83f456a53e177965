/*
 * One audio-health window: the deltas and instant readings AudStats.window works out from two
 * consecutive stats snapshots, in the order it passes them, and that AudAcc folds into the call's
 * summary. -1 marks a value not measured in the window.
 */
package xyz.elmetor.wik

/** The interval figures of one stats window ([AudStats.window]). */
class AudWin(
    val dpr: Long, val dpl: Long, val lossPm: Long, val concPm: Long, val dce: Long, val dsse: Long,
    val jbMs: Long, val jitMs: Long, val rjitMs: Long, val rttMs: Long, val crttMs: Long,
    val aobKbps: Long, val baseline: Boolean, val dtMs: Long, val vkbps: Long, val vtgtKbps: Long,
    val vw: Long, val vfps: Long, val vql: String, val atgtKbps: Long, val apmS: Long, val hdr: Long,
    val fecR: Long, val fecD: Long, val micPm: Long, val farPm: Long, val erlDb: Long,
    val erleDb: Long, val burst10: Long, val dacc: Long,
)
