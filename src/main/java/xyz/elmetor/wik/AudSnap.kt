/*
 * Holds an immutable snapshot of stats from one read. The trailing parameters default to -1 or
 * empty, meaning unset, so callers may leave them out. AudAcc.polMap reads aMime, abs and aps, and
 * divides abs by aps only when abs is non-negative and aps is positive.
 */
package xyz.elmetor.wik

class AudSnap(val pr: Long, val pl: Long, val jit: Double, val jbd: Double, val jbe: Long, val jbt: Double,
              val tsr: Long, val cs: Long, val scs: Long, val ce: Long, val ins: Long, val rem: Long,
              val pd: Long, val sse: Long, val ssd: Double, val rpl: Long, val rjit: Double, val rrtt: Double,
              val src: Boolean, val erl: Boolean, val lvl: Double, val crtt: Double, val aob: Double,
              val vbs: Long, val dump: String,
              val tsUs: Double = -1.0, val vtgt: Double = -1.0, val vw: Long = -1, val vfps: Double = -1.0,
              val vql: String = "", val venc: String = "", val abs: Long = -1, val aps: Long = -1,
              val atgt: Double = -1.0, val aMime: String = "", val rMime: String = "",
              val fecR: Long = -1, val fecD: Long = -1, val inE: Double = -1.0, val inD: Double = -1.0,
              val erlV: Double = -1.0, val erleV: Double = -1.0, val srcE: Double = -1.0, val srcD: Double = -1.0)
