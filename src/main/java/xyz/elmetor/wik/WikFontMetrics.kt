/*
 * Holds a fixed table of per-face metric records and looks them up by key, falling back to NONE
 * for any key not in the table.
 */
package xyz.elmetor.wik

/**
 * Per-face metrics, in em: the line height a face asks for, how far its ink sits in
 * from the left and right edges, and a vertical level bias. Unknown keys get [NONE].
 */
object WikFontMetrics {

    /**
     * The values are multiples of the font size; for example, lineEm 1.172 at a 20 px size gives a
     * 23.44 px line.
     */
    class Record(
        val lineEm: Float,
        val inkLeftEm: Float,
        val inkRightEm: Float,
        val levelBias: Float
    )

    /**
     * The table is built once with mapOf and only read afterwards; some faces share identical
     * records, such as system and roboto.
     */
    private val TABLE: Map<String, Record> = mapOf(
        "system" to Record(1.172f, 0.032f, 0.029f, +0.0f),
        "inter" to Record(1.210f, 0.013f, 0.007f, +0.0f),
        "archivo" to Record(1.088f, 0.029f, 0.089f, +0.0f),
        "roboto" to Record(1.172f, 0.032f, 0.029f, +0.0f),
        "plex" to Record(1.300f, 0.000f, 0.053f, +0.0f),
        "atkinson" to Record(1.300f, 0.061f, 0.050f, +0.0f),
        "figtree" to Record(1.200f, 0.053f, 0.087f, +0.0f),
        "golos" to Record(1.200f, 0.032f, 0.101f, +0.0f),
        "lilita" to Record(1.143f, 0.118f, 0.027f, +0.0f),
        "paytone" to Record(1.396f, 0.100f, 0.195f, +0.0f),
        "shantell" to Record(1.340f, 0.045f, 0.069f, +0.0f),
        "caveat" to Record(1.260f, 0.080f, 0.204f, +1.96f),
        "fredoka" to Record(1.210f, 0.070f, 0.060f, +0.0f),
        "nunito" to Record(1.364f, 0.060f, 0.023f, +0.0f),
        "jetbrains" to Record(1.320f, 0.000f, 0.000f, -1.04f),
        "fraunces" to Record(1.233f, 0.049f, 0.150f, +0.0f),
        "barlow" to Record(1.200f, 0.056f, 0.181f, +1.96f),
        "sourceserif" to Record(1.371f, 0.083f, 0.072f, +0.0f)
    )

    // Fallback for faces not in the table: a 1.2 em line, no ink insets and no bias.
    private val NONE = Record(1.200f, 0f, 0f, 0f)

    /**
     * Matching is exact and case-sensitive, so "Inter" misses and gets NONE.
     */
    fun of(key: String): Record = TABLE[key] ?: NONE
}
